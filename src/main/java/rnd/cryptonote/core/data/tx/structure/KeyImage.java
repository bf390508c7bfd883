/*
 * Wraps the bytes of a key image and compares instances by array content, so key images work as
 * set and map keys. The array is stored and returned without a copy, so changing it changes the
 * key's equality and hash.
 */
package rnd.cryptonote.core.data.tx.structure;

import java.util.Arrays;

public class KeyImage {

  private final byte[] image;

  public KeyImage(byte[] image) {
    this.image = image;
  }

  public byte[] getImage() {
    return image;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return Arrays.equals(image, ((KeyImage) o).image);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(image);
  }
}
