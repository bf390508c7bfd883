/*
 * Fluent builder collecting the four TransactionPrefix fields; each setter stores its argument and
 * returns this for chaining.
 */
package rnd.cryptonote.core.data.tx.structure;

public class TransactionPrefixBuilder {

  private long unlockTime;
  private Input[] inputs;
  private Output[] outputs;
  private byte[] extra;

  public TransactionPrefixBuilder() {

  }

  public TransactionPrefixBuilder setUnlockTime(long unlockTime) {
    this.unlockTime = unlockTime;
    return this;
  }

  public TransactionPrefixBuilder setInputs(Input[] inputs) {
    this.inputs = inputs;
    return this;
  }

  public TransactionPrefixBuilder setOutputs(Output[] outputs) {
    this.outputs = outputs;
    return this;
  }

  public TransactionPrefixBuilder setExtra(byte[] extra) {
    this.extra = extra;
    return this;
  }

  /**
   * Passes the current values to the byte array constructor, so unset fields arrive as 0 or null,
   * and repeated calls produce prefixes sharing the same arrays.
   */
  public TransactionPrefix createTransactionPrefix() {
    return new TransactionPrefix(unlockTime, inputs, outputs, extra);
  }
}
