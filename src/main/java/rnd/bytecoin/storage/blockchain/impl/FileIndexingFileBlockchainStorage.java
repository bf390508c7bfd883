/*
 * Supplies the blockchain storage base class with four file-backed indexes, each kept in its own
 * subdirectory of the base directory. The constructor first passes the base directory to the
 * superclass, then makes sure each index directory exists, and only then opens the indexes on
 * them. The four getters return those same instances to the base class on every call.
 */
package rnd.bytecoin.storage.blockchain.impl;

import java.io.File;
import java.io.IOException;

import rnd.bytecoin.storage.blockchain.Index;
import rnd.bytecoin.storage.blockchain.impl.indexes.BlockIndexEntry;
import rnd.bytecoin.storage.blockchain.impl.indexes.ByteArrayId;
import rnd.bytecoin.storage.blockchain.impl.indexes.TxOutputIndexEntry;
import rnd.bytecoin.storage.blockchain.impl.indexes.file.BlockIndex;
import rnd.bytecoin.storage.blockchain.impl.indexes.file.HeightIndex;
import rnd.bytecoin.storage.blockchain.impl.indexes.file.TxIdIndex;
import rnd.bytecoin.storage.blockchain.impl.indexes.file.TxOutputIndex;

public class FileIndexingFileBlockchainStorage extends AbstractFileBlockchainStorage {
    /**
     * These names are resolved against the base directory, so two instances with different base
     * directories never share index directories.
     */
    private static final String BLOCKCHAIN_BLOCK_INDEX_DIR = "blocks_idx";
    private static final String TX_OUTPUT_INDEX_DIR = "txout_idx";
    private static final String TX_ID_INDEX_DIR = "txid_idx";
    private static final String HEIGHT_IDX_DIR_NAME = "height_idx";

    private final BlockIndex blockIndex;
    private final TxOutputIndex txOutputIndex;
    private final TxIdIndex txIdIndex;
    private final HeightIndex heightIndex;

    public FileIndexingFileBlockchainStorage(File baseDirectory) throws IOException {
        super(baseDirectory);
        File blockIndexDir = new File(baseDirectory, BLOCKCHAIN_BLOCK_INDEX_DIR);
        // Short-circuit check: mkdirs is tried only when nothing exists at the path. If it fails,
        // construction stops with an unchecked IllegalStateException rather than the declared
        // IOException.
        if (!blockIndexDir.exists() && !blockIndexDir.mkdirs())
            throw new IllegalStateException("Cannot create block index directory.");

        File txOutputIndexDir = new File(baseDirectory, TX_OUTPUT_INDEX_DIR);
        if (!txOutputIndexDir.exists() && !txOutputIndexDir.mkdirs())
            throw new IllegalStateException("Cannot create tx output index directory.");

        File txIdIndexDir = new File(baseDirectory, TX_ID_INDEX_DIR);
        if (!txIdIndexDir.exists() && !txIdIndexDir.mkdirs())
            throw new IllegalStateException("Cannot create tx output index directory.");

        File heightIndexDir = new File(baseDirectory, HEIGHT_IDX_DIR_NAME);
        if (!heightIndexDir.exists() && !heightIndexDir.mkdirs())
            throw new IllegalStateException("Cannot create height index directory.");

        // The indexes are opened only after all four directories are in place, so a failed
        // directory creation above leaves none of them opened.
        blockIndex = new BlockIndex(blockIndexDir);
        txOutputIndex = new TxOutputIndex(txOutputIndexDir);
        txIdIndex = new TxIdIndex(txIdIndexDir);
        heightIndex = new HeightIndex(heightIndexDir);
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
