/*
 * The static block builds the S-box and the doubling table from GF(2^8) arithmetic. The
 * constructor expands a 32-byte key with the AES-256 schedule and keeps the first ten round keys.
 * processBlock copies the input and applies oneRound once with each round key. oneRound uses a
 * scratch buffer held by the instance, so one instance should not run rounds on two threads at
 * once.
 */
package rnd.cryptonote.crypto.hash.pseudoaes;

/**
 * AES rounds as CryptoNight uses them: the AES-256 key schedule cut to its first 10 round keys, and full rounds
 * (SubBytes, ShiftRows, MixColumns, AddRoundKey) with no initial key addition and no short last round.
 */
public class AesOps {

    private static final int BLOCK_SIZE = 16;
    private static final int ROUNDS = 10;

    private static final byte[] SBOX = new byte[256];
    private static final byte[] MUL2 = new byte[256];

    static {
        // Powers of the generator 3 give the inverses in GF(2^8); then the affine transformation.
        int[] exp = new int[256];
        int[] log = new int[256];
        int x = 1;
        // x ^= xtime(x) multiplies x by 3, so exp[i] = 3^i and log is its inverse over the 255
        // nonzero bytes; log[0] is never set.
        for (int i = 0; i < 255; i++) {
            exp[i] = x;
            log[x] = i;
            x ^= xtime(x);
        }
        for (int i = 0; i < 256; i++) {
            // The inverse of 3^k is 3^(255-k). For example, i = 1 has log 0 and gives exp[0] = 1.
            // Zero maps to zero by definition.
            int inverse = i == 0 ? 0 : exp[(255 - log[i]) % 255];
            int s = inverse;
            for (int shift = 1; shift <= 4; shift++) {
                // Xors the inverse with its left rotations by 1 to 4; SBOX[0] becomes 0x63.
                s ^= ((inverse << shift) | (inverse >>> (8 - shift))) & 0xFF;
            }
            SBOX[i] = (byte) (s ^ 0x63);
            MUL2[i] = (byte) xtime(i);
        }
    }

    private final byte[][] roundKeys = new byte[ROUNDS][BLOCK_SIZE];
    private final byte[] buffer = new byte[BLOCK_SIZE];

    public AesOps(byte[] key) {
        if (key.length != 32) {
            throw new IllegalArgumentException("Illegal AES-256 key length: " + key.length);
        }
        // Ten 16-byte round keys make 160 bytes, and the first two round keys are the key itself.
        byte[] expanded = new byte[ROUNDS * BLOCK_SIZE];
        System.arraycopy(key, 0, expanded, 0, key.length);
        int rcon = 1;
        // Each 4-byte word comes from the previous word and the word 32 bytes back.
        for (int i = key.length; i < expanded.length; i += 4) {
            byte[] word = {expanded[i - 4], expanded[i - 3], expanded[i - 2], expanded[i - 1]};
            // At the start of each 32-byte group the word is rotated by one byte, substituted, and
            // its first byte is xored with rcon. In 160 bytes this happens only at 32, 64, 96 and
            // 128, so rcon takes the values 1, 2, 4 and 8.
            if (i % 32 == 0) {
                byte first = word[0];
                word[0] = (byte) (SBOX[word[1] & 0xFF] ^ rcon);
                word[1] = SBOX[word[2] & 0xFF];
                word[2] = SBOX[word[3] & 0xFF];
                word[3] = SBOX[first & 0xFF];
                rcon = xtime(rcon);
            } else if (i % 32 == 16) {
                for (int j = 0; j < 4; j++) {
                    word[j] = SBOX[word[j] & 0xFF];
                }
            }
            for (int j = 0; j < 4; j++) {
                expanded[i + j] = (byte) (expanded[i - 32 + j] ^ word[j]);
            }
        }
        for (int round = 0; round < ROUNDS; round++) {
            System.arraycopy(expanded, round * BLOCK_SIZE, roundKeys[round], 0, BLOCK_SIZE);
        }
    }

    /**
     * Ten rounds with the ten round keys.
     */
    public void processBlock(byte[] in, byte[] out) {
        // Works on out, so in stays unchanged unless both are the same array.
        System.arraycopy(in, 0, out, 0, BLOCK_SIZE);
        for (byte[] roundKey : roundKeys) {
            oneRound(out, roundKey);
        }
    }

    /**
     * One round in place with the given round key.
     */
    public void oneRound(byte[] block, byte[] key) {
        byte[] s = buffer;
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                // Bytes are stored column by column at 4·column + row. Reading row r from column c
                // + r combines ShiftRows with SubBytes.
                s[4 * column + row] = SBOX[block[4 * ((column + row) % 4) + row] & 0xFF];
            }
        }
        for (int column = 0; column < 16; column += 4) {
            byte a0 = s[column], a1 = s[column + 1], a2 = s[column + 2], a3 = s[column + 3];
            // a0 ^ all ^ 2(a0 ^ a1) equals 2a0 ^ 3a1 ^ a2 ^ a3, the MixColumns row; the round key
            // is xored in at the same time.
            byte all = (byte) (a0 ^ a1 ^ a2 ^ a3);
            block[column] = (byte) (a0 ^ all ^ MUL2[(a0 ^ a1) & 0xFF] ^ key[column]);
            block[column + 1] = (byte) (a1 ^ all ^ MUL2[(a1 ^ a2) & 0xFF] ^ key[column + 1]);
            block[column + 2] = (byte) (a2 ^ all ^ MUL2[(a2 ^ a3) & 0xFF] ^ key[column + 2]);
            block[column + 3] = (byte) (a3 ^ all ^ MUL2[(a3 ^ a0) & 0xFF] ^ key[column + 3]);
        }
    }

    private static int xtime(int b) {
        // Multiplies by x modulo the AES polynomial 0x11B; 0x80 becomes 0x1B.
        return ((b << 1) ^ ((b & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
    }
}
