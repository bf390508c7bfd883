/*
 * A one-count latch that also carries the solved block; its synchronized accessors make a block
 * set by the mining thread visible to a reader.
 */
package rnd.bytecoin.networking.apps.miner.process;

import java.util.concurrent.CountDownLatch;

import rnd.cryptonote.core.data.block.Block;

public class MiningLatch extends CountDownLatch {
    private Block block;

    public MiningLatch() {
        super(1);
    }

    public synchronized Block getBlock() {
        return block;
    }

    public synchronized void setBlock(Block block) {
        this.block = block;
    }
}
