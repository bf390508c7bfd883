/*
 * Holds an immutable unsigned 64-bit value and reads or writes it in 7-bit groups.
 */
package rnd.cryptonote.core.data.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unsigned 64-bit value in CryptoNote varint form: 7 bits a byte, low bits first, high bit set while more bytes follow.
 */
public class Varint {

  public static final Varint ZERO = new Varint(0);

  private final long value;

  public Varint(long value) {
    this.value = value;
  }

  public static Varint valueOf(long value) {
    return new Varint(value);
  }

  public static Varint read(InputStream in) throws IOException {
    long value = 0;
    // The loop reads at most ten bytes, with shifts 0 through 63. A tenth byte that still has its
    // high bit set leads to the "too long" exception.
    for (int shift = 0; shift < 64; shift += 7) {
      int b = in.read();
      if (b == -1) throw new IOException("Cannot read varint. Premature end of input stream.");
      // Example: bytes 0xAC 0x02 give 0x2C | (2 << 7) = 44 + 256 = 300.
      value |= (long) (b & 0x7F) << shift;
      if ((b & 0x80) == 0) return new Varint(value);
    }
    throw new IOException("Cannot read varint. Value is too long.");
  }

  public void writeTo(OutputStream out) throws IOException {
    long rest = value;
    // The loop writes one byte for each group above the lowest seven bits. 300 becomes 0xAC 0x02,
    // and zero becomes a single 0x00. The unsigned shift makes values with the top bit set take
    // ten bytes.
    while ((rest & ~0x7FL) != 0) {
      out.write((int) (rest & 0x7F) | 0x80);
      rest >>>= 7;
    }
    out.write((int) rest);
  }

  public byte[] toByteArray() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      writeTo(out);
    } catch (IOException e) {
      // ByteArrayOutputStream does not throw IOException on write, so this branch only satisfies
      // the checked signature.
      throw new IllegalStateException("Cannot happen.", e);
    }
    return out.toByteArray();
  }

  public long getValue() {
    return value;
  }

  public int getIntValue() {
    // Keeps only the low 32 bits.
    return (int) value;
  }

  public Varint add(long addend) {
    // Overflow wraps as in long arithmetic.
    return new Varint(value + addend);
  }

  public Varint increment() {
    return add(1);
  }

  @Override
  public String toString() {
    // Printed as unsigned, so values of 2^63 and above appear as positive numbers.
    return Long.toUnsignedString(value);
  }
}
