/*
 * A serializable record of one wallet entry: a block id, an amount, an output number, a target
 * public key and extra data, the ids and key as hex strings. It has mutable bean accessors, and
 * its equality and hash both use all five fields.
 */
package rnd.bytecoin.networking.apps.wallet;

import java.io.Serializable;

public class WalletEntry implements Serializable {
	private String blockIdHex;

	private long amount;

	private int outputNum;

	private String targetPublicKeyHex;

	private String extraHex;

	/**
	 * Leaves the three strings null, so they must be set before equals or hashCode is called; both
	 * methods dereference them and throw NullPointerException on null.
	 */
	public WalletEntry() {
	}

	public WalletEntry(String blockIdHex, long amount, int outputNum, String targetPublicKeyHex, String extraHex) {
		this.blockIdHex = blockIdHex;
		this.amount = amount;
		this.outputNum = outputNum;
		this.targetPublicKeyHex = targetPublicKeyHex;
		this.extraHex = extraHex;
	}

	public String getBlockIdHex() {
		return blockIdHex;
	}

	public void setBlockIdHex(String blockIdHex) {
		this.blockIdHex = blockIdHex;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public int getOutputNum() {
		return outputNum;
	}

	public void setOutputNum(int outputNum) {
		this.outputNum = outputNum;
	}

	public String getTargetPublicKeyHex() {
		return targetPublicKeyHex;
	}

	public void setTargetPublicKeyHex(String targetPublicKeyHex) {
		this.targetPublicKeyHex = targetPublicKeyHex;
	}

	public String getExtraHex() {
		return extraHex;
	}

	public void setExtraHex(String extraHex) {
		this.extraHex = extraHex;
	}

	/**
	 * The getClass comparison means an instance of a subclass is never equal to a plain
	 * WalletEntry.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		WalletEntry that = (WalletEntry) o;

		if (amount != that.amount) return false;
		if (outputNum != that.outputNum) return false;
		if (!blockIdHex.equals(that.blockIdHex)) return false;
		if (!extraHex.equals(that.extraHex)) return false;
		if (!targetPublicKeyHex.equals(that.targetPublicKeyHex)) return false;

		return true;
	}

	/**
	 * The setters change fields used here, so an entry modified while in a hash-based collection
	 * can no longer be found there.
	 */
	@Override
	public int hashCode() {
		int result = blockIdHex.hashCode();
		// Folds the 64-bit amount into an int by XORing its high and low halves; for example,
		// amount 2^32+1 gives 1 XOR 1 in the low bits, contributing 0.
		result = 31 * result + (int) (amount ^ (amount >>> 32));
		result = 31 * result + outputNum;
		result = 31 * result + targetPublicKeyHex.hashCode();
		result = 31 * result + extraHex.hashCode();
		return result;
	}
}
