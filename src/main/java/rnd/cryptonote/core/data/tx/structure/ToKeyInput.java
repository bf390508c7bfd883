/*
 * Input subtype tagged TXIN_TO_KEY holding an amount, key offsets and a KeyImage, all supplied
 * through setters after construction; fields left unset stay 0 or null.
 */
package rnd.cryptonote.core.data.tx.structure;

public class ToKeyInput extends Input {

  private long amount;
  private long[] keyOffsets;
  private KeyImage keyImage;

  public ToKeyInput() {
    super(Type.TXIN_TO_KEY);
  }

  public long getAmount() {
    return amount;
  }

  public void setAmount(long amount) {
    this.amount = amount;
  }

  public long[] getKeyOffsets() {
    return keyOffsets;
  }

  public void setKeyOffsets(long[] keyOffsets) {
    this.keyOffsets = keyOffsets;
  }

  public KeyImage getKeyImage() {
    return keyImage;
  }

  public void setKeyImage(KeyImage keyImage) {
    this.keyImage = keyImage;
  }
}
