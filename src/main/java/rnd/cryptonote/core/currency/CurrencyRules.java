package rnd.cryptonote.core.currency;

import java.util.List;

import rnd.cryptonote.core.data.tx.Transaction;

public interface CurrencyRules {

    // TODO: add private transactions support with parameters int ringSize, int requiredFee here.

    // Block rewards and fees.

    /**
     * Computes block reward and verifies if actual transactions size sum matches the corresponding limitations.
     * @param currentTotalAmount current total amount of circulation money in currency.
     * @param totalTxSize sum of all block's transactions sizes.
     * @param medianSize some block size median in bytes.
     * @return block reward.
     */
    long computeBlockReward(long currentTotalAmount, int totalTxSize, int medianSize) throws BrokenRuleException;

    /**
     * Computes block reward w/o transaction fees.
     * @param currentTotalAmount current total amount of circulation money in currency.
     * @return block reward w/o transaction fees.
     */
    long computeBaseReward(long currentTotalAmount);

    // Transactions.
 
    /**
     * Returns the number of blocks used for tx size median computing. 
     * @return the number of blocks used for tx size median computing.
     */
    int txSizeMedianBlocksCount();
    
    /**
     * Computes median size of transactions contained in List.
     * @param transactionList list of transactions.
     * @return median size of transactions contained in List.
     */
    int computeTxSizeMedian(List<Transaction> transactionList);
    
    /**
     * Returns a lower bound of Tx size median.
     * @param blockNumber the number of a block tx size median used in.
     * @return a lower bound of Tx size median.
     */
    int getTxSizeMedianLowerBound(long blockNumber);

    // Mining.

    /**
     * Computes difficulty value used in solving next block's hash solution. 
     * @param currentCumulativeDifficulty the current cumulative network difficulty.
     * @param solvingTimeInSeconds time in seconds used in solving previous block's hash.
     * @return mining difficulty for next block.
     */
    long computeDifficulty(long currentCumulativeDifficulty, long solvingTimeInSeconds) throws BrokenRuleException;

    /**
     * Computes difficulty value used in solving next block's hash solution.
     * @param timeAndDifficulties list of pairs 'timestamp' : 'cumulative difficulty'.
     * @return mining difficulty for next block.
     */
    long computeDifficulty(List<TimeAndDifficulty> timeAndDifficulties) throws BrokenRuleException;
    
    /**
     * Difficulty lag. Returns solving time window lower bound's height offset from the upper bound (current height).
     * @return difficulty lag. Returns solving time window lower bound's height offset from the upper bound (current height).
     */
    int getDifficultyLag();
    
    /**
     * Difficulty size. Constant size of thread solving time window (moving window).
     * @return difficulty size. Constant size of thread solving time window (moving window).
     */
    int getDifficultyWindow();
}
