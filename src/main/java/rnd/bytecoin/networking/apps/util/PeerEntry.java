/*
 * Immutable host and port pair; the constructor accepts any string and int without checking them.
 */
package rnd.bytecoin.networking.apps.util;

public class PeerEntry {
    private final String host;
    private final int port;

    public PeerEntry(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
