/*
 * Output destination pairing a Type with a public key byte array and compared by value: equals
 * checks array contents through Arrays.equals, and hashCode mixes the type with Arrays.hashCode so
 * equal targets hash alike.
 */
package rnd.cryptonote.core.data.tx.structure;

import java.util.Arrays;

public class Target {

  public static enum Type {

    TXOUT_TO_KEY((byte)0x02);   // output specifies the stealth address of the destination

    private byte marker;

    Type(byte marker) {
      this.marker = marker;
    }

    public byte getMarker() {
      return marker;
    }

    /**
     * With a single constant, only 0x02 resolves, and any other byte throws
     * IllegalArgumentException.
     */
    public static Type resolve(byte b) {
      for (Type t : Type.values()) {
        if(b == t.marker) {
          return t;
        }
      }
      throw new IllegalArgumentException("Cannot resolve target type from byte: " + b);
    }
  }

  private Type type;
  private byte[] publicKey;

  public Target() {
    this.type = Type.TXOUT_TO_KEY;
  }

  public Target(Type type, byte[] publicKey) {
    this.type = type;
    this.publicKey = publicKey;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  /**
   * Returns the stored array itself, so a caller changing its bytes changes this target's equality
   * and hash.
   */
  public byte[] getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(byte[] publicKey) {
    this.publicKey = publicKey;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Target target = (Target) o;

    if (!Arrays.equals(publicKey, target.publicKey)) return false;
    if (type != target.type) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = type.hashCode();
    // A null publicKey contributes 0 here, because Arrays.hashCode returns 0 for null.
    result = 31 * result + Arrays.hashCode(publicKey);
    return result;
  }
}
