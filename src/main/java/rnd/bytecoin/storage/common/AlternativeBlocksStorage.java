package rnd.bytecoin.storage.common;

import java.util.List;
import java.util.Set;

import rnd.bytecoin.storage.blockchain.BlockchainEntry;
import rnd.bytecoin.storage.blockchain.BlockchainStorage;
import rnd.bytecoin.storage.blockchain.EmptyBlockchainStorageException;
import rnd.bytecoin.storage.blockchain.InvalidBlockchainEntryException;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.tx.Transaction;

/**
 * Keeps alternative blocks and provides alternative chains-related services.
 */
public interface AlternativeBlocksStorage {

    void put(BlockchainEntry entry);

    boolean contains(byte[] blockId);

    List<BlockchainEntry> getUpToId(byte[] id);

    /**
     * Switch blockchain to alternative chain
     *
     * @param blockchainStorage   blockchain storage to be switched to new chain
     * @param blockchainFromEntry last common block for the main and alternative chains
     * @param alternativeTop      top block of the alternative chain
     * @return set of detached transactions
     * @throws EmptyBlockchainStorageException
     * @throws InvalidBlockchainEntryException
     */
    Set<Transaction> doSwitch(BlockchainStorage blockchainStorage, BlockchainEntry blockchainFromEntry,
                              BlockchainEntry alternativeTop) throws EmptyBlockchainStorageException, InvalidBlockchainEntryException;

    boolean isAttachable(Block block);

    /**
     * Clear all alternative storage data.
     */
    void clear();
}
