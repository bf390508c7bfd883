/*
 * Supplies the blockchain storage base class with four in-memory indexes instead of files on disk.
 * After creating them empty, the constructor calls the inherited rebuildIndexes. The getters
 * return these same instances to the base class.
 */
package rnd.bytecoin.storage.blockchain.impl;

import java.io.File;
import java.io.IOException;

import rnd.bytecoin.storage.blockchain.Index;
import rnd.bytecoin.storage.blockchain.impl.indexes.BlockIndexEntry;
import rnd.bytecoin.storage.blockchain.impl.indexes.ByteArrayId;
import rnd.bytecoin.storage.blockchain.impl.indexes.TxOutputIndexEntry;
import rnd.bytecoin.storage.blockchain.impl.indexes.memory.BlockIndex;
import rnd.bytecoin.storage.blockchain.impl.indexes.memory.HeightIndex;
import rnd.bytecoin.storage.blockchain.impl.indexes.memory.TxIdIndex;
import rnd.bytecoin.storage.blockchain.impl.indexes.memory.TxOutputIndex;

public class MemoryIndexingFileBlockchainStorage extends AbstractFileBlockchainStorage {
    private final BlockIndex blockIndex;
    private final TxOutputIndex txOutputIndex;
    private final TxIdIndex txIdIndex;
    private final HeightIndex heightIndex;

    public MemoryIndexingFileBlockchainStorage(File baseDirectory) throws IOException {
        super(baseDirectory);
        this.blockIndex = new BlockIndex();
        this.txOutputIndex = new TxOutputIndex();
        this.txIdIndex = new TxIdIndex();
        this.heightIndex = new HeightIndex();
        // This call must stay after the four assignments. The getters return these fields, so any
        // index access during the rebuild would otherwise see null.
        rebuildIndexes();
    }

    @Override
    protected Index<ByteArrayId, BlockIndexEntry> getBlockIndex() {
        return blockIndex;
    }

    @Override
    protected Index<Long, TxOutputIndexEntry> getTxOutputIndex() {
        return txOutputIndex;
    }

    @Override
    protected Index<Long, Long> getHeightIndex() {
        return heightIndex;
    }

    @Override
    protected Index<ByteArrayId, ByteArrayId> getTxIdIndex() {
        return txIdIndex;
    }
}
