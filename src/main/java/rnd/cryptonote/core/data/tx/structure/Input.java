/*
 * Abstract base for transaction inputs where each subclass fixes its Type in its constructor, and
 * Type maps each kind to one marker byte in both directions.
 */
package rnd.cryptonote.core.data.tx.structure;

public abstract class Input {

  public enum Type {
    TXIN_GEN((byte)0xff),
    TXIN_TO_KEY((byte)0x02);

    byte marker;

    Type(byte marker) {
      this.marker = marker;
    }

    public byte getMarker() {
      return marker;
    }

    /**
     * Scans every constant in order, so a byte matching none, such as 0x01, raises
     * IllegalArgumentException instead of returning null.
     */
    public static Type resolve(byte marker) throws IllegalArgumentException {
      for (Type type : Type.values()) {
        if(marker == type.marker) {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown transaction input type: " + marker);
    }
  }

  private Type type;

  public Input(Type type) {
    this.type = type;
  }

  public Type getType() {
    return this.type;
  }
}
