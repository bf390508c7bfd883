package rnd.cryptonote.crypto.math;

public class MathUtils {

    private MathUtils() {
    }

    /**
     * Unsigned 64 x 64 bit multiplication.
     *
     * @param a      first factor, unsigned
     * @param b      second factor, unsigned
     * @param result the 128-bit product as four 32-bit words, most significant first
     */
    public static void mult32(long a, long b, int[] result) {
        long hi = Math.multiplyHigh(a, b) + ((a >> 63) & b) + ((b >> 63) & a);
        long lo = a * b;
        result[0] = (int) (hi >>> 32);
        result[1] = (int) hi;
        result[2] = (int) (lo >>> 32);
        result[3] = (int) lo;
    }
}
