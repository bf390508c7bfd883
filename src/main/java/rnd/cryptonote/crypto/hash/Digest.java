/*
 * Hash contract the final step uses: reset, feed bytes, then digest.
 */
package rnd.cryptonote.crypto.hash;

public interface Digest {
    void update(byte[] input);
    byte[] digest();
    void reset();
}
