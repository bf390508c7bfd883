/*
 * Wraps a byte array, built from hex text or raw bytes, so that instances compare and hash by
 * array contents rather than identity and can serve as map keys.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes;

import java.util.Arrays;

import rnd.cryptonote.crypto.Utils;

public class ByteArrayId {
    final byte[] id;

    public ByteArrayId(String id) {
        this.id = Utils.hexToBytes(id);
    }

    public ByteArrayId(byte[] id) {
        // The array is kept as given, not copied, so equals and hashCode read its current
        // contents.
        this.id = id;
    }

    public byte[] asBytes() {
        return id;
    }

    public String asString() {
        return Utils.bytesToHex(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ByteArrayId that = (ByteArrayId) o;

        return Arrays.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }
}
