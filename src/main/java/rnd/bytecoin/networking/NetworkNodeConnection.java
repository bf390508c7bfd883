/*
 * Keeps a duplex protobuf-rpc client link to one peer and makes blocking calls to its node
 * service. connect() builds a Netty client bootstrap the first time, registers it with the
 * shutdown handler, peers with the target and wraps the channel in a blocking stub. The four RPC
 * methods reuse that stub and get a fresh controller from the channel on each call. close() drops
 * only the channel, while disconnect() also unregisters and releases the bootstrap. Equality and
 * hashing depend only on the target's host name and port.
 */
package rnd.bytecoin.networking;

import java.io.IOException;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

import com.google.protobuf.ByteString;
import com.google.protobuf.ServiceException;
import com.googlecode.protobuf.pro.duplex.CleanShutdownHandler;
import com.googlecode.protobuf.pro.duplex.PeerInfo;
import com.googlecode.protobuf.pro.duplex.RpcClient;
import com.googlecode.protobuf.pro.duplex.client.DuplexTcpClientBootstrap;

import rnd.bytecoin.networking.proto.ConversionUtils;
import rnd.bytecoin.networking.proto.messages.Messages;
import rnd.bytecoin.networking.proto.rpc.Rpc;
import rnd.cryptonote.core.data.tx.Transaction;

/**
 * The link to one neighbour node: blocking RPC calls to its {@code Rpc.Node} service.
 */
public class NetworkNodeConnection {

    private final CleanShutdownHandler shutdownHandler;
    private final PeerInfo self;
    private final PeerInfo target;
    /**
     * Built on the first connect() and kept across close(); only disconnect() clears it, so the
     * next connect() builds a new one.
     */
    private DuplexTcpClientBootstrap bootstrap;
    private RpcClient channel;
    private Rpc.Node.BlockingInterface node;

    public NetworkNodeConnection(CleanShutdownHandler shutdownHandler, PeerInfo self, PeerInfo target) {
        this.shutdownHandler = shutdownHandler;
        this.self = self;
        this.target = target;
    }

    /**
     * Each call peers with the target again and replaces both channel and stub; the bootstrap is
     * reused whenever one exists.
     */
    public synchronized void connect() throws IOException {
        if (bootstrap == null) {
            bootstrap = new DuplexTcpClientBootstrap(self,
                    new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
            // Registering lets the shutdown handler release the bootstrap at shutdown;
            // disconnect() removes it again before releasing it directly.
            shutdownHandler.addResource(bootstrap);
        }
        channel = bootstrap.peerWith(target);
        node = Rpc.Node.newBlockingStub(channel);
    }

    public synchronized boolean isConnected() {
        // False before the first connect() and after close(), because the channel field is then
        // null.
        return channel != null && channel.getChannel().isConnected();
    }

    /**
     * Drops the channel; the next call reconnects.
     */
    public synchronized void close() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    /**
     * Drops the channel and releases the bootstrap.
     */
    public synchronized void disconnect() {
        close();
        if (bootstrap != null) {
            shutdownHandler.removeResource(bootstrap);
            bootstrap.releaseExternalResources();
            bootstrap = null;
        }
    }

    public boolean sameTarget(PeerInfo peerInfo) {
        // Compares the host name strings and the port rather than the PeerInfo objects; a null
        // argument gives false.
        return peerInfo != null && target.getHostName().equals(peerInfo.getHostName()) && target.getPort() == peerInfo.getPort();
    }

    public Messages.BlockchainDelta getBlockchainDelta(Messages.BlockchainState state) throws ServiceException {
        // The RPC methods are not synchronized and read channel and stub directly, so they fail
        // with NullPointerException if connect() has not run or close() has cleared the channel.
        return node.syncBlockchainState(channel.newRpcController(), state);
    }

    public Messages.Block getBlock(ByteString blockId) throws ServiceException {
        return node.getBlock(channel.newRpcController(), Messages.BlockRequest.newBuilder().setBlockId(blockId).build());
    }

    public void newBlock(Messages.Block block) throws ServiceException {
        node.newBlock(channel.newRpcController(), block);
    }

    public void sendTransaction(Transaction transaction) throws ServiceException {
        // The core transaction is converted to its protobuf message before it is sent.
        node.newTransaction(channel.newRpcController(), ConversionUtils.convert(transaction));
    }

    @Override
    public boolean equals(Object o) {
        // Two connections are equal when their targets match by host and port, whatever their self
        // PeerInfo or connection state.
        return o instanceof NetworkNodeConnection && ((NetworkNodeConnection) o).sameTarget(target);
    }

    @Override
    public int hashCode() {
        // Built from the same host name and port that equals compares, so equal connections get
        // equal hashes.
        return 31 * target.getHostName().hashCode() + target.getPort();
    }

    @Override
    public String toString() {
        return target.toString();
    }
}
