/*
 * Mutable output holding an amount, a target and a number. Equality and hashCode cover all three
 * fields, and a null target equals only another null target. The setters can change the hash of an
 * instance that is already stored in a hash set or map.
 */
package rnd.cryptonote.core.data.tx.structure;

public class Output {

  private long amount;
  private Target target;
  private int number;

  public Output() {
  }

  public Output(long amount, Target target, int number) {
    this.amount = amount;
    this.target = target;
    this.number = number;
  }

  public long getAmount() {
    return amount;
  }

  public void setAmount(long amount) {
    this.amount = amount;
  }

  public Target getTarget() {
    return target;
  }

  public void setTarget(Target target) {
    this.target = target;
  }

  public int getNumber() {
    return number;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Output output = (Output) o;

    if (amount != output.amount) return false;
    if (number != output.number) return false;
    return target != null ? target.equals(output.target) : output.target == null;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit amount into 32 bits by xoring its two halves, as Long.hashCode does.
    int result = (int) (amount ^ (amount >>> 32));
    result = 31 * result + (target != null ? target.hashCode() : 0);
    result = 31 * result + number;
    return result;
  }
}
