/*
 * Runs a peer node for a CryptoNote-style coin, serving the protobuf RPC service to peers and a
 * local interface to in-process callers. start binds the listener, opens links to known neighbors
 * and pulls missing blocks from them; only then does the node switch from SYNC to ACTIVE. Incoming
 * blocks and transactions, from the network or the local side, go through one validation and
 * storage path that updates the blockchain, alternative chains, the transaction pool and the spent
 * key-image set. Most of that path runs under stateLock. Accepted items are then broadcast through
 * the neighbor set, which is guarded by its own monitor.
 */
package rnd.bytecoin.networking;

import com.google.protobuf.ByteString;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;
import com.google.protobuf.ServiceException;
import com.googlecode.protobuf.pro.duplex.CleanShutdownHandler;
import com.googlecode.protobuf.pro.duplex.PeerInfo;
import com.googlecode.protobuf.pro.duplex.RpcClientChannel;
import com.googlecode.protobuf.pro.duplex.RpcConnectionEventNotifier;
import com.googlecode.protobuf.pro.duplex.execute.ServerRpcController;
import com.googlecode.protobuf.pro.duplex.execute.ThreadPoolCallExecutor;
import com.googlecode.protobuf.pro.duplex.listener.RpcConnectionEventListener;
import com.googlecode.protobuf.pro.duplex.server.DuplexTcpServerBootstrap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.transaction.InvalidTransactionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

import rnd.bytecoin.networking.proto.ConversionUtils;
import rnd.bytecoin.networking.proto.messages.Messages;
import rnd.bytecoin.networking.proto.rpc.Rpc;
import rnd.bytecoin.storage.blockchain.BlockchainEntry;
import rnd.bytecoin.storage.blockchain.BlockchainStorage;
import rnd.bytecoin.storage.blockchain.EmptyBlockchainStorageException;
import rnd.bytecoin.storage.blockchain.InvalidBlockchainEntryException;
import rnd.bytecoin.storage.common.AlternativeBlocksStorage;
import rnd.bytecoin.storage.common.AlternativeBlocksStorageImpl;
import rnd.bytecoin.storage.common.BlockchainUtils;
import rnd.bytecoin.storage.common.KeyImageContainer;
import rnd.bytecoin.storage.common.NothingFoundException;
import rnd.bytecoin.storage.common.TransactionValidationUtils;
import rnd.bytecoin.storage.txpool.TxPool;
import rnd.bytecoin.storage.txpool.impl.TxPoolImpl;
import rnd.cryptonote.core.currency.BrokenRuleException;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.KeyImage;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;
import rnd.cryptonote.crypto.Utils;
import rnd.cryptonote.crypto.sig.Signature;
import rnd.cryptonote.crypto.sig.key.KeyFactory;

public class NetworkNode implements Rpc.Node.Interface, NetworkNodeLocalInterface {

    private static final Log LOG = LogFactory.getLog(NetworkNode.class);

    /**
     * Core and maximum sizes of the thread pool that runs incoming RPC calls. startListen hands
     * them to ThreadPoolCallExecutor.
     */
    public static final int SRV_CORE_POOL_SIZE = 3;
    public static final int SRV_MAXIMUM_POOL_SIZE = 10;
    /**
     * Shared signature and key helpers, passed to transaction signature verification in
     * validateTx.
     */
    public static final Signature SIGNATURE = new Signature();
    public static final KeyFactory KEY_FACTORY = new KeyFactory();

    /**
     * Starts as SYNC and changes only in syncBlockchainState, under stateLock. Local calls wait on
     * active until it is ACTIVE; RPC handlers refuse the request instead of waiting.
     */
    private NetworkNodeState state;
    private final Lock stateLock = new ReentrantLock();
    private final Condition active = stateLock.newCondition();
    private final PeerInfo nodePeerInfo;
    private DuplexTcpServerBootstrap serverBootstrap;
    private final BlockchainStorage blockchainStorage;
    private final TxPool txPool = new TxPoolImpl();
    private final AlternativeBlocksStorage alternativeBlocksStorage = new AlternativeBlocksStorageImpl();
    private final KeyImageContainer keyImageContainer;
    private final CleanShutdownHandler shutdownHandler = new CleanShutdownHandler();
    /**
     * Outgoing connections to peers. Every read and write goes through synchronized(neighbors),
     * because connection events from the RPC server threads change the set while broadcasts
     * iterate over it.
     */
    private final Set<NetworkNodeConnection> neighbors = new HashSet<>();
    private final List<NetworkNodeEventListener> eventListeners = new LinkedList<>();

    public NetworkNode(String listenHost, int listenPort, BlockchainStorage blockchainStorage,
                       KeyImageContainer keyImageContainer) {
        this.nodePeerInfo = new PeerInfo(listenHost, listenPort);
        this.blockchainStorage = blockchainStorage;
        this.keyImageContainer = keyImageContainer;
        this.state = NetworkNodeState.SYNC;
    }

    public void addNeighbor(String host, int port) {
        // Only records the peer. The socket is opened lazily the first time doWithNeighbors
        // reaches this connection.
        NetworkNodeConnection newConnection = new NetworkNodeConnection(shutdownHandler, nodePeerInfo, new PeerInfo(host, port));
        synchronized(neighbors) {
            if(!neighbors.contains(newConnection)) {
                neighbors.add(newConnection);
            }
        }
    }

    @Override
    public void start() {
        // Listening starts before neighbors are contacted, so peers can already reach this node
        // when the first outbound RPCs go out. Synchronization comes last because it needs the
        // connections.
        startListen();
        // The action only logs. Passing through doWithNeighbors is what forces connect() on every
        // neighbor that is not yet connected.
        doWithNeighbors(new NeighborRpcAction() {
            @Override
            public void doWithNeighbor(NetworkNodeConnection neighbor) throws ServiceException {
                // actual connection opening happens in doWithNeighbors method
                LOG.info("NetworkNodeConnection set with: " + neighbor);
            }
        });

        syncBlockchainState();
    }

    @Override
    public void stop() {
        LOG.info("Stopping network node...");
        for (RpcClientChannel client : serverBootstrap.getRpcClientRegistry().getAllClients()) {
            client.close();
        }
        serverBootstrap.releaseExternalResources();
        synchronized(neighbors) {
            for (NetworkNodeConnection networkNodeConnection : neighbors) {
                networkNodeConnection.disconnect();
            }
        }
        LOG.info("Network node stopped.");
    }

    @Override
    public List<OutputAndIndex> mixinOutputs(Output target, int mixInTarget) throws InterruptedException {
        try {
            stateLock.lock();
            awaitForActiveState();

            List<Output> outputsOfSum = blockchainStorage.getAllOutputsOfSum(target.getAmount());
            int targetIndex = outputsOfSum.indexOf(target);
            if(targetIndex == -1) {
                throw new IllegalArgumentException("Cannot find target output.");
            }
            // Caps the decoy count at the number of other outputs, so the rejection loop below
            // always has an unused index to find. With 4 outputs of this amount and mixInTarget
            // 10, only 3 decoys are drawn.
            int actualTarget = Math.min(mixInTarget, outputsOfSum.size() - 1);
            List<OutputAndIndex> result = new ArrayList<>(actualTarget);
            result.add(new OutputAndIndex(target, targetIndex));
            Set<Integer> usedIndexes = new HashSet<>();
            usedIndexes.add(targetIndex);

            Random rnd = new Random();
            int selected = 0;
            int index;
            while (selected < actualTarget) {
                // Draws again until it hits an index not taken yet. Each decoy is distinct and
                // never the target.
                do {
                    index = rnd.nextInt(outputsOfSum.size());
                } while (usedIndexes.contains(index));
                usedIndexes.add(index);
                result.add(new OutputAndIndex(outputsOfSum.get(index), index));
                selected++;
            }
            // Orders by global index in ascending order. Equal indexes cannot occur, because
            // usedIndexes forbids repeats.
            Collections.sort(result, new Comparator<OutputAndIndex>() {
                @Override
                public int compare(OutputAndIndex o1, OutputAndIndex o2) {
                    if(o1.getGlobalIndex() == o2.getGlobalIndex()) {
                        return 0;
                    } else if(o1.getGlobalIndex() < o2.getGlobalIndex()) {
                        return -1;
                    }
                    return 1;
                }
            });
            return result;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean isSpent(KeyImage keyImage) throws InterruptedException {
        try {
            stateLock.lock();
            awaitForActiveState();
            return keyImageContainer.contains(keyImage);
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void registerEventListener(NetworkNodeEventListener listener) {
        eventListeners.add(listener);
    }

    private void startListen() {
        // The boss and worker pools feed Netty's NIO socket factory. The separate
        // ThreadPoolCallExecutor runs the RPC method bodies, so handlers blocking on stateLock do
        // not stall socket I/O.
        ExecutorService bossExecutor = Executors.newCachedThreadPool();
        ExecutorService workerExecutor = Executors.newCachedThreadPool();
        ThreadPoolCallExecutor executor = new ThreadPoolCallExecutor(SRV_CORE_POOL_SIZE, SRV_MAXIMUM_POOL_SIZE);
        NioServerSocketChannelFactory channelFactory = new NioServerSocketChannelFactory(bossExecutor, workerExecutor);
        this.serverBootstrap = new DuplexTcpServerBootstrap(nodePeerInfo, channelFactory, executor);

        RpcConnectionEventNotifier rpcEventNotifier = new RpcConnectionEventNotifier();

        // Keeps the neighbor set in step with server-side connections. An inbound peer becomes an
        // outbound neighbor too, so later broadcasts reach it. A lost connection removes and
        // disconnects the matching neighbor.
        RpcConnectionEventListener connectionEventListener = new RpcConnectionEventListener() {

            @Override
            public void connectionLost(RpcClientChannel clientChannel) {
                LOG.info("Connection lost with peer: " + clientChannel.getPeerInfo());
                synchronized (neighbors) {
                    // Matches by target address through sameTarget, not by object equality,
                    // because the channel only provides a PeerInfo.
                    NetworkNodeConnection clientNeighbor = findTargetNeighbor(clientChannel.getPeerInfo());
                    if(clientNeighbor != null) {
                        LOG.info("Removing neighbor: " + clientNeighbor);
                        neighbors.remove(clientNeighbor);
                        clientNeighbor.disconnect();
                    }
                }
            }

            @Override
            public void connectionOpened(RpcClientChannel clientChannel) {
                PeerInfo newNeighborPeerInfo = clientChannel.getPeerInfo();
                LOG.info("Connection opened with peer: " + newNeighborPeerInfo);
                // Builds a fresh outgoing connection object for the peer. The contains check
                // leaves an existing entry in place, along with any connection it already holds.
                NetworkNodeConnection newNeighbor = new NetworkNodeConnection(shutdownHandler, nodePeerInfo, clientChannel.getPeerInfo());
                synchronized (neighbors) {
                    if(!neighbors.contains(newNeighbor)) {
                        neighbors.add(newNeighbor);
                        LOG.info("Peer added as neighbor: " + newNeighborPeerInfo);
                    }
                }
            }

            @Override
            public void connectionReestablished(RpcClientChannel clientChannel) {
                LOG.info("Connection reestablished with peer: " + clientChannel.getPeerInfo());
                NetworkNodeConnection newNeighbor = new NetworkNodeConnection(shutdownHandler, nodePeerInfo, clientChannel.getPeerInfo());
                synchronized (neighbors) {
                    if(!neighbors.contains(newNeighbor)) {
                        neighbors.add(newNeighbor);
                        LOG.info("Peer added as neighbor: " + clientChannel.getPeerInfo());
                    }
                }
            }

            @Override
            public void connectionChanged(RpcClientChannel clientChannel) {
                LOG.info("Connection changed with peer: " + clientChannel.getPeerInfo());
            }
        };

        rpcEventNotifier.addEventListener(connectionEventListener);
        // Registering the bootstrap with the shared shutdown handler lets it be released together
        // with the neighbor connections created with the same handler.
        shutdownHandler.addResource(serverBootstrap);
        // The reflective service sends each Rpc.Node call to the matching method of this object:
        // syncBlockchainState, getBlock, newBlock, getPoolingTransactions and newTransaction with
        // controller and callback.
        Service rpcService = Rpc.Node.newReflectiveService(this);
        serverBootstrap.getRpcServiceRegistry().registerService(rpcService);
        serverBootstrap.registerConnectionEventListener(rpcEventNotifier);
        serverBootstrap.bind();
        LOG.info("Network node is listening on: " + nodePeerInfo);
    }

    /**
     * Linear scan that returns the first neighbor aimed at peerInfo, or null when none is. Callers
     * hold the neighbors monitor.
     */
    private NetworkNodeConnection findTargetNeighbor(PeerInfo peerInfo) {
        for (NetworkNodeConnection connection : neighbors) {
            if(connection.sameTarget(peerInfo)) {
                return connection;
            }
        }
        return null;
    }

    @Override
    public void syncBlockchainState() {
        try {
            stateLock.lock();

            LOG.info("Synchronizing blockchain...");

            // Seeds an empty store with the genesis entry. The top() calls below rely on the store
            // never being empty after this.
            if (blockchainStorage.isEmpty()) {
                try {
                    blockchainStorage.push(BlockchainEntry.getGenesis());
                } catch (InvalidBlockchainEntryException e) {
                    throw new IllegalStateException("Cannot happen. Invalid genesis block.", e);
                }
            }

            doWithNeighbors(new NeighborRpcAction() {
                @Override
                public void doWithNeighbor(NetworkNodeConnection neighbor) throws ServiceException {
                    BlockchainEntry myCurrentTop;
                    try {
                        myCurrentTop = blockchainStorage.top();
                    } catch (EmptyBlockchainStorageException e) {
                        throw new IllegalStateException("Cannot happen.", e);
                    }
                    // Reports this node's top as height plus block id. The neighbor answers with
                    // the ids of blocks it has from that point on.
                    Messages.BlockchainState myBlockchainState = Messages
                            .BlockchainState
                            .newBuilder()
                            .setHeight(myCurrentTop.getHeight().getValue())
                            .setBlockId(ByteString.copyFrom(myCurrentTop.getBlock().computeIdentifier())).build();
                    Messages.BlockchainDelta delta = neighbor.getBlockchainDelta(myBlockchainState);
                    List<ByteString> blockIdList = delta.getBlockIdList();
                    try {
                        for (ByteString blockId : blockIdList) {
                            // Re-reads the top on every block, because each addToBlockchainStorage
                            // call moves it and the next block has to be built on the new top.
                            myCurrentTop = blockchainStorage.top();
                            Messages.Block block = neighbor.getBlock(blockId);
                            Block receivedBlock = ConversionUtils.getBlockFrom(block);
                            List<Transaction> blockTransactions = ConversionUtils.getTransactionsFrom(block);

                            // Delta blocks are appended straight onto the main chain, without the
                            // fork checks of newBlockInternal. Local listeners are told about each
                            // block once it is stored.
                            addToBlockchainStorage(receivedBlock, blockTransactions, myCurrentTop);
                            for (NetworkNodeEventListener listener : eventListeners) {
                                listener.onNewBlock(receivedBlock, blockTransactions);
                            }
                        }
                    } catch (InvalidBlockchainEntryException e) {
                        LOG.error("Invalid blockchain entry occurred.", e);
                    } catch (IOException e) {
                        LOG.error("I/O error occurred.", e);
                    } catch (EmptyBlockchainStorageException e) {
                        LOG.error("Cannot happen.", e);
                    }
                }
            });
            LOG.info("Blockchain synchronization completed.");
            state = NetworkNodeState.ACTIVE;
            active.signalAll();
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void syncBlockchainState(RpcController controller, Messages.BlockchainState request,
                                    RpcCallback<Messages.BlockchainDelta> done) {
        try {
            stateLock.lock();
            if (!stateIsActive(controller, done)) return;

            long reqHeight = request.getHeight();
            byte[] reqBlockId = request.getBlockId().toByteArray();

            try {
                BlockchainEntry byBlockId = blockchainStorage.findByBlockId(reqBlockId);
                // The block id is known, but at a different height than the peer claims. The
                // request fails rather than sending a delta based on a mismatched point.
                if (byBlockId.getHeight().getValue() != reqHeight) {
                    LOG.error("Inconsistency occurred. Found block by id: " + Utils.bytesToHex(reqBlockId) +
                            ", but actual height is: " + byBlockId.getHeight() + ", while requested is: " + reqHeight);
                    controller.setFailed("Blockchain inconsistency occurred.");
                    done.run(null);
                    return;
                }

                List<BlockchainEntry> blockchainEntries = blockchainStorage.fromHeight(reqHeight);
                Messages.BlockchainDelta.Builder builder = Messages.BlockchainDelta.newBuilder();
                for (BlockchainEntry entry : blockchainEntries) {
                    builder.addBlockId(ByteString.copyFrom(entry.getBlock().computeIdentifier()));
                }
                done.run(builder.build());
            } catch (EmptyBlockchainStorageException e) {
                controller.setFailed("Cannot respond as internal error occurred.");
                done.run(null);
            } catch (NothingFoundException e) {
                LOG.warn("Didn't find requested block, node state might be out of sync. " +
                                "Requested block: " + Utils.bytesToHex(reqBlockId));
                // no blocks found, reply with an empty delta
                done.run(Messages.BlockchainDelta.getDefaultInstance());
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void getBlock(RpcController controller, Messages.BlockRequest request,
                         RpcCallback<Messages.Block> done) {
        try {
            stateLock.lock();

            if (!stateIsActive(controller, done)) return;

            try {
                BlockchainEntry entry = blockchainStorage.findByBlockId(request.getBlockId().toByteArray());
                Messages.Block.Builder blockBuilder = Messages.Block.newBuilder()
                        .setBlock(ByteString.copyFrom(entry.getBlock().toByteArray()));
                Messages.TransactionList.Builder txListBuilder = Messages.TransactionList.newBuilder();
                for (Transaction tx : entry.getTransactionList()) {
                    blockBuilder.setTransactions(txListBuilder.addTransaction(Messages.Transaction.newBuilder()
                            .setTransaction(ByteString.copyFrom(tx.toByteArray())).build()));
                }
                // The last setTransactions carries the complete list, whatever the calls inside
                // the loop set before it.
                blockBuilder.setTransactions(txListBuilder.build());
                done.run(blockBuilder.build());
            } catch (NothingFoundException e) {
                controller.setFailed("Requested block not found.");
                done.run(null);
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void newBlock(RpcController controller, Messages.Block request, RpcCallback<Messages.Void> done) {

        Block block;
        List<Transaction> transactions;
        try {
            block = ConversionUtils.getBlockFrom(request);
            transactions = ConversionUtils.getTransactionsFrom(request);
        } catch (IOException e) {
            LOG.error("I/O error occurred.");
            controller.setFailed("I/O error.");
            done.run(null);
            return;
        }

        try {
            stateLock.lock();

            if (!stateIsActive(controller, done)) return;

            byte[] blockId = block.computeIdentifier();
            String blockIdString = Utils.bytesToHex(blockId);

            LOG.info("Block received from network. Block id: " + blockIdString);

            // check blockchain
            if (blockchainStorage.hasBlock(blockId)) {
                LOG.info("Already has block in blockchain: " + blockIdString);
                return;
            }

            // check alternative blocks storage
            if (alternativeBlocksStorage.contains(blockId)) {
                LOG.info("Already has block as alternative: " + blockIdString);
                return;
            }

            try {
                newBlockInternal(block, transactions, true);
            } catch (InvalidBlockchainEntryException | EmptyBlockchainStorageException | BrokenRuleException
                    | IllegalArgumentException e) {
                LOG.error("", e);
                controller.setFailed("Invalid block.");
                done.run(null);
                return;
            }
        } finally {
            // a rejected block has had its answer
            if (((ServerRpcController) controller).getFailed() == null) {
                done.run(Messages.Void.newBuilder().build());
            }
            stateLock.unlock();
        }

        // broadcast new block to neighbors, but... this block should have been accepted first by this node
        propagateBlock(block, transactions, ((ServerRpcController)controller).getRpcClient().getPeerInfo());
    }

    @Override
    public void getPoolingTransactions(RpcController controller, Messages.Void request,
                                       RpcCallback<Messages.TransactionList> done) {
        try {
            stateLock.lock();
            if (stateIsActive(controller, done)) {
                Messages.TransactionList.Builder builder = Messages.TransactionList.newBuilder();
                // Returns the pool contents as serialized transactions. Unlike the local
                // getPoolingTransactions, it passes false to txPool.all.
                for (Transaction tx : txPool.all(false)) {
                    builder.addTransaction(Messages.Transaction.newBuilder().setTransaction(ByteString.copyFrom(tx.toByteArray())).build());
                }
                done.run(builder.build());
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void newTransaction(RpcController controller, Messages.Transaction txRequest,
                               RpcCallback<Messages.Void> done) {
        LOG.info("New transaction message received.");
        try {
            stateLock.lock();
            if (!stateIsActive(controller, done)) return;

            Transaction transaction = ConversionUtils.convert(txRequest);
            newTransactionInternal(transaction);

            done.run(Messages.Void.newBuilder().build());
        } catch (IOException e) {
            LOG.warn("Cannot read transaction.", e);
            controller.setFailed("I/O error.");
            done.run(null);
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void newTransaction(final Transaction transaction) throws InterruptedException, InvalidTransactionException {
        try {
            stateLock.lock();

            awaitForActiveState();

            if (newTransactionInternal(transaction)) {
                LOG.info("New transaction " + Utils.bytesToHex(transaction.getId()) + " accepted locally.");

                doWithNeighbors(new NeighborRpcAction() {
                    @Override
                    public void doWithNeighbor(NetworkNodeConnection neighbor) throws ServiceException {
                        neighbor.sendTransaction(transaction);
                    }
                });
            }
        } finally {
            stateLock.unlock();
        }
    }

    // returns true if transaction was passed validation
    private boolean newTransactionInternal(Transaction transaction) throws InvalidTransactionException {
        // Skips transactions already in a stored block. The && means txPool.put runs only after
        // validateTx passed, and the result is true only if both succeed.
        if (!blockchainStorage.hasTransaction(transaction.getId())) {
            return validateTx(transaction) && txPool.put(transaction);
        } else {
            LOG.info("Transaction " + Utils.bytesToHex(transaction.getId()) + " already in blockchain.");
            return false;
        }
    }

    // basic validation
    private boolean validateTx(Transaction transaction) {
        String txId = Utils.bytesToHex(transaction.getId());
        if (transaction.getSignatures() != null) {
            try {
                // Hands this node to the helper. If the helper calls back into locked methods such
                // as findOutput or isSpent, the reentrant stateLock lets the same thread take it
                // again.
                TransactionValidationUtils.verifyTransactionSignatures(transaction, this, SIGNATURE, KEY_FACTORY);
            } catch (InvalidTransactionException e) {
                LOG.warn("Transaction " + txId + " signatures verification failed.", e);
                return false;
            }
        }

        long inputSum = BlockchainUtils.computeTxInputsAmount(transaction);
        long outputSum = BlockchainUtils.computeTxOutputsAmount(transaction);
        if (outputSum > inputSum) {
            LOG.warn("Transaction " + txId + " is invalid: outputs sum is greater then inputs sum.");
            return false;
        }

        // double spending validation
        Input[] inputs = transaction.getPrefix().getInputs();
        for (Input input : inputs) {
            // Only to-key inputs carry key images. Other input kinds skip the double-spend check.
            if (input instanceof ToKeyInput) {
                // Checks only key images of stored main-chain blocks. Two pooled transactions that
                // spend the same image are not compared here.
                if (keyImageContainer.contains(((ToKeyInput) input).getKeyImage())) {
                    LOG.warn("Double spent detected for transaction: " + txId + ". Invalid transaction.");
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void newBlock(long difficulty, long height, Block block, List<Transaction> transactions)
            throws InterruptedException {

        try {
            LOG.info("New block locally received with difficulty: " + difficulty + " on height: " + height +
                    ". Block id: " + Utils.bytesToHex(block.computeIdentifier()));
            stateLock.lock();
            awaitForActiveState();

            try {
                // false skips the event listeners, because the local caller produced this block
                // and already knows it.
                newBlockInternal(block, transactions, false);
            } catch (InvalidBlockchainEntryException e) {
                LOG.error("", e);
                return;
            } catch (EmptyBlockchainStorageException e) {
                LOG.error("", e);
                return;
            } catch (BrokenRuleException e) {
                LOG.error("", e);
                return;
            }
        } finally {
            stateLock.unlock();
        }

        // broadcast to others
        propagateBlock(block, transactions, null);
    }

    @Override
    public Output findOutput(long amount, long globalIndex) throws NothingFoundException {
        try {
            stateLock.lock();
            try {
                awaitForActiveState();
            } catch (InterruptedException e) {
                throw new NothingFoundException("Interrupted.", e);
            }
            return blockchainStorage.findOutput(amount, globalIndex);
        } finally {
            stateLock.unlock();
        }
    }

    private void propagateBlock(final Block block, final List<Transaction> transactions, final PeerInfo source) {
        doWithNeighbors(new NeighborRpcAction() {
            @Override
            public void doWithNeighbor(NetworkNodeConnection neighbor) throws ServiceException {
                // source peerInfo is null in case of local newBlock call
                if (neighbor.sameTarget(source)) return;

                LOG.info(String.format("Sending block %s to peer: %s",
                        Utils.bytesToHex(block.computeIdentifier()), neighbor));

                Messages.Block.Builder builder = Messages.Block.newBuilder();
                builder.setBlock(ByteString.copyFrom(block.toByteArray()));
                builder.setTransactions(ConversionUtils.convert(transactions));

                neighbor.newBlock(builder.build());
            }
        });
    }

    /**
     * Places a block in one of four ways, based on its previous-block id. It may extend the main
     * top, fork off an older main-chain block, extend a stored alternative chain or be an orphan.
     * Orphans are only logged and dropped, with no error. The caller must hold stateLock and pass
     * a non-empty list whose first element is the block's base transaction.
     */
    private void newBlockInternal(Block newBlock, List<Transaction> transactionList, boolean notifyLocalListeners)
            throws InvalidBlockchainEntryException, EmptyBlockchainStorageException, BrokenRuleException {

        if (!newBlock.getBaseTransaction().equals(transactionList.get(0))) {
            throw new IllegalArgumentException("Base transaction must be first element of transactions list.");
        }

        byte[] newBlockPrevId = newBlock.getHeader().getPrevId();

        BlockchainEntry blockchainTop = blockchainStorage.top();
        byte[] topId = blockchainTop.getBlock().computeIdentifier();
        if (Arrays.equals(topId, newBlockPrevId)) {
            // new block is extension for this blockchain
            LOG.info("New block matches main blockchain top.");
            addToBlockchainStorage(newBlock, transactionList, blockchainTop);
            if (notifyLocalListeners) {
                for (NetworkNodeEventListener eventListener : eventListeners) {
                    eventListener.onNewBlock(newBlock, transactionList);
                }
            }
        } else if (blockchainStorage.hasBlock(newBlockPrevId)) {
            // it is alt block from common block
            BlockchainEntry commonEntry;
            try {
                commonEntry = blockchainStorage.findByBlockId(newBlockPrevId);
                LOG.info("New block is alternative from height: " + commonEntry.getHeight());
            } catch (NothingFoundException e) {
                throw new IllegalStateException("Cannot happen.", e);
            }
            // put to alt storage
            long difficulty = BlockchainUtils.nextDifficulty(blockchainStorage, commonEntry, Collections.<BlockchainEntry>emptyList());
            addToAltStorage(newBlock, transactionList, difficulty, commonEntry);
        } else if (alternativeBlocksStorage.isAttachable(newBlock)) {
            // Loads the alternative chain from its fork point up to the new block's parent. The
            // first element's previous id leads back to the main-chain block where the fork
            // starts.
            List<BlockchainEntry> altChain = alternativeBlocksStorage.getUpToId(newBlockPrevId);
            BlockchainEntry altChainTopEntry = altChain.get(altChain.size() - 1);
            BlockchainEntry commonEntry;
            try {
                commonEntry = blockchainStorage.findByBlockId(altChain.get(0).getBlock().getHeader().getPrevId());
                LOG.info("New block is from alternative chain.");
            } catch (NothingFoundException e) {
                LOG.error("Cannot find common block in blockchain storage as a root of alternative chain.");
                throw new IllegalStateException(e);
            }
            long difficulty = BlockchainUtils.nextDifficulty(blockchainStorage, commonEntry, altChain);
            BlockchainEntry newAltEntry = addToAltStorage(newBlock, transactionList, difficulty, altChainTopEntry);
            // Switches only when the alternative chain is strictly heavier. On a tie the main
            // chain stays, so an equal competitor does not cause a reorganization.
            if (blockchainTop.getCumulativeDiff().getValue() < newAltEntry.getCumulativeDiff().getValue()) {
                LOG.info("Switching to alternative chain due to cumulative difficulty rule.");
                Set<Transaction> detachedTransactions = alternativeBlocksStorage.doSwitch(blockchainStorage, commonEntry, newAltEntry);
                // Transactions detached from the old main chain go back to the pool. Their key
                // images are dropped so they count as unspent again.
                txPool.putAll(detachedTransactions);
                keyImageContainer.removeAllKeyImages(detachedTransactions);
            }
        } else {
            LOG.warn("Orphan block received. Id: " + Utils.bytesToHex(newBlock.computeIdentifier()));
        }
    }

    @Override
    public List<Transaction> getPoolingTransactions() throws InterruptedException {
        try {
            stateLock.lock();
            awaitForActiveState();
            // Passes true to txPool.all, unlike the RPC handler, which passes false.
            return txPool.all(true);
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public BlockchainEntry getTop() throws InterruptedException {
        try {
            stateLock.lock();
            awaitForActiveState();
            return blockchainStorage.top();
        } catch (EmptyBlockchainStorageException e) {
            LOG.error("", e);
            throw new IllegalStateException("Cannot happen.", e);
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public long nextDifficulty() throws InterruptedException {
        try {
            stateLock.lock();
            awaitForActiveState();
            // Difficulty for the next block on the main chain, computed from the stored history.
            return BlockchainUtils.nextDifficulty(blockchainStorage);
        } catch (EmptyBlockchainStorageException e) {
            throw new IllegalStateException("Cannot happen.", e);
        } catch (BrokenRuleException e) {
            LOG.error(e);
            throw new IllegalStateException(e);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Must be called with stateLock held. await releases the lock while waiting. The loop
     * re-checks state after each wakeup, because waking does not guarantee the state has changed.
     */
    private void awaitForActiveState() throws InterruptedException {
        while (state != NetworkNodeState.ACTIVE) {
            active.await();
        }
    }

    /**
     * Appends a block on top of currentTop. The new entry gets currentTop's height plus one, its
     * cumulative difficulty plus nextDifficulty, and its coin total plus the newly emitted coins.
     * For a top at height 5 with cumulative 1000 and next difficulty 200, the entry has height 6
     * and cumulative 1200.
     */
    private void addToBlockchainStorage(Block block, List<Transaction> blockTransactions, BlockchainEntry currentTop)
            throws InvalidBlockchainEntryException, EmptyBlockchainStorageException {
        Varint currentHeight = currentTop.getHeight();
        Varint cumulativeDiff;
        try {
            // nextDifficulty is read before push, so it is the difficulty for this new block, not
            // for the one after it.
            cumulativeDiff = currentTop.getCumulativeDiff()
                    .add(BlockchainUtils.nextDifficulty(blockchainStorage));
        } catch (BrokenRuleException e) {
            throw new IllegalStateException("BDC currency rule is broken!", e);
        }
        Varint alreadyGenCoins = currentTop.getAlreadyGeneratedCoins()
                .add(BlockchainUtils.computeNewEmittedCoins(blockTransactions));
        blockchainStorage.push(new BlockchainEntry(block, blockTransactions, currentHeight.increment(),
                cumulativeDiff, alreadyGenCoins));
        // After the push, the block's key images are marked spent and its transactions leave the
        // pool. Later validateTx calls reject any reuse of those images.
        keyImageContainer.addAllKeyImages(blockTransactions);
        for (Transaction tx : blockTransactions) {
            txPool.remove(tx.getId());
        }
    }

    /**
     * Builds an alternative-chain entry on currentTop, using a caller-supplied difficulty because
     * nextDifficulty(storage) only covers the main chain. It stores the entry and returns it, so
     * the caller can compare cumulative difficulty.
     */
    private BlockchainEntry addToAltStorage(Block block, List<Transaction> blockTransactions,
                                            long blockDifficulty, BlockchainEntry currentTop) {
        Varint cumulativeDiff = currentTop.getCumulativeDiff().add(blockDifficulty);
        Varint currentHeight = currentTop.getHeight();
        Varint alreadyGenCoins = currentTop.getAlreadyGeneratedCoins()
                .add(BlockchainUtils.computeNewEmittedCoins(blockTransactions));
        BlockchainEntry entry = new BlockchainEntry(block, blockTransactions, currentHeight.increment(),
                cumulativeDiff, alreadyGenCoins);
        alternativeBlocksStorage.put(entry);
        return entry;
    }

    /**
     * Rejects a request, by failing the controller and running done with null, when the node is
     * not ACTIVE. Callers return at once when it gives false, so done is not run twice.
     */
    private boolean stateIsActive(RpcController controller, RpcCallback<?> done) {
        if (state != NetworkNodeState.ACTIVE) {
            LOG.info("Node is not active. Rejecting request.");
            controller.setFailed("Node is not active.");
            done.run(null);
            return false;
        }
        return true;
    }

    /**
     * Runs the action on every neighbor while holding the neighbors monitor, connecting first
     * where needed. A failed connect closes that connection but leaves it in the set, so the next
     * call tries again. RPC errors are only logged. Neither ends the loop.
     */
    private void doWithNeighbors(NeighborRpcAction action) {
        synchronized (neighbors) {
            for (NetworkNodeConnection neighbor : neighbors) {
                try {
                    if (!neighbor.isConnected()) {
                        neighbor.connect();
                    }
                    action.doWithNeighbor(neighbor);
                } catch (IOException e) {
                    LOG.warn("I/O error while RPC to peer: " + neighbor + ". Peer connection will be reset.");
                    neighbor.close();
                } catch (ServiceException e) {
                    LOG.warn("Neighbor peer " + neighbor + " thrown RPC exception.", e);
                }
            }
        }
    }

    /**
     * One operation per neighbor. Only ServiceException may escape it, and doWithNeighbors logs
     * that per neighbor.
     */
    private interface NeighborRpcAction {
        void doWithNeighbor(NetworkNodeConnection neighbor) throws ServiceException;
    }
}
