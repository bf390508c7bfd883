package rnd.bytecoin.networking;

import java.io.IOException;

import com.google.protobuf.ByteString;
import com.google.protobuf.ServiceException;
import com.googlecode.protobuf.pro.duplex.CleanShutdownHandler;
import com.googlecode.protobuf.pro.duplex.PeerInfo;

import rnd.bytecoin.networking.proto.messages.Messages;
import rnd.cryptonote.core.data.tx.Transaction;

public class NetworkNodeConnection {

    public NetworkNodeConnection(CleanShutdownHandler shutdownHandler, PeerInfo self, PeerInfo target) {
        throw new UnsupportedOperationException();
    }

    public void connect() throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean isConnected() {
        throw new UnsupportedOperationException();
    }

    public void close() {
        throw new UnsupportedOperationException();
    }

    public void disconnect() {
        throw new UnsupportedOperationException();
    }

    public boolean sameTarget(PeerInfo peerInfo) {
        throw new UnsupportedOperationException();
    }

    public Messages.BlockchainDelta getBlockchainDelta(Messages.BlockchainState state) throws ServiceException {
        throw new UnsupportedOperationException();
    }

    public Messages.Block getBlock(ByteString blockId) throws ServiceException {
        throw new UnsupportedOperationException();
    }

    public void newBlock(Messages.Block block) throws ServiceException {
        throw new UnsupportedOperationException();
    }

    public void sendTransaction(Transaction transaction) throws ServiceException {
        throw new UnsupportedOperationException();
    }
}
