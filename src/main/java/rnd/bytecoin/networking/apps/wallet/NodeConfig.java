/*
 * Holds a node's settings, all fixed once in the constructor: the listen host and port, the peers
 * to contact, the data directory, the wallet address, the address prefix bytes and the transaction
 * fee. The blockchain and spent-key directory names are constants rather than constructor
 * arguments, so every instance reports the same two names.
 */
package rnd.bytecoin.networking.apps.wallet;

import java.io.File;
import java.util.List;

import rnd.bytecoin.networking.apps.util.PeerEntry;

public class NodeConfig {
    private final String listenHost;
    private final int listenPort;
    private final List<PeerEntry> peers;
    private final File dataBaseDir;
    private static final String BLOCKCHAIN_DIR_NAME = "blockchain";
    private final String walletAddress;
    private static final String KEY_IMAGE_CONTAINER_DIR_NAME = "spent_keys";
    private final byte[] addressPrefix;
    private final long transactionFee;

    public NodeConfig(File dataBaseDir, List<PeerEntry> peers, String listenHost, int listenPort, String walletAddress, byte[] addressPrefix, long transactionFee) {
        this.dataBaseDir = dataBaseDir;
        // The peer list and prefix array are stored as given, not copied, so later changes by the
        // caller show through the getters.
        this.peers = peers;
        this.listenHost = listenHost;
        this.listenPort = listenPort;
        this.walletAddress = walletAddress;
        this.addressPrefix = addressPrefix;
        this.transactionFee = transactionFee;
    }

    public String getListenHost() {
        return listenHost;
    }

    public int getListenPort() {
        return listenPort;
    }

    public List<PeerEntry> getPeers() {
        return peers;
    }

    public File getDataBaseDir() {
        return dataBaseDir;
    }

    public String getBlockchainDirName() {
        return BLOCKCHAIN_DIR_NAME;
    }

    public String getWalletAddress() {
        return walletAddress;
    }

    public String getKeyImageContainerDirName() {
        return KEY_IMAGE_CONTAINER_DIR_NAME;
    }

    public byte[] getAddressPrefix() {
        return addressPrefix;
    }

    public long getTransactionFee() {
        return transactionFee;
    }
}
