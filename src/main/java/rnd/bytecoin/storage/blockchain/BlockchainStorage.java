/*
 * Declares the storage contract for blockchain entries and for looking up blocks, transactions and
 * outputs. Lookups that can miss either return a boolean or throw NothingFoundException or
 * OutputNotFoundException, and calls declaring EmptyBlockchainStorageException can fail when
 * nothing is stored.
 */
package rnd.bytecoin.storage.blockchain;

import java.util.List;

import rnd.bytecoin.storage.common.NothingFoundException;
import rnd.cryptonote.core.data.tx.structure.Output;

public interface BlockchainStorage {

    /**
     * An entry that is refused is reported through the checked InvalidBlockchainEntryException,
     * which callers must handle.
     */
    void push(BlockchainEntry entry) throws InvalidBlockchainEntryException;

    BlockchainEntry pop() throws EmptyBlockchainStorageException;

    BlockchainEntry top() throws EmptyBlockchainStorageException;

    BlockchainEntry findByBlockId(byte[] blockId) throws NothingFoundException;

    boolean hasBlock(byte[] blockId);

    boolean hasTransaction(byte[] transactionId);

    Output findOutput(long amount, long globalIndex) throws NothingFoundException;

    List<Output> getOutputsOfSum(long amount, long[] indexes);

    List<Output> getAllOutputsOfSum(long amount);

    long getOutputGlobalIndex(Output output) throws OutputNotFoundException;

    boolean isEmpty();

    List<BlockchainEntry> fromHeight(long height) throws EmptyBlockchainStorageException;

    int getTxMedianSize(int blockCount) throws EmptyBlockchainStorageException;
}
