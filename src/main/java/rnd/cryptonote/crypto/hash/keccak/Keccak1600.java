/*
 * Buffers all input and absorbs it once, on the first call to digest() or state(). Absorbing pads
 * the buffer, xors each 136-byte block into the 25 lanes and permutes them with keccakf. Input
 * given to update() after that point does not change the result until reset() clears the lanes,
 * the buffer and the flag. ofState loads a full 200-byte state as already absorbed, so callers can
 * apply keccakf and read state() directly. Lane i occupies bytes 8i to 8i+7, little-endian.
 */
package rnd.cryptonote.crypto.hash.keccak;

import java.io.ByteArrayOutputStream;

import rnd.cryptonote.crypto.Utils;

/**
 * Original Keccak (padding byte 0x01, rate 136 bytes) as CryptoNote uses it: Keccak-256 digests and the
 * whole 1600-bit state.
 */
public class Keccak1600 {

    /**
     * 25 lanes of 8 bytes each.
     */
    private static final int STATE_BYTES = 200;
    /**
     * A 136-byte rate leaves 512 bits of capacity, the Keccak-256 setting.
     */
    private static final int RATE = 136;
    private static final int ROUNDS = 24;

    private static final long[] ROUND_CONSTANTS = {
            0x0000000000000001L, 0x0000000000008082L, 0x800000000000808aL, 0x8000000080008000L,
            0x000000000000808bL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
            0x000000000000008aL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000aL,
            0x000000008000808bL, 0x800000000000008bL, 0x8000000000008089L, 0x8000000000008003L,
            0x8000000000008002L, 0x8000000000000080L, 0x000000000000800aL, 0x800000008000000aL,
            0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L
    };

    /**
     * Rho rotation amounts, listed in the order in which the pi step visits lanes in PI_LANES.
     */
    private static final int[] ROTATIONS = {1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14, 27, 41, 56, 8, 25, 43, 62, 18, 39, 61, 20, 44};
    private static final int[] PI_LANES = {10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4, 15, 23, 19, 13, 12, 2, 20, 14, 22, 9, 6, 1};

    private final long[] lanes = new long[25];
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    /**
     * Set by absorb() or ofState(); it stops state() from absorbing again.
     */
    private boolean absorbed;

    public static Keccak1600 ofState(byte[] state) {
        if (state.length != STATE_BYTES) {
            throw new IllegalArgumentException("Illegal keccak-1600 state length: " + state.length);
        }
        Keccak1600 keccak = new Keccak1600();
        for (int i = 0; i < 25; i++) {
            keccak.lanes[i] = Utils.decodeLELong(state, 8 * i);
        }
        // Marked as absorbed so that state() does not xor padding into the loaded state.
        keccak.absorbed = true;
        return keccak;
    }

    public void reset() {
        for (int i = 0; i < 25; i++) {
            lanes[i] = 0;
        }
        input.reset();
        absorbed = false;
    }

    public void update(byte[] bytes) {
        input.write(bytes, 0, bytes.length);
    }

    /**
     * @return Keccak-256 of the input.
     */
    public byte[] digest() {
        // The digest is the first 32 bytes of the state.
        byte[] digest = new byte[32];
        System.arraycopy(state(), 0, digest, 0, digest.length);
        return digest;
    }

    /**
     * @return the 200-byte state after absorbing the padded input.
     */
    public byte[] state() {
        if (!absorbed) {
            absorb();
        }
        byte[] state = new byte[STATE_BYTES];
        for (int i = 0; i < 25; i++) {
            Utils.encodeLELong(lanes[i], state, 8 * i);
        }
        return state;
    }

    private void absorb() {
        byte[] data = input.toByteArray();
        // Padding always adds at least one byte. Empty input gives one block, and 136 input bytes
        // give two blocks, the second holding only padding.
        int blocks = data.length / RATE + 1;
        byte[] padded = new byte[blocks * RATE];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = 0x01;
        // With 135 input bytes the two padding marks fall on the same last byte, which becomes
        // 0x81.
        padded[padded.length - 1] |= (byte) 0x80;
        for (int offset = 0; offset < padded.length; offset += RATE) {
            // Only the first 17 lanes (136 / 8) take input.
            for (int i = 0; i < RATE / 8; i++) {
                lanes[i] ^= Utils.decodeLELong(padded, offset + 8 * i);
            }
            keccakf();
        }
        absorbed = true;
    }

    /**
     * Keccak-f[1600] permutation of the state.
     */
    public void keccakf() {
        long[] c = new long[5];
        for (int round = 0; round < ROUNDS; round++) {
            // theta
            for (int x = 0; x < 5; x++) {
                // Computes the parity of each column over its five lanes.
                c[x] = lanes[x] ^ lanes[x + 5] ^ lanes[x + 10] ^ lanes[x + 15] ^ lanes[x + 20];
            }
            for (int x = 0; x < 5; x++) {
                // Each column is xored with its left neighbour's parity and its right neighbour's
                // parity rotated by one.
                long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
                for (int y = 0; y < 25; y += 5) {
                    lanes[y + x] ^= d;
                }
            }
            // rho and pi
            long current = lanes[1];
            // Walks the 24 lanes other than lane 0 along the pi cycle, starting from lane 1's
            // value. Each step moves the carried value, rotated by its rho amount, into the next
            // lane and picks up that lane's old value.
            for (int i = 0; i < 24; i++) {
                int lane = PI_LANES[i];
                long next = lanes[lane];
                lanes[lane] = Long.rotateLeft(current, ROTATIONS[i]);
                current = next;
            }
            // chi
            for (int y = 0; y < 25; y += 5) {
                for (int x = 0; x < 5; x++) {
                    // The row is copied first because each new lane reads two neighbours from the
                    // old row.
                    c[x] = lanes[y + x];
                }
                for (int x = 0; x < 5; x++) {
                    lanes[y + x] = c[x] ^ (~c[(x + 1) % 5] & c[(x + 2) % 5]);
                }
            }
            // iota
            lanes[0] ^= ROUND_CONSTANTS[round];
        }
    }
}
