/*
 * In-memory index from a Long key to Long values.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes.memory;

public class HeightIndex extends AbstractMemoryCachingIndex<Long, Long> {
}
