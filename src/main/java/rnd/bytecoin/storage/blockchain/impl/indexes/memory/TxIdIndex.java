/*
 * In-memory index from one ByteArrayId to a list of others.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes.memory;

import rnd.bytecoin.storage.blockchain.impl.indexes.ByteArrayId;

public class TxIdIndex extends AbstractMemoryCachingIndex<ByteArrayId, ByteArrayId> {
}
