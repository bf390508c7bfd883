/*
 * Reads a node's properties file into a NodeConfig, including a peer list parsed from
 * comma-separated host:port entries. It also prints the expected log file path under the working
 * directory.
 */
package rnd.bytecoin.networking.apps.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import rnd.bytecoin.networking.apps.wallet.NodeConfig;
import rnd.cryptonote.core.data.common.Varint;

public class AppUtils {

    private AppUtils() {

    }

    /**
     * A missing file raises IllegalStateException. The listen port and wallet prefix have no
     * defaults, so if either is absent its number parse throws NumberFormatException. The fee
     * defaults to 1000000 and the peer list to empty.
     */
    public static NodeConfig resolveNodeConfig(String configLocation) {
        Properties props = new Properties();
        FileInputStream inStream;
        try {
            inStream = new FileInputStream(configLocation);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Cannot find properties file: " + configLocation);
        }
        try {
            props.load(inStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
            }
        }
        String listenHost = props.getProperty("node.listenHost");
        int listenPort = Integer.valueOf(props.getProperty("node.listenPort"));
        File baseDir = new File(props.getProperty("node.dataDir"));

        List<PeerEntry> peerEntryList = parsePeerListString(props.getProperty("node.peerList", ""));

        String walletAddress = props.getProperty("node.walletAddress");
        String walletAddressPrefix = props.getProperty("node.walletAddress.prefix");
        long transactionFee = Long.parseLong(props.getProperty("transaction.fee", "1000000"));
        return new NodeConfig(baseDir, peerEntryList,
                listenHost, listenPort,
                walletAddress, Varint.valueOf(Long.valueOf(walletAddressPrefix)).toByteArray(),
                transactionFee);
    }

    public static void printLogFilePath() {
        System.out.println("Log file location is: " + System.getProperty("user.dir") + File.separator + "node.log");
    }

    /**
     * Blank entries are skipped, so an empty string gives an empty list, and "a:1,b:2" gives two
     * entries. A non-blank entry without a colon throws ArrayIndexOutOfBoundsException, and a
     * non-numeric port throws NumberFormatException.
     */
    public static List<PeerEntry> parsePeerListString(String peerListString) {
        List<PeerEntry> list = new LinkedList<PeerEntry>();
        String[] split = peerListString.split(",");
        for (String s : split) {
            if (!s.trim().isEmpty()) {
                String[] address = s.split(":");
                list.add(new PeerEntry(address[0], Integer.valueOf(address[1])));
            }
        }
        return list;
    }
}
