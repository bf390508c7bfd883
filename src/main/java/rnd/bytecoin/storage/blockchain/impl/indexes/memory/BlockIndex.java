/*
 * In-memory index from a ByteArrayId key to BlockIndexEntry values, with all behavior inherited.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes.memory;

import rnd.bytecoin.storage.blockchain.impl.indexes.BlockIndexEntry;
import rnd.bytecoin.storage.blockchain.impl.indexes.ByteArrayId;

public class BlockIndex extends AbstractMemoryCachingIndex<ByteArrayId, BlockIndexEntry> {
}
