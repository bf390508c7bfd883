/*
 * Input subtype tagged TXIN_GEN that carries only a height; the no-argument constructor leaves it
 * at zero.
 */
package rnd.cryptonote.core.data.tx.structure;

public class GenInput extends Input {

  private long height;

  public GenInput() {
    super(Type.TXIN_GEN);
  }

  public GenInput(long height) {
    super(Type.TXIN_GEN);
    this.height = height;
  }

  public void setHeight(long height) {
    this.height = height;
  }

  public long getHeight() {
    return height;
  }
}
