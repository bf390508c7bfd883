/*
 * Holds final references to a transaction's unlock time, inputs, outputs and extra bytes. The
 * ExtraInfo constructor serializes to bytes and delegates to the byte array constructor, and the
 * count accessors report 0 for null arrays.
 */
package rnd.cryptonote.core.data.tx.structure;

import rnd.cryptonote.core.data.tx.extra.ExtraInfo;

public class TransactionPrefix {

  private final long unlockTime;
  private final Input[] inputs;
  private final Output[] outputs;
  private final byte[] extra;


  public TransactionPrefix(long unlockTime, Input[] inputs, Output[] outputs, ExtraInfo extra) {
    this(unlockTime, inputs, outputs, extra.toByteArray());
  }

  public TransactionPrefix(long unlockTime, Input[] inputs, Output[] outputs, byte[] extra) {
    this.unlockTime = unlockTime;
    this.inputs = inputs;
    this.outputs = outputs;
    this.extra = extra;
  }

  public long getUnlockTime() {
    return unlockTime;
  }


  public Input[] getInputs() {
    return inputs;
  }

  public int getInputNum() {
    return inputs == null ? 0 : inputs.length;
  }

  /**
   * Null outputs give a fresh empty array; otherwise numerate stamps each element with its index,
   * so three outputs get numbers 0, 1 and 2 on every call.
   */
  public Output[] getOutputs() {
    if(outputs == null) {
      return new Output[0];
    }
    return numerate(outputs);
  }

  public int getOutputNum() {
    return outputs == null ? 0 : outputs.length;
  }

  public int getExtraSize() {
    return extra == null ? 0 : extra.length;
  }

  public byte[] getExtra() {
    return extra;
  }

  /**
   * Mutates and returns the same array it was passed, not a copy, so the numbers persist on the
   * stored outputs.
   */
  private Output[] numerate(Output[] outputs) {
    for (int i=0; i < outputs.length; i++) {
      outputs[i].setNumber(i);
    }
    return outputs;
  }
}
