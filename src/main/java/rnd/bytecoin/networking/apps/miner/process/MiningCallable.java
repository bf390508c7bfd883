/*
 * Tries nonces on a block template until its hash, read as a little-endian unsigned number, is
 * below 2^256 divided by the difficulty, or until the thread is interrupted. A solved template is
 * stored in the shared latch. The latch is then counted down either way, so a thread waiting on it
 * wakes up.
 */
package rnd.bytecoin.networking.apps.miner.process;

import java.math.BigInteger;
import java.util.Random;
import java.util.concurrent.Callable;

import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.crypto.Utils;
import rnd.cryptonote.crypto.hash.CnHash;

public class MiningCallable implements Callable<Block> {
    private static final BigInteger POW_2_256 = BigInteger.valueOf(2).pow(256);
    private final MiningLatch miningLatch;
    private final Block blockTemplate;
    private final long difficulty;
    private final Random random;

    public MiningCallable(MiningLatch miningLatch, Block blockTemplate, long difficulty, Random random) {
        this.miningLatch = miningLatch;
        this.blockTemplate = blockTemplate;
        this.difficulty = difficulty;
        this.random = random;
    }

    @Override
    public Block call() {
        final BigInteger diffVal = BigInteger.valueOf(difficulty);
        // The nonce starts at a random value and the int increment wraps around on overflow
        // instead of ending the search.
        int nonce = random.nextInt();
        byte[] nonceBuff = new byte[4];
        boolean newBlockFound;
        do {

            Utils.encodeLEInt(nonce++, nonceBuff, 0);
            blockTemplate.getHeader().setNonce(nonceBuff);
            byte[] hash = CnHash.hash(blockTemplate.getHashData());

            BigInteger hashVal = Utils.leToPositiveBigInt(hash);
            // With difficulty 4 the target is 2^254, so about one hash in four passes; a
            // difficulty of zero makes the divide throw ArithmeticException.
            newBlockFound = (hashVal.compareTo(POW_2_256.divide(diffVal))) < 0;

        } while (!newBlockFound && !Thread.currentThread().isInterrupted());
        if (newBlockFound) {
            miningLatch.setBlock(blockTemplate);
        }
        // This also runs after an interrupt with no result, so the waiter wakes and sees a null
        // block.
        miningLatch.countDown();
        return blockTemplate;
    }
}
