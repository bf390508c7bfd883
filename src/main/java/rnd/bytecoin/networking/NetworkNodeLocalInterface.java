/*
 * Sets out what local programs can ask of a network node: starting and stopping it, syncing the
 * chain, and submitting transactions and blocks. It also provides queries for mixin outputs, spent
 * key images, pooled transactions, the chain top and the next difficulty. Through OutputProvider
 * it also supplies outputs. Most queries declare InterruptedException, so callers must allow them
 * to block and to be interrupted.
 */
package rnd.bytecoin.networking;

import java.util.List;

import javax.transaction.InvalidTransactionException;

import rnd.bytecoin.storage.blockchain.BlockchainEntry;
import rnd.bytecoin.storage.common.OutputProvider;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.KeyImage;
import rnd.cryptonote.core.data.tx.structure.Output;

/**
 * Operations of a network node for the programs running on it.
 */
public interface NetworkNodeLocalInterface extends OutputProvider {

    void start();

    void stop();

    void syncBlockchainState();

    void newTransaction(Transaction transaction) throws InterruptedException, InvalidTransactionException;

    void newBlock(long difficulty, long height, Block block, List<Transaction> transactions) throws InterruptedException;

    /**
     * Each result pairs an output with its global index.
     */
    List<OutputAndIndex> mixinOutputs(Output target, int mixInTarget) throws InterruptedException;

    boolean isSpent(KeyImage keyImage) throws InterruptedException;

    List<Transaction> getPoolingTransactions() throws InterruptedException;

    BlockchainEntry getTop() throws InterruptedException;

    long nextDifficulty() throws InterruptedException;

    void registerEventListener(NetworkNodeEventListener listener);
}
