/*
 * Static byte helpers: lowercase hex conversion, concatenation, equal-length xor, little-endian
 * encoding and decoding of long values, and little-endian-to-BigInteger conversion.
 */
package rnd.cryptonote.crypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class Utils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private Utils() {
    }

    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask removes the sign extension that >> brings to negative bytes.
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex string length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed in base 16, so "ff" gives 255, stored as the byte -1. Non-hex
            // characters throw NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Empty arrays add nothing, and a call with no arguments returns an empty array.
     */
    public static byte[] concat(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }

    public static byte[] xor(byte[] a, byte[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("Arrays of different length: " + a.length + ", " + b.length);
        }
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    public static void encodeLEInt(int value, byte[] dst, int offset) {
        for (int i = 0; i < 4; i++) {
            // Writes the lowest byte first: 0x01020304 becomes 04 03 02 01.
            dst[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    public static void encodeLELong(long value, byte[] dst, int offset) {
        for (int i = 0; i < 8; i++) {
            dst[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    public static long decodeLELong(byte[] src, int offset) {
        long value = 0;
        // Reads from offset+7 down to offset, so the byte at the highest offset ends up most
        // significant; this is the inverse of encodeLELong.
        for (int i = 7; i >= 0; i--) {
            // The 0xFF mask keeps negative bytes from sign-extending over the bits already
            // collected.
            value = (value << 8) | (src[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * @param bytes little-endian unsigned number
     * @return its value
     */
    public static BigInteger leToPositiveBigInt(byte[] bytes) {
        // Reverses the bytes and uses signum 1 so the result is never negative; {0x01, 0x02} gives
        // 0x0201 = 513.
        byte[] bigEndian = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bigEndian[i] = bytes[bytes.length - 1 - i];
        }
        return new BigInteger(1, bigEndian);
    }
}
