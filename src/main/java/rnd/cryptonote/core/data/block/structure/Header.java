/*
 * Holds block header fields that are fixed after construction, plus a nonce that can be replaced
 * later. The constructor checks the lengths of the 32-byte previous-block id and the 4-byte nonce
 * and copies both, while equality and hashing ignore the nonce.
 */
package rnd.cryptonote.core.data.block.structure;

import java.util.Arrays;

/**
 * Block header.
 */
public class Header {
  private final int majorVersion;
  private final int minorVersion;
  private final long timestamp;
  private final byte[] prevId;
  // CAUTION: truly mutable field!
  private byte[] nonce;

  /**
   * Defaults the nonce to four zero bytes.
   */
  public Header(int majorVersion, int minorVersion, long timestamp, byte[] prevId) {
    this(majorVersion, minorVersion, timestamp, prevId, new byte[4]);
  }

  public Header(int majorVersion, int minorVersion, long timestamp, byte[] prevId, byte[] nonce) {
    // Both lengths are checked before any field is set, so a bad argument leaves no partly built
    // header.
    if (prevId.length != 32) throw new IllegalArgumentException("Invalid prevId length: " + prevId.length);
    if (nonce.length != 4) throw new IllegalArgumentException("Invalid nonce length: " + nonce.length);

    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
    this.timestamp = timestamp;
    // Copied so that later changes to the caller's array don't alter this header.
    this.prevId = new byte[32];
    System.arraycopy(prevId, 0, this.prevId, 0, 32);

    this.nonce = new byte[4];
    System.arraycopy(nonce, 0, this.nonce, 0, 4);
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Returns the internal array, so writes through it change this header and its hash code.
   */
  public byte[] getPrevId() {
    return prevId;
  }

  public byte[] getNonce() {
    return nonce;
  }

  /**
   * Stores the given array itself, with neither the copy nor the length check that the constructor
   * does.
   */
  public void setNonce(byte[] nonce) {
    this.nonce = nonce;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Header header = (Header) o;

    // The nonce is left out, so changing it keeps equals and hashCode stable.
    if (majorVersion != header.majorVersion) return false;
    if (minorVersion != header.minorVersion) return false;
    if (timestamp != header.timestamp) return false;
    return Arrays.equals(prevId, header.prevId);

  }

  @Override
  public int hashCode() {
    int result = majorVersion;
    result = 31 * result + minorVersion;
    // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves.
    result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
    result = 31 * result + Arrays.hashCode(prevId);
    return result;
  }
}
