/*
 * Checks BdcCurrencyRules arithmetic on chosen numbers: the base reward from the total already
 * emitted, the block reward with and without a size penalty, and the difficulty from two timestamp
 * and difficulty samples.
 */
package rnd.cryptonote.core.currency.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import rnd.cryptonote.core.currency.TimeAndDifficulty;

public class BdcCurrencyRulesTest {

    private final BdcCurrencyRules rules = new BdcCurrencyRules();

    @Test
    public void rewardOfALargeBlockIsPenalizedAgainstTheFreeSizeWhenTheMedianIsBelowIt() throws Exception {
        // The amount left below MAX_AMOUNT_LONG is 1000 << 18, which the base reward computation
        // turns into exactly 1000.
        long total = BdcCurrencyRules.MAX_AMOUNT_LONG - (1000L << 18);
        assertEquals(1000, rules.computeBaseReward(total));
        assertEquals(1000, rules.computeBlockReward(total, 9000, 8000));
        // 1000 * (2 * 10000 - 15000) * 15000 / 10000 / 10000
        assertEquals(750, rules.computeBlockReward(total, 15000, 8000));
    }

    @Test
    public void blocksOfOneSecondCountAsSolvedInOne() throws Exception {
        // Both samples share one timestamp, and the difficulties differ by 10, so the expected
        // result is 10 times the target.
        assertEquals(10 * BdcCurrencyRules.DIFFICULTY_TARGET, rules.computeDifficulty(Arrays.asList(
                new TimeAndDifficulty(1400000000L, 5), new TimeAndDifficulty(1400000000L, 15))));
    }
}
