/*
 * Integration tests that start real nodes on free loopback ports, each with its own file-backed
 * blockchain and spent-key store in a temporary folder, and drive them with blocks and
 * transactions. Blocks are built from a template on the current top, get a header stamped 120
 * seconds after the parent, and are handed to a node directly with difficulty 1 or after real
 * mining. The tests check that a new neighbor catches up, that pooled transfers are relayed, that
 * double spends and coin-minting transactions are refused, how malformed block messages are
 * answered, and that a longer fork replaces the main chain.
 */
package rnd.bytecoin.networking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import com.google.protobuf.ByteString;
import com.google.protobuf.RpcCallback;
import com.googlecode.protobuf.pro.duplex.execute.ServerRpcController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rnd.bytecoin.networking.apps.miner.process.MiningCallable;
import rnd.bytecoin.networking.apps.miner.process.MiningLatch;
import rnd.bytecoin.networking.apps.wallet.Wallet;
import rnd.bytecoin.networking.proto.ConversionUtils;
import rnd.bytecoin.networking.proto.messages.Messages;
import rnd.bytecoin.storage.blockchain.BlockchainEntry;
import rnd.bytecoin.storage.blockchain.impl.FileBlockchainStorageTest;
import rnd.bytecoin.storage.blockchain.impl.MemoryIndexingFileBlockchainStorage;
import rnd.bytecoin.storage.common.BlockchainUtils;
import rnd.bytecoin.storage.common.FileKeyImageContainer;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.block.structure.Header;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.GenInput;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefix;
import rnd.cryptonote.core.keyset.KeySetOps;
import rnd.cryptonote.crypto.sig.key.KeyFactory;
import rnd.cryptonote.crypto.sig.key.KeyPair;

public class NetworkNodeTest {

    /**
     * Address prefix 6 as varint bytes, used to turn a receiver's key set into an address string.
     */
    private static final byte[] PREFIX = Varint.valueOf(6).toByteArray();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final KeyFactory keyFactory = new KeyFactory();
    /**
     * Every node that startNode creates. stopNodes stops each one after every test so no node
     * keeps listening into the next test.
     */
    private final List<NetworkNode> nodes = new ArrayList<>();

    @After
    public void stopNodes() {
        for (NetworkNode node : nodes) {
            node.stop();
        }
    }

    /**
     * Keeps each announced block in arrival order, in a synchronized list so a node's thread can
     * fill it while the test reads it.
     */
    private static class BlockRecorder implements NetworkNodeEventListener {
        final List<Block> blocks = Collections.synchronizedList(new ArrayList<Block>());

        @Override
        public void onNewBlock(Block block, List<Transaction> transactionList) {
            blocks.add(block);
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 makes the OS pick an unused port. The socket is closed before the node
        // binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private NetworkNode startNode(int port, NetworkNodeEventListener listener, int... neighborPorts) throws IOException {
        File dir = folder.newFolder();
        NetworkNode node = new NetworkNode("127.0.0.1", port, new MemoryIndexingFileBlockchainStorage(new File(dir, "blockchain")),
                new FileKeyImageContainer(new File(dir, "spent_keys")));
        for (int neighborPort : neighborPorts) {
            node.addNeighbor("127.0.0.1", neighborPort);
        }
        node.registerEventListener(listener);
        // Neighbors and the listener are set before start. The node is listed for cleanup first,
        // so it is stopped even if start throws.
        nodes.add(node);
        node.start();
        return node;
    }

    private KeySetOps newKeySet() {
        KeyPair a = keyFactory.generateKeyPair();
        KeyPair b = keyFactory.generateKeyPair();
        return new KeySetOps(a.getPrivateKey(), b.getPrivateKey(), a.getPublicKey(), b.getPublicKey());
    }

    /**
     * A block template on the given parent, two minutes after it.
     */
    private Block template(Block parent, long parentHeight, KeySetOps payTo, List<Transaction> transactions) {
        // The template supplies the base transaction paying payTo and the ids of the given
        // transactions. The block gets its own header pointing at the parent and stamped 120
        // seconds after it, so consecutive blocks are two minutes apart.
        byte[] parentId = parent.computeIdentifier();
        Block template = BlockchainUtils.createBlockTemplate(parentHeight, 0, parentId, transactions,
                BlockchainUtils.CURRENCY_RULES, keyFactory.generateKeyPair(), payTo);
        return new Block(new Header(1, 0, parent.getHeader().getTimestamp() + 120, parentId),
                template.getBaseTransaction(), Arrays.asList(template.getTxIds()));
    }

    private Block addBlock(NetworkNode node, Block block, long height, List<Transaction> transactions) throws InterruptedException {
        // The node receives the base transaction first, then the others. The third test shows that
        // a list not starting with the block's base transaction is refused.
        List<Transaction> all = new ArrayList<>();
        all.add(block.getBaseTransaction());
        all.addAll(transactions);
        node.newBlock(1, height, block, all);
        return block;
    }

    private Block addBlockOnTop(NetworkNode node, KeySetOps payTo, List<Transaction> transactions) throws InterruptedException {
        BlockchainEntry top = node.getTop();
        long height = top.getHeight().getValue();
        // The top's height serves both as the template's parent height and as newBlock's height
        // argument.
        return addBlock(node, template(top.getBlock(), height, payTo, transactions), height, transactions);
    }

    @Test
    public void nodeCatchesUpAndReceivesMinedBlocks() throws Exception {
        int portA = freePort();
        NetworkNode nodeA = startNode(portA, new BlockRecorder());
        KeySetOps miner = newKeySet();
        addBlockOnTop(nodeA, miner, Collections.<Transaction>emptyList());
        Block second = addBlockOnTop(nodeA, miner, Collections.<Transaction>emptyList());

        BlockRecorder recorderB = new BlockRecorder();
        // B's only neighbor is A, which already holds two blocks on the genesis. B must have A's
        // top, and must have announced both blocks, by the time startNode returns.
        NetworkNode nodeB = startNode(freePort(), recorderB, portA);
        assertArrayEquals(second.computeIdentifier(), nodeB.getTop().getBlock().computeIdentifier());
        assertEquals(2, recorderB.blocks.size());

        long difficulty = nodeA.nextDifficulty();
        BlockchainEntry top = nodeA.getTop();
        Block template = template(top.getBlock(), top.getHeight().getValue(), miner, Collections.<Transaction>emptyList());
        // This block is mined for real at A's next difficulty before A gets it. B must then show
        // it as its top and as the third block its listener saw.
        Block mined = new MiningCallable(new MiningLatch(), template, difficulty, new Random()).call();
        nodeA.newBlock(difficulty, top.getHeight().getValue(), mined, Collections.singletonList(mined.getBaseTransaction()));

        assertArrayEquals(mined.computeIdentifier(), nodeB.getTop().getBlock().computeIdentifier());
        assertArrayEquals(mined.computeIdentifier(), recorderB.blocks.get(2).computeIdentifier());
    }

    @Test
    public void transferReachesNeighborPoolAndDoubleSpendIsRefused() throws Exception {
        int portA = freePort();
        NetworkNode nodeA = startNode(portA, new BlockRecorder());
        NetworkNode nodeB = startNode(freePort(), new BlockRecorder(), portA);
        // The wallet lives on B and listens to B, while the block paying it is added on A, so it
        // learns of its coins only through relay.
        Wallet wallet = new Wallet(nodeB, new File(folder.newFolder(), "wallet.dat"), PREFIX, 1000000L);
        nodeB.registerEventListener(wallet);
        addBlockOnTop(nodeA, wallet.getKeySetOps(), Collections.<Transaction>emptyList());

        String receiver = newKeySet().toAddress(PREFIX);
        // Both are built from the same wallet state before either is sent, so the second is meant
        // to reuse the first's input.
        Transaction transfer = wallet.createTransaction(nodeB, 1500000000L, 1000000L, 0, receiver);
        Transaction doubleSpend = wallet.createTransaction(nodeB, 1500000000L, 1000000L, 0, receiver);
        nodeB.newTransaction(transfer);
        // sent again while pooled: not refused as a double spend of itself
        nodeB.newTransaction(transfer);
        // Offered twice on B, the transfer must reach A's pool exactly once.
        List<Transaction> poolA = nodeA.getPoolingTransactions();
        assertEquals(Collections.singletonList(transfer), poolA);

        addBlockOnTop(nodeA, newKeySet(), poolA);
        // Mining A's pool marks the first input's key image as spent on B and drops the transfer
        // from B's pool. Only then is the second transaction offered.
        assertTrue(nodeB.isSpent(((ToKeyInput) transfer.getPrefix().getInputs()[0]).getKeyImage()));
        assertFalse(nodeB.getPoolingTransactions().contains(transfer));
        nodeB.newTransaction(doubleSpend);

        // A transaction that creates coins: an output with no input to pay for it.
        Transaction minting = Transaction.createBaseTransaction(new TransactionPrefix(0, new Input[]{new GenInput(1)},
                new Output[]{transfer.getPrefix().getOutputs()[0]}, (byte[]) null));
        nodeB.newTransaction(minting);
        // Neither the double spend nor the minting transaction may be pooled on either node.
        assertTrue(nodeB.getPoolingTransactions().isEmpty());
        assertTrue(nodeA.getPoolingTransactions().isEmpty());
    }

    @Test
    public void blockMessageIsAnsweredOnceAndAnInvalidOneAsFailed() throws Exception {
        KeySetOps miner = newKeySet();
        Block genesis = BlockchainEntry.getGenesis().getBlock();
        Block block = template(genesis, 0, miner, Collections.<Transaction>emptyList());
        // its transactions do not start with its base transaction
        Transaction otherBase = template(genesis, 0, miner, Collections.<Transaction>emptyList()).getBaseTransaction();
        Messages.Block request = Messages.Block.newBuilder().setBlock(ByteString.copyFrom(block.toByteArray()))
                .setTransactions(ConversionUtils.convert(Collections.singletonList(otherBase))).build();
        // One node has no storage and is never started, the other runs normally, and both must
        // answer the same bad message.
        NetworkNode syncing = new NetworkNode("127.0.0.1", freePort(), null, null);
        NetworkNode active = startNode(freePort(), new BlockRecorder());
        for (NetworkNode node : Arrays.asList(syncing, active)) {
            ServerRpcController controller = new ServerRpcController(null, 0);
            final List<Messages.Void> answers = new ArrayList<>();
            // Each node must call the callback exactly once, with null, and mark the controller as
            // failed.
            node.newBlock(controller, request, new RpcCallback<Messages.Void>() {
                @Override
                public void run(Messages.Void answer) {
                    answers.add(answer);
                }
            });
            assertEquals(Collections.singletonList((Messages.Void) null), answers);
            assertNotNull(controller.getFailed());
        }
    }

    @Test
    public void heavierAlternativeChainReplacesMainChain() throws Exception {
        NetworkNode node = startNode(freePort(), new BlockRecorder());
        KeySetOps miner = newKeySet();
        Block first = addBlockOnTop(node, miner, Collections.<Transaction>emptyList());
        Transaction userTx = FileBlockchainStorageTest.userTransaction(5000000L, new byte[32]);
        // Once mined in the second block, the user transaction must have left the pool.
        addBlockOnTop(node, miner, Collections.singletonList(userTx));
        assertFalse(node.getPoolingTransactions().contains(userTx));

        // alternative competes with the second block on top of first, and overtaking extends that
        // branch to height 3. The node must switch to it.
        Block alternative = addBlock(node, template(first, 1, miner, Collections.<Transaction>emptyList()), 1,
                Collections.<Transaction>emptyList());
        Block overtaking = addBlock(node, template(alternative, 2, miner, Collections.<Transaction>emptyList()), 2,
                Collections.<Transaction>emptyList());

        BlockchainEntry top = node.getTop();
        assertEquals(3, top.getHeight().getValue());
        assertArrayEquals(overtaking.computeIdentifier(), top.getBlock().computeIdentifier());
        // The user transaction was mined only on the abandoned branch, so it must be back in the
        // pool.
        assertEquals(Collections.singletonList(userTx), node.getPoolingTransactions());
    }
}
