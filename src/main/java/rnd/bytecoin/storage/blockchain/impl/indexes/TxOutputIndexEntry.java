/*
 * Value object that locates one transaction output by a block id in hex, a transaction number and
 * an output number. The file output index turns it to and from text, and the in-memory index uses
 * its equals to pick which entry remove(key, val) drops.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes;

import java.io.Serializable;

public class TxOutputIndexEntry implements Serializable {
    private String blockIdHex;
    private int txNum, outputNum;

    public TxOutputIndexEntry(String blockIdHex, int txNum, int outputNum) {
        this.blockIdHex = blockIdHex;
        this.txNum = txNum;
        this.outputNum = outputNum;
    }

    /**
     * Leaves blockIdHex null and both numbers 0 until the setters run.
     */
    public TxOutputIndexEntry() {
    }

    public String getBlockIdHex() {
        return blockIdHex;
    }

    public void setBlockIdHex(String blockIdHex) {
        this.blockIdHex = blockIdHex;
    }

    public int getTxNum() {
        return txNum;
    }

    public void setTxNum(int txNum) {
        this.txNum = txNum;
    }

    public int getOutputNum() {
        return outputNum;
    }

    public void setOutputNum(int outputNum) {
        this.outputNum = outputNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TxOutputIndexEntry entry = (TxOutputIndexEntry) o;

        // Compares all three fields, with the int checks first so the block id string is compared
        // only when both numbers match.
        return outputNum == entry.outputNum && txNum == entry.txNum && blockIdHex.equals(entry.blockIdHex);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals uses, so equal entries hash alike; for a
        // block id hash h, txNum 2 and outputNum 3, the result is (31*h + 2)*31 + 3.
        int result = blockIdHex.hashCode();
        result = 31 * result + txNum;
        result = 31 * result + outputNum;
        return result;
    }
}
