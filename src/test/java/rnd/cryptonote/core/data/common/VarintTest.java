/*
 * Checks Varint encoding: unsigned handling of a value with the top bit set, a two-byte example,
 * and refusal of a stream that ends mid-number.
 */
package rnd.cryptonote.core.data.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class VarintTest {

    @Test
    public void roundTripsUnsignedValueAboveLongMax() throws IOException {
        // -2L stands for the unsigned value 2^64 - 2. Its 64 bits need ten 7-bit groups, hence 10
        // bytes.
        Varint varint = Varint.valueOf(-2L);
        byte[] bytes = varint.toByteArray();
        assertEquals(10, bytes.length);
        Varint read = Varint.read(new ByteArrayInputStream(bytes));
        assertEquals(-2L, read.getValue());
        assertEquals("18446744073709551614", read.toString());
        // 300 mod 128 is 44, which becomes 0xAC with the continuation bit set; 300 >> 7 is 2,
        // which becomes 0x02.
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x02}, Varint.valueOf(300).toByteArray());
    }

    @Test(expected = IOException.class)
    public void truncatedStreamIsRefused() throws IOException {
        // Both bytes have the continuation bit set, so the reader needs a third byte that is
        // absent.
        Varint.read(new ByteArrayInputStream(new byte[]{(byte) 0x80, (byte) 0x81}));
    }
}
