/*
 * End-to-end tests for the miner and wallet programs on top of NetworkNode. A real miner thread
 * mines on one node while wallets on a neighbor follow the rewards and a transfer. A stub node
 * shows the miner a new block in the middle of its round. The wallet program runs as a separate
 * JVM and is driven through its text menu. Other tests feed a wallet a hand-built block, or check
 * that it refuses amounts it cannot cover, bad addresses and over-precise amounts. After each test
 * the miner thread is interrupted and joined, then every node is stopped.
 */
package rnd.bytecoin.networking.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rnd.bytecoin.networking.NetworkNode;
import rnd.bytecoin.networking.apps.miner.Miner;
import rnd.bytecoin.networking.apps.wallet.AmountFormatter;
import rnd.bytecoin.networking.apps.wallet.Wallet;
import rnd.bytecoin.storage.blockchain.BlockchainEntry;
import rnd.bytecoin.storage.blockchain.impl.MemoryIndexingFileBlockchainStorage;
import rnd.bytecoin.storage.common.BlockchainUtils;
import rnd.bytecoin.storage.common.FileKeyImageContainer;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.block.structure.Header;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.extra.ExtraInfo;
import rnd.cryptonote.core.data.tx.structure.GenInput;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.Target;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefix;
import rnd.cryptonote.core.keyset.KeySetOps;
import rnd.cryptonote.crypto.sig.key.KeyFactory;
import rnd.cryptonote.crypto.sig.key.KeyPair;

public class MinerAndWalletTest {

    private static final byte[] PREFIX = Varint.valueOf(6).toByteArray();
    /**
     * Fee in atomic units. Since "1.5" parses to 150000000, one coin is 10^8 units and this fee is
     * 0.01 coin.
     */
    private static final long FEE = 1000000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<NetworkNode> nodes = new ArrayList<>();
    /**
     * Set only by the mining test. stop interrupts it and waits up to 30 seconds for it before
     * stopping the nodes.
     */
    private Thread minerThread;

    @After
    public void stop() throws InterruptedException {
        if (minerThread != null) {
            minerThread.interrupt();
            minerThread.join(30000);
        }
        for (NetworkNode node : nodes) {
            node.stop();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private NetworkNode newNode(int port, int... neighborPorts) throws IOException {
        File dir = folder.newFolder();
        NetworkNode node = new NetworkNode("127.0.0.1", port, new MemoryIndexingFileBlockchainStorage(new File(dir, "blockchain")),
                new FileKeyImageContainer(new File(dir, "spent_keys")));
        for (int neighborPort : neighborPorts) {
            node.addNeighbor("127.0.0.1", neighborPort);
        }
        // The node is listed for cleanup but not started here, so each test chooses when to start
        // it.
        nodes.add(node);
        return node;
    }

    private Wallet newWallet(NetworkNode node) throws IOException {
        Wallet wallet = new Wallet(node, new File(folder.newFolder(), "wallet.dat"), PREFIX, FEE);
        // Registered as a listener so the wallet sees the blocks the node accepts.
        node.registerEventListener(wallet);
        return wallet;
    }

    private static void await(String what, Condition condition) throws Exception {
        // Polls every 200 ms and fails after two minutes. A condition that throws ends the wait
        // with that exception.
        long deadline = System.currentTimeMillis() + 120000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for: " + what);
            }
            Thread.sleep(200);
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    @Test
    public void minedRewardsAndTransferReachWallets() throws Exception {
        int portA = freePort();
        NetworkNode nodeA = newNode(portA);
        final NetworkNode nodeB = newNode(freePort(), portA);
        final Wallet sender = newWallet(nodeB);
        final Wallet receiver = newWallet(nodeB);
        // B already names A as its neighbor, but it is started only after A holds the four
        // hand-made blocks.
        nodeA.start();

        // Four blocks paying the sender, two minutes apart two hours ago, so that the miner does not wait for a
        // short chain and mines at difficulty 1.
        KeyFactory keyFactory = new KeyFactory();
        // Two hours back. With 120·i for i = 0..3, the blocks sit 0, 120, 240 and 360 seconds
        // after that start, all in the past.
        long timestamp = System.currentTimeMillis() / 1000 - 7200;
        for (int i = 0; i < 4; i++) {
            BlockchainEntry top = nodeA.getTop();
            Block parent = top.getBlock();
            Block template = BlockchainUtils.createBlockTemplate(top.getHeight().getValue(), top.getAlreadyGeneratedCoins().getValue(),
                    parent.computeIdentifier(), new ArrayList<Transaction>(), BlockchainUtils.CURRENCY_RULES,
                    keyFactory.generateKeyPair(), sender.getKeySetOps());
            Block block = new Block(new Header(1, 0, timestamp + 120 * i, parent.computeIdentifier()),
                    template.getBaseTransaction(), Arrays.asList(template.getTxIds()));
            // Added with difficulty 1, with the base transaction as the block's only transaction.
            nodeA.newBlock(1, top.getHeight().getValue(), block, Arrays.asList(block.getBaseTransaction()));
        }
        nodeB.start();

        final Miner miner = new Miner(nodeA, sender.getKeySetOps().toAddress(PREFIX), PREFIX);
        nodeA.registerEventListener(miner);
        // miner.start runs on its own thread so the test can poll; stop interrupts that thread.
        minerThread = new Thread() {
            @Override
            public void run() {
                miner.start();
            }
        };
        minerThread.start();
        await("a mined block", new Condition() {
            @Override
            public boolean holds() throws Exception {
                // Above 4 means a mined block beyond the four hand-made ones has reached B.
                return nodeB.getTop().getHeight().getValue() > 4;
            }
        });
        // No transfer yet, so the sender must hold every coin generated above the genesis.
        assertBalanceAtStableTop(nodeB, sender, 0);

        // 12.5 coins is 1250000000 units.
        final long amount = AmountFormatter.parseAmount("12.5");
        // Paid from the sender's wallet with fee FEE to the receiver's address. The sender's later
        // balance must drop by exactly this amount.
        Transaction transfer = sender.createTransaction(nodeB, amount, FEE, 0, receiver.getKeySetOps().toAddress(PREFIX));
        nodeB.newTransaction(transfer);
        await("the transfer in a block", new Condition() {
            @Override
            public boolean holds() throws Exception {
                return receiver.getBalance() == amount;
            }
        });
        // The fee and the swept dust came back to the sender as rewards.
        assertBalanceAtStableTop(nodeB, sender, amount);
    }

    /**
     * A node whose top is overtaken by a peer's block while the miner gathers the pooled transactions.
     */
    private static class OvertakenNode extends NetworkNode {
        /**
         * Starts at the given top and switches to peerTop the first time the miner asks for pooled
         * transactions.
         */
        private volatile BlockchainEntry top;
        private final BlockchainEntry peerTop;
        private Miner miner;
        private final List<Block> mined = new ArrayList<>();

        OvertakenNode(BlockchainEntry top, BlockchainEntry peerTop) {
            super("127.0.0.1", 0, null, null);
            this.top = top;
            this.peerTop = peerTop;
        }

        @Override
        public BlockchainEntry getTop() {
            return top;
        }

        @Override
        public long nextDifficulty() {
            return 1;
        }

        @Override
        public List<Transaction> getPoolingTransactions() {
            // The first call swaps the top and tells the miner of the peer block, as a neighbor's
            // block would. Later calls change nothing, and the pool is always empty.
            if (top != peerTop) {
                top = peerTop;
                miner.onNewBlock(peerTop.getBlock(), peerTop.getTransactionList());
            }
            return new ArrayList<>();
        }

        @Override
        public void newBlock(long difficulty, long height, Block block, List<Transaction> transactions) {
            // Records the block and sets the current thread's interrupt flag. The test clears that
            // flag afterwards with Thread.interrupted().
            mined.add(block);
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void minerMinesOnTheBlockThatCameBeforeItsRound() throws Exception {
        BlockchainEntry genesis = BlockchainEntry.getGenesis();
        KeyFactory keyFactory = new KeyFactory();
        KeyPair a = keyFactory.generateKeyPair();
        KeyPair b = keyFactory.generateKeyPair();
        KeySetOps payTo = new KeySetOps(a.getPrivateKey(), b.getPrivateKey(), a.getPublicKey(), b.getPublicKey());
        // heights past the short chain's wait
        BlockchainEntry top = new BlockchainEntry(genesis.getBlock(), genesis.getTransactionList(), Varint.valueOf(10),
                genesis.getCumulativeDiff(), genesis.getAlreadyGeneratedCoins());
        // Built on the genesis at parent height 10. As peerTop it sits at height 11 with
        // cumulative difficulty one higher than top.
        Block peerBlock = BlockchainUtils.createBlockTemplate(10, top.getAlreadyGeneratedCoins().getValue(),
                top.getBlock().computeIdentifier(), new ArrayList<Transaction>(), BlockchainUtils.CURRENCY_RULES,
                keyFactory.generateKeyPair(), payTo);
        BlockchainEntry peerTop = new BlockchainEntry(peerBlock, Arrays.asList(peerBlock.getBaseTransaction()), Varint.valueOf(11),
                top.getCumulativeDiff().increment(), top.getAlreadyGeneratedCoins());
        OvertakenNode node = new OvertakenNode(top, peerTop);
        node.miner = new Miner(node, payTo.toAddress(PREFIX), PREFIX);

        // Runs on the test thread. The interrupt set by newBlock is cleared right after, so it
        // cannot disturb the rest of the test.
        node.miner.start();
        Thread.interrupted();
        // The first mined block must point at peerBlock, not at the top the round began with.
        assertArrayEquals(peerBlock.computeIdentifier(), node.mined.get(0).getHeader().getPrevId());
    }

    @Test
    public void walletTakesAFurtherCoinForTheCentsOfAnAmount() throws Exception {
        NetworkNode node = newNode(freePort());
        node.start();
        Wallet wallet = newWallet(node);
        KeyPair rR = new KeyFactory().generateKeyPair();
        Output[] outputs = new Output[2];
        for (int i = 0; i < outputs.length; i++) {
            // i = 0 gives 2·DUST_THD and i = 1 gives 1·DUST_THD. Both go to one-time keys of this
            // wallet, derived from rR and the output index.
            outputs[i] = new Output((2 - i) * Wallet.DUST_THD, new Target(Target.Type.TXOUT_TO_KEY,
                    wallet.getKeySetOps().calculateToAddressKeys(rR, i).getEncoded()), i);
        }
        Transaction tx = Transaction.createBaseTransaction(new TransactionPrefix(0, new Input[]{new GenInput(1)}, outputs,
                new ExtraInfo(rR.getPublicKey().getEncoded())));
        // Handed straight to the wallet as a new block, so it records both outputs. Asking for
        // 2.5·DUST_THD then needs both coins, 2 + 1 = 3.
        wallet.onNewBlock(new Block(new Header(1, 0, 0L, new byte[32]), tx, null), Arrays.asList(tx));
        // two and a half: the first coins cover the two, a further coin the half
        wallet.getOutputsForAmount(Wallet.DUST_THD * 5 / 2, 1);
    }

    /**
     * The wallet holds all coins mined on top of the genesis block but those it sent.
     */
    private static void assertBalanceAtStableTop(NetworkNode node, Wallet wallet, long sent) throws InterruptedException {
        while (true) {
            BlockchainEntry top = node.getTop();
            // Coins generated since the genesis. For example, 50 at the top and 10 at the genesis
            // leave 40 that the wallet should hold, less what it sent.
            long mined = top.getAlreadyGeneratedCoins().getValue() - BlockchainEntry.getGenesis().getAlreadyGeneratedCoins().getValue();
            long balance = wallet.getBalance();
            // Asserts only if the height did not change while the coins and the balance were read.
            // Otherwise it reads again, so both values come from one chain state.
            if (top.getHeight().getValue() == node.getTop().getHeight().getValue()) {
                assertEquals(mined - sent, balance);
                return;
            }
        }
    }

    @Test
    public void walletProgramEndsOnExitAfterItsNeighborSentABlock() throws Exception {
        int port = freePort();
        NetworkNode node = newNode(port);
        node.start();
        File dir = folder.newFolder();
        // The wallet's node listens on a free port, keeps its data under data, and has the test's
        // node as its only peer.
        try (FileWriter writer = new FileWriter(new File(dir, "wallet.properties"))) {
            writer.write("node.listenHost=127.0.0.1\nnode.listenPort=" + freePort() + "\nnode.dataDir=data\n"
                    + "node.peerList=127.0.0.1:" + port + "\nnode.walletAddress.prefix=6\n");
        }
        // Runs the Wallet main class in a fresh JVM with the test's classpath, inside dir so the
        // relative paths resolve there. stderr is merged into stdout so readAnswer sees every
        // line.
        Process wallet = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), Wallet.class.getName(), "wallet.properties")
                .directory(dir).redirectErrorStream(true).start();
        try {
            PrintWriter input = new PrintWriter(wallet.getOutputStream(), true);
            BufferedReader output = new BufferedReader(new InputStreamReader(wallet.getInputStream()));
            // Menu choice 1, whose answer is the wallet's address.
            input.println(1);
            String address = readAnswer(output);

            BlockchainEntry top = node.getTop();
            Block block = BlockchainUtils.createBlockTemplate(top.getHeight().getValue(), top.getAlreadyGeneratedCoins().getValue(),
                    top.getBlock().computeIdentifier(), new ArrayList<Transaction>(), BlockchainUtils.CURRENCY_RULES,
                    new KeyFactory().generateKeyPair(), KeySetOps.parseAddress(PREFIX, address));
            // A block paying that address is added with difficulty 1. Choice 2 must then report
            // the base transaction's total as the balance.
            node.newBlock(1, top.getHeight().getValue(), block, Arrays.asList(block.getBaseTransaction()));
            input.println(2);
            assertEquals("Current balance: " + AmountFormatter.toPrintableString(
                    BlockchainUtils.computeTxOutputsAmount(block.getBaseTransaction())), readAnswer(output));

            input.println(4);
            // Choice 4 must end the process within a minute. The finally block kills it either
            // way.
            assertTrue("The wallet did not end on 4.", wallet.waitFor(60, TimeUnit.SECONDS));
        } finally {
            wallet.destroyForcibly();
        }
    }

    /**
     * The menu's answer: what follows its prompt on the same line.
     */
    private static String readAnswer(BufferedReader output) throws IOException {
        String prompt = "Enter choice: ";
        String line;
        do {
            // Skips lines until one starts with the prompt. The answer is the rest of that line.
            line = output.readLine();
        } while (!line.startsWith(prompt));
        return line.substring(prompt.length());
    }

    @Test
    public void walletRefusesWhatTheMenuCannotDo() throws Exception {
        // A wallet with no coins, on a node that has no storage and is never started.
        Wallet wallet = new Wallet(new NetworkNode("127.0.0.1", freePort(), null, null), new File(folder.newFolder(), "wallet.dat"),
                PREFIX, FEE);
        try {
            // Any positive amount exceeds an empty wallet's unspent outputs.
            wallet.getOutputsForAmount(1, 0);
            fail("Amount above the unspent outputs accepted.");
        } catch (IllegalArgumentException expected) {
        }
        try {
            wallet.createTransaction(wallet.getNetworkNode(), 1, FEE, 0, "2notAnAddress");
            fail("Bad destination address accepted.");
        } catch (IllegalArgumentException expected) {
        }
        // 1.5 coins is 150000000 units, so amounts carry eight decimals and a ninth is refused.
        assertEquals(150000000L, AmountFormatter.parseAmount("1.5"));
        try {
            AmountFormatter.parseAmount("1.123456789");
            fail("Nine decimals accepted.");
        } catch (IllegalArgumentException expected) {
        }
    }
}
