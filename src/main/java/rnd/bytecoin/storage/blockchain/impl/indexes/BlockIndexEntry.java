/*
 * Immutable record of a long byte position and an int size, with getters only and no checks on
 * either value.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes;

public class BlockIndexEntry {
    private final long position;
    private final int size;

    public BlockIndexEntry(long position, int size) {
        this.position = position;
        this.size = size;
    }

    public long getPosition() {
        return position;
    }

    public int getSize() {
        return size;
    }
}
