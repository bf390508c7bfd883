/*
 * Stores an append-only chain of blockchain entries back to back in one data file under a base
 * directory, alongside a cursor file that records the end-of-data offset and the byte size of the
 * last entry. Appends write at the cursor and then register the entry in four indexes that
 * subclasses supply, and pops truncate the file and remove those index entries again. Lookups find
 * an entry's position through the indexes and re-read its bytes from the file. A read-write lock
 * keeps mutations apart from lookups, and the top entry and emptiness are both derived from the
 * cursor and the last block size.
 */
package rnd.bytecoin.storage.blockchain.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import rnd.bytecoin.storage.blockchain.BlockchainEntry;
import rnd.bytecoin.storage.blockchain.BlockchainStorage;
import rnd.bytecoin.storage.blockchain.EmptyBlockchainStorageException;
import rnd.bytecoin.storage.blockchain.Index;
import rnd.bytecoin.storage.blockchain.InvalidBlockchainEntryException;
import rnd.bytecoin.storage.blockchain.OutputNotFoundException;
import rnd.bytecoin.storage.blockchain.impl.indexes.BlockIndexEntry;
import rnd.bytecoin.storage.blockchain.impl.indexes.ByteArrayId;
import rnd.bytecoin.storage.blockchain.impl.indexes.TxOutputIndexEntry;
import rnd.bytecoin.storage.common.NothingFoundException;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.crypto.Utils;

/**
 * Subclasses provide the four indexes. The constructor only touches the files, so the indexes are
 * first consulted on the first push, pop or lookup.
 */
public abstract class AbstractFileBlockchainStorage implements BlockchainStorage {
    /**
     * push, pop and rebuildIndexes take the write lock, and lookups take the read lock. Because
     * the lock is reentrant, nested calls such as top() inside push() or findByBlockId() inside
     * the output lookups can take it again without blocking.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private static final String BLOCKCHAIN_FILE_NAME = "blockchain.dat";
    private static final String BLOCKCHAIN_CURSOR_FILE_NAME = "cursor.dat";

    private final File baseDir;
    private RandomAccessFile blockchainFile;
    private final File cursorFile;
    /**
     * Byte offset just past the last stored entry, which is also the total length of valid data.
     * Zero means the chain is empty.
     */
    private long cursor;
    /**
     * Length in bytes of the top entry, which therefore starts at cursor - lastBlockSize. For
     * example, cursor 300 and lastBlockSize 120 place the top entry at offset 180.
     */
    private int lastBlockSize;

    public AbstractFileBlockchainStorage(File baseDirectory) throws IOException {
        this.baseDir = baseDirectory;
        if (!baseDirectory.exists() && !baseDirectory.mkdirs()) {
            throw new IOException("Cannot create blockchain storage base directory: " + baseDirectory);
        }
        File bcFile = new File(baseDirectory, BLOCKCHAIN_FILE_NAME);
        boolean newBcFileCreated = false;
        if (!bcFile.exists()) {
            if (!bcFile.createNewFile()) {
                throw new IOException("Cannot create blockchain storage file.");
            }
            newBcFileCreated = true;
        }
        try {
            this.blockchainFile = new RandomAccessFile(bcFile, "rw");
        } catch (FileNotFoundException e) {
            throw new IOException(e);
        }

        this.cursorFile = new File(baseDirectory, BLOCKCHAIN_CURSOR_FILE_NAME);
        boolean newCursorFileCreated = false;
        if (!cursorFile.exists()) {
            if (!cursorFile.createNewFile()) throw new IOException("Cannot create cursor file.");
            newCursorFileCreated = true;
        }

        // An existing blockchain without a cursor file: recompute the cursor by scanning the chain
        if (!newBcFileCreated && newCursorFileCreated) {
            // Walks every entry of the data file to rebuild the cursor, then persists it so later
            // starts can read it directly.
            findCursorAndLastBlockSize();
            saveCursor();
        } else {
            cursor = getCursor();
        }
    }

    @Override
    public void push(BlockchainEntry blockchainEntry) throws InvalidBlockchainEntryException {
        try {
            lock.writeLock().lock();
            long currentHeight;
            try {
                currentHeight = top().getHeight().getValue();
            } catch (EmptyBlockchainStorageException e) {
                currentHeight = -1;
            }
            long entryHeight = blockchainEntry.getHeight().getValue();
            if (entryHeight != currentHeight + 1) {
                throw new InvalidBlockchainEntryException("Illegal blockchain entry height: " + entryHeight + ", current height is: " + currentHeight);
            }

            byte[] bytes = blockchainEntry.toByteArray();
            try {
                // Writes at the cursor rather than at the file's end, so the new entry starts
                // exactly where the valid data stops.
                blockchainFile.seek(cursor);
                blockchainFile.write(bytes);
                // The entry is indexed at its start offset, before the cursor moves past it.
                index(blockchainEntry, cursor);
                lastBlockSize = bytes.length;
                // For example, a 120-byte entry written at cursor 180 moves the cursor to 300 and
                // sets lastBlockSize to 120.
                cursor += lastBlockSize;
                saveCursor();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write blockchain entry as I/O error occurred.", e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public BlockchainEntry pop() throws EmptyBlockchainStorageException {
        try {
            lock.writeLock().lock();
            checkNonEmpty();
            BlockchainEntry lastBlock = readTopEntryInternal();
            if (hasPreviousBlocks()) {
                // The previous entry is found through the block index by the prevId in the top
                // entry's header. Since entries are contiguous, its size is the gap between its
                // start and the new cursor.
                Collection<BlockIndexEntry> entries = getBlockIndex().get(new ByteArrayId(lastBlock.getBlock().getHeader().getPrevId()));
                if (entries.size() != 1) throw new IllegalStateException("Cannot find previous block position. May be index file has been corrupted. Read possible positions: " + entries.size());
                long newLastBlockPos = entries.iterator().next().getPosition();
                cursor -= lastBlockSize;
                // Example: entries at 0 (100 bytes) and 100 (80 bytes) give cursor 180 and
                // lastBlockSize 80. After the pop the cursor is 100, the previous position is 0,
                // and lastBlockSize becomes 100.
                lastBlockSize = (int) (cursor - newLastBlockPos);
            } else {
                // The only entry is being removed, so the store becomes empty.
                resetCursor();
            }

            byte[] blockId = lastBlock.getBlock().computeIdentifier();
            getBlockIndex().remove(new ByteArrayId(blockId));
            getHeightIndex().remove(lastBlock.getHeight().getValue());
            removeTxIndexes(lastBlock, blockId);
            // Cuts the removed entry's bytes off, so the file length again equals the cursor.
            blockchainFile.setLength(cursor);
            saveCursor();
            return lastBlock;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read blockchain.", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public BlockchainEntry top() throws EmptyBlockchainStorageException {
        try {
            lock.readLock().lock();
            checkNonEmpty();
            return readTopEntryInternal();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read blockchain.", e);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public BlockchainEntry findByBlockId(byte[] id) throws NothingFoundException {
        try {
            lock.readLock().lock();
            Collection<BlockIndexEntry> entries = getBlockIndex().get(new ByteArrayId(id));
            if (entries.isEmpty()) throw new NothingFoundException();
            if (entries.size() != 1) {
                throw new IllegalStateException("Block index file contain " + entries.size() + " possible position for block: " + Utils.bytesToHex(id));
            }

            final BlockIndexEntry entry = entries.iterator().next();
            long pos = entry.getPosition();
            int size = entry.getSize();
            return readFromPos(pos, size);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read blockchain.", e);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean hasBlock(byte[] blockId) {
        try {
            findByBlockId(blockId);
            return true;
        } catch (NothingFoundException e) {
            return false;
        }
    }

    @Override
    public boolean hasTransaction(byte[] txId) {
        try {
            lock.readLock().lock();
            // A transaction is present when the tx id index maps its id to at least one block id.
            return !getTxIdIndex().get(new ByteArrayId(txId)).isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<Output> getOutputsOfSum(long sum, long[] indexes) {
        try {
            lock.readLock().lock();
            List<TxOutputIndexEntry> txOutputIndexEntries = getTxOutputIndex().get(sum);
            ArrayList<Output> result = new ArrayList<>(indexes.length);
            for (long index : indexes) {
                int indexVal = (int) index;
                if (index < txOutputIndexEntries.size()) {
                    TxOutputIndexEntry txOutputIndexEntry = txOutputIndexEntries.get(indexVal);
                    result.add(getTxOutput(txOutputIndexEntry));
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<Output> getAllOutputsOfSum(long sum) {
        try {
            lock.readLock().lock();
            List<TxOutputIndexEntry> txOutputIndexEntries = getTxOutputIndex().get(sum);
            ArrayList<Output> result = new ArrayList<>(txOutputIndexEntries.size());
            for (TxOutputIndexEntry txOutputIndexEntry : txOutputIndexEntries) {
                result.add(getTxOutput(txOutputIndexEntry));
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public long getOutputGlobalIndex(Output output) throws OutputNotFoundException {
        try {
            lock.readLock().lock();
            List<TxOutputIndexEntry> txOutputIndexEntries = getTxOutputIndex().get(output.getAmount());
            long pos = 0;
            boolean found = false;
            for (TxOutputIndexEntry txOutputIndexEntry : txOutputIndexEntries) {
                Output txOutput = getTxOutput(txOutputIndexEntry);
                if (output.equals(txOutput)) {
                    found = true;
                    break;
                } else pos++;
            }
            if (!found) {
                throw new OutputNotFoundException("Output cannot be found. Amount: " + output.getAmount() + " target key: " + Utils.bytesToHex(output.getTarget().getPublicKey()));
            }
            return pos;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean isEmpty() {
        try {
            lock.readLock().lock();
            return isEmptyInternal();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<BlockchainEntry> fromHeight(long height) throws EmptyBlockchainStorageException {
        try {
            lock.readLock().lock();
            long actualHeight = top().getHeight().getValue();
            if (actualHeight <= height) return Collections.emptyList();
            // The height index gives the file offset of the first wanted entry. From there the
            // entries are read one after another, because they are stored contiguously in
            // ascending height.
            List<Long> longs = getHeightIndex().get(height + 1);
            if (longs.size() != 1) {
                throw new IllegalStateException("Broken height index. Illegal number of height entries for value: " + (height + 1));
            }
            long seekPos = longs.get(0);
            ArrayList<BlockchainEntry> result = new ArrayList<>((int) (actualHeight - height));
            FileInputStream in = null;
            try {
                in = new FileInputStream(new File(baseDir, BLOCKCHAIN_FILE_NAME));
                if (in.skip(seekPos) != seekPos)
                    throw new IOException("Cannot skip file bytes to position: " + seekPos);
                BlockchainEntry next;
                do {
                    next = BlockchainEntry.readFrom(in);
                    result.add(next);
                } while (next.getHeight().getValue() != actualHeight);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read blockchain.", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public int getTxMedianSize(int txSizeMedianBlocksCount) throws EmptyBlockchainStorageException {
        if (txSizeMedianBlocksCount <= 0)
            throw new IllegalArgumentException("Illegal tx size median blocks count value: " + txSizeMedianBlocksCount);
        try {
            lock.readLock().lock();
            long currentHeight = top().getHeight().getValue();
            // Clamping to -1 makes fromHeight() start at height 0. With top 2 and a count of 5,
            // max(-1, -3) = -1, so heights 0, 1 and 2 are used.
            long fromHeight = Math.max(-1, currentHeight - txSizeMedianBlocksCount);
            List<BlockchainEntry> blockchainEntries = fromHeight(fromHeight);
            List<Integer> txSizes = new ArrayList<>(blockchainEntries.size());
            for (BlockchainEntry entry : blockchainEntries) {
                txSizes.add(entry.getTxSize().getIntValue());
            }
            Collections.sort(txSizes);
            int size = txSizes.size();
            if (size % 2 == 1) {
                return txSizes.get(size / 2);
            } else {
                int txSizeLo = txSizes.get(size / 2 - 1);
                int txSizeHi = txSizes.get(size / 2);
                // An even count averages the two middle values with integer division. Sizes 10,
                // 20, 30, 41 give (30 + 20) / 2 = 25.
                return (txSizeHi + txSizeLo) / 2;
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Output findOutput(long amount, long globalIndex) throws NothingFoundException {
        // List positions are ints, so larger indexes are rejected before the lookup. A negative
        // index ends in the IndexOutOfBoundsException branch and becomes NothingFoundException.
        if (globalIndex > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Global output index is too large: " + globalIndex);
        }
        try {
            lock.readLock().lock();
            List<TxOutputIndexEntry> txOutputIndexEntries = getTxOutputIndex().get(amount);
            if (txOutputIndexEntries.isEmpty()) throw new NothingFoundException("Cannot find any output of amount: " + amount);
            TxOutputIndexEntry outputIndexEntry;
            try {
                outputIndexEntry = txOutputIndexEntries.get((int) globalIndex);
            } catch (IndexOutOfBoundsException e) {
                throw new NothingFoundException("Cannot output of amount: " + amount + " at global index: " + globalIndex);
            }
            return getTxOutput(outputIndexEntry);
        } finally {
            lock.readLock().unlock();
        }
    }

    private void clearIndexes() {
        getBlockIndex().clear();
        getTxOutputIndex().clear();
        getHeightIndex().clear();
        getTxIdIndex().clear();
    }

    /**
     * Clears all four indexes and re-indexes every entry in file order. Each entry's position is
     * the running sum of the serialised lengths of the entries before it, and the loop ends when
     * the stream reports no bytes left.
     */
    public void rebuildIndexes() {
        try {
            this.lock.writeLock().lock();
            clearIndexes();
            try (FileInputStream fileInputStream = new FileInputStream(new File(baseDir, BLOCKCHAIN_FILE_NAME))) {
                int readCursor = 0;
                while (fileInputStream.available() > 0) {
                    BlockchainEntry blockchainEntry = BlockchainEntry.readFrom(fileInputStream);
                    index(blockchainEntry, readCursor);
                    readCursor += blockchainEntry.toByteArray().length;
                }
            }
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot re-index blockchain.", e);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Only used by the constructor, where cursor starts at 0. It adds up the re-serialised length
     * of each entry, and the last entry's length becomes lastBlockSize.
     */
    private void findCursorAndLastBlockSize() {
        try (FileInputStream fileInputStream = new FileInputStream(new File(baseDir, BLOCKCHAIN_FILE_NAME))) {
            while (fileInputStream.available() > 0) {
                BlockchainEntry blockchainEntry = BlockchainEntry.readFrom(fileInputStream);
                lastBlockSize = blockchainEntry.toByteArray().length;
                cursor += lastBlockSize;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The four indexes map block id to position and size, amount to output locations in chain
     * order, height to position, and tx id to block id.
     */
    protected abstract Index<ByteArrayId, BlockIndexEntry> getBlockIndex();

    protected abstract Index<Long, TxOutputIndexEntry> getTxOutputIndex();

    protected abstract Index<Long, Long> getHeightIndex();

    protected abstract Index<ByteArrayId, ByteArrayId> getTxIdIndex();

    /**
     * cursor here is the entry's start offset in the data file, not the current end of data.
     */
    private void index(BlockchainEntry blockchainEntry, long cursor) {
        byte[] blockId = blockchainEntry.getBlock().computeIdentifier();
        getBlockIndex().add(new ByteArrayId(blockId), new BlockIndexEntry(cursor, blockchainEntry.toByteArray().length));
        getHeightIndex().add(blockchainEntry.getHeight().getValue(), cursor);
        addTxIndexes(blockchainEntry, blockId);
    }

    /**
     * Follows an output location: the hex block id loads the block, the tx number picks the
     * transaction, and the output number picks the output. A failure at any step is treated as a
     * corrupted index.
     */
    private Output getTxOutput(TxOutputIndexEntry idxEntry) {
        BlockchainEntry blockchainEntry;
        try {
            blockchainEntry = findByBlockId(Utils.hexToBytes(idxEntry.getBlockIdHex()));
        } catch (NothingFoundException e) {
            throw new IllegalStateException("Cannot find blockchain entry by tx output index entry. Index may be corrupted.");
        }
        List<Transaction> transactionList = blockchainEntry.getTransactionList();
        try {
            Transaction tx = transactionList.get(idxEntry.getTxNum());
            return tx.getPrefix().getOutputs()[idxEntry.getOutputNum()];
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalStateException("Cannot find transaction or output specified in index. Index seems to be corrupted.", e);
        }
    }

    /**
     * Records each output under its amount as (block id hex, tx position in the block, output
     * position in the tx). Appending in chain order is what gives each output its global index
     * within its amount.
     */
    private void addTxIndexes(BlockchainEntry blockchainEntry, byte[] blockId) {
        List<Transaction> transactionList = blockchainEntry.getTransactionList();
        int txIndex = 0;
        for (Transaction tx : transactionList) {
            Output[] outputs = tx.getPrefix().getOutputs();
            for (int i = 0; i < outputs.length; i++) {
                Output output = outputs[i];
                getTxOutputIndex().add(output.getAmount(), new TxOutputIndexEntry(Utils.bytesToHex(blockId), txIndex, i));
            }
            getTxIdIndex().add(new ByteArrayId(tx.getId()), new ByteArrayId(blockId));
            txIndex++;
        }
    }

    /**
     * Builds the same values as addTxIndexes() does for this block, so they match the records that
     * were stored when the block was pushed.
     */
    private void removeTxIndexes(BlockchainEntry entryToRemove, byte[] blockId) {
        List<Transaction> transactionList = entryToRemove.getTransactionList();
        int txIndex = 0;
        for (Transaction tx : transactionList) {
            Output[] outputs = tx.getPrefix().getOutputs();
            for (int i = 0; i < outputs.length; i++) {
                Output output = outputs[i];
                getTxOutputIndex().remove(output.getAmount(), new TxOutputIndexEntry(Utils.bytesToHex(blockId), txIndex, i));
            }
            getTxIdIndex().remove(new ByteArrayId(tx.getId()), new ByteArrayId(blockId));
            txIndex++;
        }
    }

    private boolean isEmptyInternal() {
        return this.cursor == 0;
    }

    /**
     * Reads exactly size bytes at pos and parses them from an in-memory copy. A short read raises
     * IllegalStateException instead of returning a partly parsed entry.
     */
    private BlockchainEntry readFromPos(long pos, int size) throws IOException {
        byte[] blockBytes = new byte[size];
        int read;
        // readers share the read lock, and so the file's position
        synchronized (blockchainFile) {
            blockchainFile.seek(pos);
            read = blockchainFile.read(blockBytes);
        }
        if (read != blockBytes.length)
            throw new IllegalStateException(String.format("Cannot fully read block. Expected size: %d, actual read: %d", size, read));
        return BlockchainEntry.readFrom(new ByteArrayInputStream(blockBytes));
    }

    private void checkNonEmpty() throws EmptyBlockchainStorageException {
        if (isEmptyInternal()) throw new EmptyBlockchainStorageException();
    }

    /**
     * True when the top entry does not start at offset 0, meaning at least one entry lies before
     * it.
     */
    private boolean hasPreviousBlocks() {
        return this.cursor != 0 && this.cursor - lastBlockSize > 0;
    }

    private BlockchainEntry readTopEntryInternal() throws IOException {
        // The top entry occupies the last lastBlockSize bytes before the cursor.
        long prevCursor = this.cursor - lastBlockSize;
        return readFromPos(prevCursor, lastBlockSize);
    }

    /**
     * An empty cursor file means an empty chain. Otherwise it holds two varints, the cursor and
     * then lastBlockSize, in the order saveCursor() writes them.
     */
    private long getCursor() throws IOException {
        FileInputStream in = new FileInputStream(this.cursorFile);
        try {
            if (in.available() == 0) {
                resetCursor();
            } else {
                cursor = Varint.read(in).getValue();
                lastBlockSize = Varint.read(in).getIntValue();
            }
        } finally {
            in.close();
        }
        return cursor;
    }

    private void resetCursor() {
        cursor = 0;
        lastBlockSize = 0;
    }

    private void saveCursor() throws IOException {
        // append is false, so each save replaces the file's previous contents rather than adding
        // to them.
        FileOutputStream out = new FileOutputStream(new File(baseDir, BLOCKCHAIN_CURSOR_FILE_NAME), false);
        try {
            Varint.valueOf(this.cursor).writeTo(out);
            Varint.valueOf(this.lastBlockSize).writeTo(out);
        } finally {
            out.close();
        }
    }
}
