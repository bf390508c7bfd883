/*
 * Holds a CryptoNote key set and derives the public address and one-time output keys from it. An
 * address is prefix, then B, then A, then the first four Keccak-256 bytes of those, written in
 * block-wise Base58. parseAddress reverses this and checks the result, giving a set with null
 * secrets. The sender gets the output key from random r and the receiver's A; the receiver gets it
 * back from a and the transaction key R. Both sides reach the same key because r·A = a·R, so the
 * derivation scalar Hs(8·r·A || n) matches.
 */
package rnd.cryptonote.core.keyset;

import java.math.BigInteger;
import java.util.Arrays;

import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.crypto.Utils;
import rnd.cryptonote.crypto.hash.keccak.Keccak1600;
import rnd.cryptonote.crypto.sig.key.InvalidKeyException;
import rnd.cryptonote.crypto.sig.key.KeyFactory;
import rnd.cryptonote.crypto.sig.key.KeyPair;
import rnd.cryptonote.crypto.sig.key.PrivateKey;
import rnd.cryptonote.crypto.sig.key.PublicKey;

/**
 * A CryptoNote key set: the tracking key pair (a, A) and the spending key pair (b, B), and its address.
 */
public class KeySetOps {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE58 = BigInteger.valueOf(58);
    // Encoded size of a block of 0..8 bytes.
    private static final int[] ENCODED_BLOCK_SIZES = {0, 2, 3, 5, 6, 7, 9, 10, 11};
    /**
     * The checksum is the first four bytes of the Keccak-256 digest.
     */
    private static final int CHECKSUM_SIZE = 4;

    /**
     * Null in sets made by parseAddress, so calculateFromViewKey and calculateFromSpendKey need a
     * set built with its secret keys.
     */
    private final PrivateKey secretA;
    private final PrivateKey secretB;
    private final PublicKey publicA;
    private final PublicKey publicB;

    public KeySetOps(PrivateKey secretA, PrivateKey secretB, PublicKey publicA, PublicKey publicB) {
        this.secretA = secretA;
        this.secretB = secretB;
        this.publicA = publicA;
        this.publicB = publicB;
    }

    /**
     * @return key set holding only the public keys of the address.
     * @throws IllegalArgumentException for a bad character, length, prefix, checksum or key.
     */
    public static KeySetOps parseAddress(byte[] prefix, String address) {
        // Bad characters or bad chunk lengths throw here, before the structure is checked.
        byte[] data = decodeBase58(address);
        // The 64 bytes are two 32-byte public keys.
        int keysEnd = prefix.length + 64;
        if (data.length != keysEnd + CHECKSUM_SIZE) {
            throw new IllegalArgumentException("Illegal address length.");
        }
        if (!Arrays.equals(prefix, Arrays.copyOf(data, prefix.length))) {
            throw new IllegalArgumentException("Illegal address prefix.");
        }
        // The checksum covers the prefix and both keys and is compared with the trailing four
        // bytes.
        if (!Arrays.equals(checksum(Arrays.copyOf(data, keysEnd)), Arrays.copyOfRange(data, keysEnd, data.length))) {
            throw new IllegalArgumentException("Illegal address checksum.");
        }
        KeyFactory keyFactory = new KeyFactory();
        try {
            // The spend key B comes before the view key A, in the same order toAddress writes
            // them.
            PublicKey publicB = keyFactory.decodePublicKey(Arrays.copyOfRange(data, prefix.length, prefix.length + 32));
            PublicKey publicA = keyFactory.decodePublicKey(Arrays.copyOfRange(data, prefix.length + 32, keysEnd));
            return new KeySetOps(null, null, publicA, publicB);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("Illegal address key.", e);
        }
    }

    public String toAddress(byte[] prefix) {
        byte[] data = Utils.concat(prefix, publicB.getEncoded(), publicA.getEncoded());
        return encodeBase58(Utils.concat(data, checksum(data)));
    }

    /**
     * @return one-time output key Hs(8rA || n)G + B.
     */
    public PublicKey calculateToAddressKeys(KeyPair rR, int outputNumber) {
        // Uses the sender's r and this set's A and B, so call it on the recipient's key set.
        return KeyFactory.combine(derivationScalar(rR.getPrivateKey(), publicA, outputNumber), KeyFactory.BASE, KeyFactory.ONE, publicB);
    }

    /**
     * @return the one-time output key the tracking key sees for transaction key R: Hs(8aR || n)G + B.
     */
    public PublicKey calculateFromViewKey(int outputNumber, PublicKey publicR) {
        return KeyFactory.combine(derivationScalar(secretA, publicR, outputNumber), KeyFactory.BASE, KeyFactory.ONE, publicB);
    }

    /**
     * @return the one-time private key of the output: Hs(8aR || n) + b.
     */
    public PrivateKey calculateFromSpendKey(int outputNumber, PublicKey publicR) {
        // Uses multiplyAndAdd(s, 1, b), which gives s + b modulo the group order.
        return new PrivateKey(KeyFactory.multiplyAndAdd(derivationScalar(secretA, publicR, outputNumber), KeyFactory.ONE, secretB.getEncoded()));
    }

    public PrivateKey getSecretA() {
        return secretA;
    }

    public PrivateKey getSecretB() {
        return secretB;
    }

    private static byte[] derivationScalar(PrivateKey secret, PublicKey point, int outputNumber) {
        // Computes secret·point, using a zero coefficient on G to run the two-term combine.
        PublicKey product = KeyFactory.combine(secret.getEncoded(), point, KeyFactory.ZERO, KeyFactory.BASE);
        // Multiplies by 8, the Ed25519 cofactor, which gives 8·r·A on the sender side and 8·a·R on
        // the receiver side.
        PublicKey derivation = KeyFactory.combine(KeyFactory.EIGHT, product, KeyFactory.ZERO, KeyFactory.BASE);
        // The output number is appended as a varint: 1 becomes 0x01 and 200 becomes 0xC8 0x01.
        return KeyFactory.hashToScalar(Utils.concat(derivation.getEncoded(), Varint.valueOf(outputNumber).toByteArray()));
    }

    private static byte[] checksum(byte[] data) {
        Keccak1600 keccak = new Keccak1600();
        keccak.update(data);
        return Arrays.copyOf(keccak.digest(), CHECKSUM_SIZE);
    }

    // CryptoNote Base58: blocks of 8 bytes as big-endian numbers, 11 characters each; a shorter last block.
    private static String encodeBase58(byte[] data) {
        StringBuilder result = new StringBuilder();
        // Example: with a one-byte prefix, the 69 bytes make eight full blocks of 11 characters
        // each and a 5-byte last block of 7 characters, 95 characters in all.
        for (int from = 0; from < data.length; from += 8) {
            byte[] block = Arrays.copyOfRange(data, from, Math.min(from + 8, data.length));
            char[] chars = new char[ENCODED_BLOCK_SIZES[block.length]];
            // Signum 1 reads the block as an unsigned big-endian number.
            BigInteger value = new BigInteger(1, block);
            // Digits are filled from the right to a fixed width, so a block with leading zeros
            // still gets its full length, padded with '1'.
            for (int i = chars.length - 1; i >= 0; i--) {
                BigInteger[] quotientAndRemainder = value.divideAndRemainder(BASE58);
                chars[i] = ALPHABET.charAt(quotientAndRemainder[1].intValue());
                value = quotientAndRemainder[0];
            }
            result.append(chars);
        }
        return result.toString();
    }

    private static byte[] decodeBase58(String encoded) {
        // Reserves one block more than the full chunks need; the copy at the end trims the array
        // to the bytes actually written.
        byte[] result = new byte[encoded.length() / 11 * 8 + 8];
        int length = 0;
        for (int from = 0; from < encoded.length(); from += 11) {
            String chunk = encoded.substring(from, Math.min(from + 11, encoded.length()));
            // The position of the chunk length in the table is its byte count, for example 11 → 8
            // and 7 → 5. Lengths 1, 4 and 8 are missing from the table, so they give a negative
            // result and are rejected.
            int size = Arrays.binarySearch(ENCODED_BLOCK_SIZES, chunk.length());
            if (size < 0) {
                throw new IllegalArgumentException("Illegal address length.");
            }
            BigInteger value = BigInteger.ZERO;
            for (char c : chunk.toCharArray()) {
                int digit = ALPHABET.indexOf(c);
                if (digit < 0) {
                    throw new IllegalArgumentException("Illegal address character: " + c);
                }
                value = value.multiply(BASE58).add(BigInteger.valueOf(digit));
            }
            // Rejects chunks whose value does not fit in their byte count; for example, 11
            // characters can exceed 2^64.
            if (value.bitLength() > 8 * size) {
                throw new IllegalArgumentException("Illegal address block.");
            }
            // Writes the bytes big-endian, last byte first; byteValue keeps the low 8 bits on each
            // step.
            for (int i = size - 1; i >= 0; i--) {
                result[length + i] = value.byteValue();
                value = value.shiftRight(8);
            }
            length += size;
        }
        return Arrays.copyOf(result, length);
    }
}
