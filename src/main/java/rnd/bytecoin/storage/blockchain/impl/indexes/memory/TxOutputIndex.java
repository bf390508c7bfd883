/*
 * In-memory index from a Long key to transaction output entries.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes.memory;

import rnd.bytecoin.storage.blockchain.impl.indexes.TxOutputIndexEntry;

public class TxOutputIndex extends AbstractMemoryCachingIndex<Long, TxOutputIndexEntry> {
}
