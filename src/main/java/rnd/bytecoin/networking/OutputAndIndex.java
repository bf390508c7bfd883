/*
 * Immutable pair of a transaction output and its long global index, in the form mixinOutputs
 * returns.
 */
package rnd.bytecoin.networking;

import rnd.cryptonote.core.data.tx.structure.Output;

public class OutputAndIndex {
    private final Output output;
    private final long globalIndex;

    public OutputAndIndex(Output output, long globalIndex) {
        this.output = output;
        this.globalIndex = globalIndex;
    }

    public Output getOutput() {
        return output;
    }

    public long getGlobalIndex() {
        return globalIndex;
    }
}
