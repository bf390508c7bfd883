/*
 * Runs a mining loop against a NetworkNode: each round reads the chain top and next difficulty,
 * builds a block template, hands a copy to each of three executor tasks and waits on a shared
 * latch for a found block, which is then passed back to the node. When another peer's block
 * arrives, the node calls onNewBlock, which sets a flag and cancels the running tasks. The round
 * then ends with MiningTerminatedException and the loop starts over on the new top. Submission and
 * cancellation both lock runningTasks. main wires configuration, storage and the node together,
 * then blocks in start.
 */
package rnd.bytecoin.networking.apps.miner;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rnd.bytecoin.networking.NetworkNode;
import rnd.bytecoin.networking.NetworkNodeEventListener;
import rnd.bytecoin.networking.apps.miner.process.MiningCallable;
import rnd.bytecoin.networking.apps.miner.process.MiningLatch;
import rnd.bytecoin.networking.apps.util.AppUtils;
import rnd.bytecoin.networking.apps.util.PeerEntry;
import rnd.bytecoin.networking.apps.wallet.NodeConfig;
import rnd.bytecoin.storage.blockchain.BlockchainEntry;
import rnd.bytecoin.storage.blockchain.BlockchainStorage;
import rnd.bytecoin.storage.blockchain.impl.MemoryIndexingFileBlockchainStorage;
import rnd.bytecoin.storage.common.BlockchainUtils;
import rnd.bytecoin.storage.common.FileKeyImageContainer;
import rnd.bytecoin.storage.common.KeyImageContainer;
import rnd.cryptonote.core.currency.CurrencyRules;
import rnd.cryptonote.core.currency.impl.BdcCurrencyRules;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.keyset.KeySetOps;
import rnd.cryptonote.crypto.Utils;
import rnd.cryptonote.crypto.sig.key.KeyFactory;

public class Miner implements NetworkNodeEventListener {
    private static final Log LOG = LogFactory.getLog(Miner.class);

    private static final int MINING_THREADS = 3;

    private final NetworkNode networkNode;
    private final KeySetOps keySetOps;

    private final KeyFactory keyFactory = new KeyFactory();
    private final CurrencyRules currencyRules = new BdcCurrencyRules();
    private final Random random = new SecureRandom();
    private final ExecutorService miningExecutorService = Executors.newFixedThreadPool(MINING_THREADS);
    /**
     * Holds the futures of the current round only; it is cleared on every cancel and touched only
     * inside blocks synchronized on itself.
     */
    private final List<Future<Block>> runningTasks = new ArrayList<Future<Block>>(MINING_THREADS);
    // set by a new block that came before the round's tasks, which are then not started
    private volatile boolean newBlockReceived;

    @Override
    public void onNewBlock(Block block, List<Transaction> transactionList) {
        System.out.println("New block event received from node. ID: " + Utils.bytesToHex(block.computeIdentifier()));
        newBlockReceived = true;
        cancelMiningTasks();
    }

    /**
     * The address is parsed once with the given prefix, and the resulting keys are passed to every
     * block template.
     */
    public Miner(NetworkNode networkNode, String walletAddress, byte[] addressPrefix) {
        this.networkNode = networkNode;
        this.keySetOps = KeySetOps.parseAddress(addressPrefix, walletAddress);
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            throw new IllegalArgumentException("Illegal usage. Path to configuration properties file is missing in program arguments.");
        }
        AppUtils.printLogFilePath();
        NodeConfig nodeConfig = AppUtils.resolveNodeConfig(args[0]);
        BlockchainStorage blockchainStorage;
        KeyImageContainer keyImageContainer;
        try {
            blockchainStorage = new MemoryIndexingFileBlockchainStorage(new File(nodeConfig.getDataBaseDir(), nodeConfig.getBlockchainDirName()));
            keyImageContainer = new FileKeyImageContainer(new File(nodeConfig.getDataBaseDir(), nodeConfig.getKeyImageContainerDirName()));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot init blockchain storage.", e);
        }
        final NetworkNode networkNode = new NetworkNode(nodeConfig.getListenHost(), nodeConfig.getListenPort(), blockchainStorage, keyImageContainer);
        for (PeerEntry peerEntry : nodeConfig.getPeers()) {
            networkNode.addNeighbor(peerEntry.getHost(), peerEntry.getPort());
        }
        Miner miner = new Miner(networkNode, nodeConfig.getWalletAddress(), nodeConfig.getAddressPrefix());
        networkNode.start();
        networkNode.registerEventListener(miner);

        // graceful shutdown
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                networkNode.stop();
            }
        });
        // Blocks the main thread in the mining loop, which only an interrupt ends.
        miner.start();
    }

    public void start() {
        // A cancelled round is only logged, and the loop builds a fresh template on the new top.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                findNextBlock();

            } catch (MiningTerminatedException e) {
                String msg = "New block found by another peer. Block template will be updated.";
                System.out.println(msg);
                LOG.info(msg);

            } catch (InterruptedException e) {
                LOG.info("Interrupted.", e);
                // The interrupt status is re-set because throwing InterruptedException cleared it,
                // and the loop condition reads it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void findNextBlock() throws InterruptedException, MiningTerminatedException {
        // Cleared before the top is read, so a block arriving at any point after this, even during
        // template building, still stops the round.
        newBlockReceived = false;
        BlockchainEntry top = networkNode.getTop();
        long difficulty = networkNode.nextDifficulty();

        long height = top.getHeight().getValue();
        long alreadyGenCoins = top.getAlreadyGeneratedCoins().getValue();

        byte[] prevBlockId = top.getBlock().computeIdentifier();

        List<Transaction> poolingTransactions = networkNode.getPoolingTransactions();
        if (poolingTransactions.isEmpty()) {
            System.out.println("No user transactions selected.");
        } else {
            for (Transaction tx : poolingTransactions) {
                System.out.println("User transaction: " + Utils.bytesToHex(tx.getId()));
            }
        }

        // random delay while the chain is still short
        if (height <= 3L) {
            // Sleeps between 5 and 24 seconds, since nextInt(20) yields 0 to 19.
            TimeUnit.SECONDS.sleep(5 + random.nextInt(20));
        }

        String msg = "Searching for next block with difficulty: " + difficulty + " on height: " + top.getHeight().getValue();
        System.out.println(msg);
        LOG.info(msg);
        // generateKeyPair gives each template its own new key pair.
        Block template = BlockchainUtils.createBlockTemplate(height, alreadyGenCoins,
                prevBlockId, poolingTransactions, currencyRules,
                keyFactory.generateKeyPair(), keySetOps);
        MiningLatch miningLatch = new MiningLatch();
        submitMiningTasks(miningLatch, template, difficulty, random);
        // Waits until the latch is released; the following cancel stops the other tasks so no
        // thread keeps hashing a finished round.
        miningLatch.await();
        cancelMiningTasks();
        template = miningLatch.getBlock();
        // A null block means no task produced one, and it is handled the same way as a block from
        // a peer.
        if (template == null) {
            throw new MiningTerminatedException();
        }
        // The base transaction goes first, followed by the pool transactions in template order;
        // the capacity is the pool size plus one for it.
        List<Transaction> allTransactions = new ArrayList<Transaction>(poolingTransactions.size() + 1);
        allTransactions.add(template.getBaseTransaction());
        allTransactions.addAll(poolingTransactions);

        System.out.println("New block found. Block ID: " + Utils.bytesToHex(template.computeIdentifier()));
        if (!poolingTransactions.isEmpty()) {
            System.out.println("\tBlock user transactions: ");
            for (Transaction tx : poolingTransactions) {
                System.out.println("\tTransaction ID: " + Utils.bytesToHex(tx.getId()));
            }
        }

        // Hands the found block, its difficulty, its height and its full transaction list to the
        // node.
        networkNode.newBlock(difficulty, height, template, allTransactions);
    }

    private void submitMiningTasks(MiningLatch miningLatch, Block template, long difficulty, Random random)
            throws MiningTerminatedException {
        synchronized (runningTasks) {
            // This check uses the same lock as cancelMiningTasks, so a new block either prevents
            // submission here or cancels these tasks afterwards.
            if (newBlockReceived) {
                throw new MiningTerminatedException();
            }
            for (int i = 0; i < MINING_THREADS; i++) {
                runningTasks.add(miningExecutorService.submit(
                        new MiningCallable(miningLatch, copy(template), difficulty, random)));
            }
        }
    }

    private void cancelMiningTasks() {
        synchronized (runningTasks) {
            for (Future<Block> future : runningTasks) {
                // cancel(true) interrupts a task that is still running; futures that are already
                // done are unaffected.
                future.cancel(true);
            }
            runningTasks.clear();
        }
    }

    private Block copy(Block template) {
        try {
            // Makes a deep copy by serializing the block and parsing it back; an IOException is
            // rethrown as an unchecked IllegalStateException.
            return Block.readFrom(template.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot happen.", e);
        }
    }

    /**
     * A checked signal used only to end a mining round early.
     */
    private class MiningTerminatedException extends Exception {
    }
}
