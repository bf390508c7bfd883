package rnd.bytecoin.networking.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import rnd.cryptonote.crypto.sig.key.KeyFactory;

public class MinerAndWalletTest {

    private static final byte[] PREFIX = Varint.valueOf(6).toByteArray();
    private static final long FEE = 1000000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<NetworkNode> nodes = new ArrayList<>();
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
        nodes.add(node);
        return node;
    }

    private Wallet newWallet(NetworkNode node) throws IOException {
        Wallet wallet = new Wallet(node, new File(folder.newFolder(), "wallet.dat"), PREFIX, FEE);
        node.registerEventListener(wallet);
        return wallet;
    }

    private static void await(String what, Condition condition) throws Exception {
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
        nodeA.start();

        // Four blocks paying the sender, two minutes apart two hours ago, so that the miner does not wait for a
        // short chain and mines at difficulty 1.
        KeyFactory keyFactory = new KeyFactory();
        long timestamp = System.currentTimeMillis() / 1000 - 7200;
        for (int i = 0; i < 4; i++) {
            BlockchainEntry top = nodeA.getTop();
            Block parent = top.getBlock();
            Block template = BlockchainUtils.createBlockTemplate(top.getHeight().getValue(), top.getAlreadyGeneratedCoins().getValue(),
                    parent.computeIdentifier(), new ArrayList<Transaction>(), BlockchainUtils.CURRENCY_RULES,
                    keyFactory.generateKeyPair(), sender.getKeySetOps());
            Block block = new Block(new Header(1, 0, timestamp + 120 * i, parent.computeIdentifier()),
                    template.getBaseTransaction(), Arrays.asList(template.getTxIds()));
            nodeA.newBlock(1, top.getHeight().getValue(), block, Arrays.asList(block.getBaseTransaction()));
        }
        nodeB.start();

        final Miner miner = new Miner(nodeA, sender.getKeySetOps().toAddress(PREFIX), PREFIX);
        nodeA.registerEventListener(miner);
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
                return nodeB.getTop().getHeight().getValue() > 4;
            }
        });
        assertBalanceAtStableTop(nodeB, sender, 0);

        final long amount = AmountFormatter.parseAmount("12.5");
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
     * The wallet holds all coins mined on top of the genesis block but those it sent.
     */
    private static void assertBalanceAtStableTop(NetworkNode node, Wallet wallet, long sent) throws InterruptedException {
        while (true) {
            BlockchainEntry top = node.getTop();
            long mined = top.getAlreadyGeneratedCoins().getValue() - BlockchainEntry.getGenesis().getAlreadyGeneratedCoins().getValue();
            long balance = wallet.getBalance();
            if (top.getHeight().getValue() == node.getTop().getHeight().getValue()) {
                assertEquals(mined - sent, balance);
                return;
            }
        }
    }

    @Test
    public void walletRefusesWhatTheMenuCannotDo() throws Exception {
        Wallet wallet = new Wallet(new NetworkNode("127.0.0.1", freePort(), null, null), new File(folder.newFolder(), "wallet.dat"),
                PREFIX, FEE);
        try {
            wallet.getOutputsForAmount(1, 0);
            fail("Amount above the unspent outputs accepted.");
        } catch (IllegalArgumentException expected) {
        }
        try {
            wallet.createTransaction(wallet.getNetworkNode(), 1, FEE, 0, "2notAnAddress");
            fail("Bad destination address accepted.");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(150000000L, AmountFormatter.parseAmount("1.5"));
        try {
            AmountFormatter.parseAmount("1.123456789");
            fail("Nine decimals accepted.");
        } catch (IllegalArgumentException expected) {
        }
    }
}
