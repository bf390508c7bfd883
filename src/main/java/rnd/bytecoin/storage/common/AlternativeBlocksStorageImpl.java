/*
 * Holds blocks that are not on the main chain, keyed by the hex string of their identifier, and
 * can move a BlockchainStorage onto one of their branches. A branch is followed backwards by
 * looking up each block's previous id in the same map, so it ends at the first ancestor that is
 * not stored here. doSwitch takes a branch out of this map and rewinds the main storage to the
 * fork block. It then pushes the branch and puts the popped main blocks back in here as a new
 * alternative branch, returning the user transactions that left the main chain.
 */
package rnd.bytecoin.storage.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rnd.bytecoin.storage.blockchain.BlockchainEntry;
import rnd.bytecoin.storage.blockchain.BlockchainStorage;
import rnd.bytecoin.storage.blockchain.EmptyBlockchainStorageException;
import rnd.bytecoin.storage.blockchain.InvalidBlockchainEntryException;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.crypto.Utils;

public class AlternativeBlocksStorageImpl implements AlternativeBlocksStorage {
    /**
     * Keyed by the hex form of the id because byte arrays compare by reference and cannot act as
     * map keys directly.
     */
    private final Map<String, BlockchainEntry> entries = new HashMap<String, BlockchainEntry>();

    @Override
    public void put(BlockchainEntry entry) {
        final String blockIdString = asString(entry.getBlock().computeIdentifier());
        // An entry already stored under the same id is kept and the new one is dropped.
        if (!contains(blockIdString)) {
            entries.put(blockIdString, entry);
        }
    }

    @Override
    public boolean contains(byte[] blockId) {
        return contains(asString(blockId));
    }

    @Override
    public List<BlockchainEntry> getUpToId(byte[] id) {
        // Follows parent links from id and prepends each hit, so the list runs oldest first and
        // ends at id; it is empty when id is not stored.
        LinkedList<BlockchainEntry> result = new LinkedList<BlockchainEntry>();
        BlockchainEntry entry = entries.get(asString(id));
        while (entry != null) {
            result.addFirst(entry);
            final String prevId = asString(entry.getBlock().getHeader().getPrevId());
            entry = entries.get(prevId);
        }

        return result;
    }

    /**
     * Switch blockchain to alternative chain
     *
     * @param blockchainFromEntry last common block for the main and alternative chains
     * @param alternativeTop      top block of the alternative chain
     * @return set of detached transactions from the main chain
     * @throws EmptyBlockchainStorageException
     * @throws InvalidBlockchainEntryException
     */
    @Override
    public Set<Transaction> doSwitch(BlockchainStorage blockchainStorage,
                                     BlockchainEntry blockchainFromEntry,
                                     BlockchainEntry alternativeTop)
            throws EmptyBlockchainStorageException, InvalidBlockchainEntryException {
        LinkedList<BlockchainEntry> altEntries = new LinkedList<BlockchainEntry>();
        BlockchainEntry altEntryTop = alternativeTop;
        // Starts from alternativeTop itself even if it was never put here, then follows parents
        // that are stored, building the branch oldest first.
        while (altEntryTop != null) {
            altEntries.addFirst(altEntryTop);
            // A block is dropped only when no stored block still names it as parent; its child on
            // this branch was removed one step earlier, so a block that also starts another fork
            // stays, and so do its ancestors.
            if (!hasReferences(altEntryTop)) {
                entries.remove(asString(altEntryTop.getBlock().computeIdentifier()));
            }
            final byte[] prevId = altEntryTop.getBlock().getHeader().getPrevId();
            altEntryTop = entries.get(asString(prevId));
        }

        final byte[] fromId = blockchainFromEntry.getBlock().computeIdentifier();
        // The branch must hang directly off the fork block; this is checked before anything is
        // popped, so the main chain is untouched when the exception is raised.
        if (!altEntries.getFirst().getBlock().prevIdEqualsTo(fromId)) {
            throw new IllegalStateException("First alternative entry doesn't match fromId");
        }

        LinkedList<BlockchainEntry> oldMainEntries = new LinkedList<BlockchainEntry>();
        {
            BlockchainEntry top = blockchainStorage.top();
            // Pops until the fork block is on top and prepends each popped block, so
            // oldMainEntries also runs oldest first.
            while (!top.getBlock().idEqualsTo(fromId)) {
                oldMainEntries.addFirst(blockchainStorage.pop());
                top = blockchainStorage.top();
            }
        }
        for (BlockchainEntry altEntry : altEntries) {
            blockchainStorage.push(altEntry);
        }
        // The replaced main blocks become an alternative branch, so a later switch can bring them
        // back.
        for (BlockchainEntry entry : oldMainEntries) {
            put(entry);
        }

        //compute detached transactions.
        return getDetachedUserTransactions(oldMainEntries, altEntries);
    }

    /**
     * Transactions of the old blocks that also appear in the new blocks are removed by Set
     * equality, leaving those no longer on the main chain.
     */
    private Set<Transaction> getDetachedUserTransactions(List<BlockchainEntry> oldMain, List<BlockchainEntry> newMain) {
        Set<Transaction> detached = getUserTransactionsSet(oldMain);
        detached.removeAll(getUserTransactionsSet(newMain));
        return detached;
    }

    /**
     * Skips index 0 of each block's list, the base transaction, so only user transactions are
     * collected; a block with an empty list makes subList throw.
     */
    private Set<Transaction> getUserTransactionsSet(List<BlockchainEntry> entries) {
        Set<Transaction> set = new HashSet<Transaction>();
        for (BlockchainEntry blockchainEntry : entries) {
            List<Transaction> userTransactions =
                    blockchainEntry.getTransactionList()
                            .subList(1, blockchainEntry.getTransactionList().size());
            for (Transaction tx : userTransactions) {
                set.add(tx);
            }
        }
        return set;
    }

    private boolean hasReferences(BlockchainEntry altEntry) {

        if (altEntry == null) {
            return false;
        }

        final byte[] id = altEntry.getBlock().computeIdentifier();
        for (Map.Entry<String, BlockchainEntry> mapEntry : entries.entrySet()) {
            if (mapEntry.getValue().getBlock().prevIdEqualsTo(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAttachable(Block block) {
        // Only a parent among the stored alternative blocks counts; a parent on the main chain is
        // not checked here.
        return contains(asString(block.getHeader().getPrevId()));
    }

    @Override
    public void clear() {
        entries.clear();
    }

    private boolean contains(String blockIdString) {
        return entries.containsKey(blockIdString);
    }

    private String asString(byte[] blockId) {
        return Utils.bytesToHex(blockId);
    }
}
