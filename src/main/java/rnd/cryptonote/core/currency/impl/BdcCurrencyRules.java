/*
 * Implements the currency's arithmetic for block rewards, transaction-size medians and mining
 * difficulty from fixed constants. computeBlockReward starts from computeBaseReward and cuts the
 * reward for blocks larger than the median. The list form of computeDifficulty trims a
 * timestamp-sorted window and passes its difficulty and time spans to the two-argument form.
 * computeTxSizeMedian and the list form of computeDifficulty sort the list they are given in
 * place, so callers see its order changed.
 */
package rnd.cryptonote.core.currency.impl;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rnd.cryptonote.core.currency.BrokenRuleException;
import rnd.cryptonote.core.currency.CurrencyRules;
import rnd.cryptonote.core.currency.TimeAndDifficulty;
import rnd.cryptonote.core.data.tx.Transaction;

public class BdcCurrencyRules implements CurrencyRules {
	
	public static final BigInteger MAX_AMOUNT = BigInteger.valueOf(2L).pow(64).subtract(BigInteger.ONE);
	/**
	 * longValue keeps the low 64 bits, so this has every bit set, which as a signed long is -1; it
	 * only makes sense in unsigned arithmetic such as computeBaseReward.
	 */
	public static final long MAX_AMOUNT_LONG = MAX_AMOUNT.longValue();
	
	public static final int FREE_BLOCK_SIZE_IN_BYTES = 10 * 1000;
	public static final int TX_SIZE_MEDIAN_BLOCKS_COUNT = 100;
	
    public static final int DIFF_WINDOW = 720; // Total amount of blocks used in difficulty calculation.
    public static final int LAG_WINDOW = 15; // Related with DIFF_WINDOW. 'Right' border for sorted data window of block timestamps/cumulative difficulties.
    public static final int DIFF_CUT = 60; // Related with DIFF_WINDOW. Number of entries cut from each end of the sorted window.
	
	public static final int DIFFICULTY_TARGET = 120; // Block is produced every `DIFFICULTY_TARGET` seconds.
	public static final int TX_SIZE_MEDIAN_LO_BOUND = 10 * 1000;
	    	
	@Override
	public long computeBlockReward(long currentTotalAmount, int currentBlockSize, int medianSize) throws BrokenRuleException {
		// '18' is a emission speed factor: larger value => slower emission => slower network growth. 
		long baseReward = computeBaseReward(currentTotalAmount);
		// Medians below FREE_BLOCK_SIZE_IN_BYTES are raised to it, so blocks up to 10000 bytes
		// always earn the full base reward.
		medianSize = Math.max(medianSize, FREE_BLOCK_SIZE_IN_BYTES);
		if(currentBlockSize <= medianSize) {
			return baseReward;
		} else if (currentBlockSize > 2 * medianSize) {
			throw new BrokenRuleException();
		}
		BigInteger amount = BigInteger.valueOf(baseReward);
		BigInteger med = BigInteger.valueOf(medianSize);
		BigInteger current = BigInteger.valueOf(currentBlockSize);
		// Reward is baseReward * (2M - S) * S / M^2 in BigInteger to avoid long overflow; e.g.
		// base 1000, M 10000, S 15000: 1000 * 5000 * 15000 = 75e9, divided by 10000 twice gives
		// 750.
		BigInteger c1 = amount.multiply(med.multiply(BigInteger.valueOf(2L)).subtract(current)).multiply(current); 
		BigInteger c2 = c1.divide(med);
		return c2.divide(med).longValue();
	}

	@Override
	public long computeBaseReward(long currentTotalAmount) {
		// The unsigned shift treats the difference as an unsigned 64-bit value; with a total of 0
		// the result is 2^46 - 1.
		return (MAX_AMOUNT_LONG - currentTotalAmount) >>> 18;
	}
	
	// Transactions.
	@Override
	public int txSizeMedianBlocksCount() {
		return TX_SIZE_MEDIAN_BLOCKS_COUNT;
	}
		
    @Override
    public int computeTxSizeMedian(List<Transaction> transactionList) {
        // Orders by serialized length, serializing both transactions on every comparison.
        Collections.sort(transactionList, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction o1, Transaction o2) {
                int size1 = o1.toByteArray().length;
                int size2 = o2.toByteArray().length;
                return size1 - size2;
            }
        });
        
        int size = transactionList.size();
        
        // For 4 items the indices are 1 and 2 and their lengths are averaged; for 3 both are 1. An
        // empty list makes get throw IndexOutOfBoundsException.
        int index1 = (size - 1) / 2;
        int index2 = size / 2;
        
        int length1 = transactionList.get(index1).toByteArray().length;
        int length2 = transactionList.get(index2).toByteArray().length;
        return (length1 + length2) / 2;
    }
    
    @Override
    public int getTxSizeMedianLowerBound(long blockNumber) {
        return TX_SIZE_MEDIAN_LO_BOUND; // TODO create some interpolation depending on blockNumer
    }

	// Mining.

    @Override
    public long computeDifficulty(long currentCumulativeDifficulty, long solvingTimeInSeconds) throws BrokenRuleException {
        if(solvingTimeInSeconds <= 0L) {
            throw new BrokenRuleException("Time <= 0: " + solvingTimeInSeconds);
        }
        // Ceiling of D * DIFFICULTY_TARGET / t: D 1000, t 7 gives 120006 / 7 = 17143, while plain
        // division would give 17142.
        return (currentCumulativeDifficulty * DIFFICULTY_TARGET + solvingTimeInSeconds - 1) / solvingTimeInSeconds;
    }

    @Override
    public long computeDifficulty(List<TimeAndDifficulty> timeAndDifficulties) throws BrokenRuleException {

        // At least two entries are needed to form a time and difficulty span.
        if(timeAndDifficulties.size() > DIFF_WINDOW || timeAndDifficulties.size() < 2) {
            throw new BrokenRuleException("Illegal difficulty window size: " + timeAndDifficulties.size());
        }

        // Create a non-sorted copy of {@code timeAndDifficulties} to compute a correct difficulty.
        List<TimeAndDifficulty> nonSortedCopy = new ArrayList<TimeAndDifficulty>(timeAndDifficulties);

        // Sorting reorders the caller's list; the copy above keeps the original order for the
        // difficulty lookup.
        Collections.sort(timeAndDifficulties, TIME_AND_DIFFICULTY_COMPARATOR);
        
        int cutBegin = 0;
        int cutEnd = timeAndDifficulties.size();

        // Trims the sorted window to DIFF_WINDOW - 2 * DIFF_CUT = 600 entries, with the extra
        // entry cut from the front when the excess is odd; e.g. 603 entries give cutBegin 2 and
        // cutEnd 602, and 720 give 60 and 660.
        if(timeAndDifficulties.size() > DIFF_WINDOW - 2 * DIFF_CUT) {
            int excess = timeAndDifficulties.size() - (DIFF_WINDOW - 2 * DIFF_CUT); // Excess length: for further halving.
            cutBegin = (excess + 1) / 2;
            cutEnd = timeAndDifficulties.size() - excess / 2;
        }
                                
        long timeLo = timeAndDifficulties.get(cutBegin).getTimestamp();
        long timeHi = timeAndDifficulties.get(cutEnd - 1).getTimestamp();
        
        // Keeps the divisor in computeDifficulty positive so it never throws for equal timestamps.
        long dTime = Math.max(timeHi - timeLo, 1); // all timestamps equal: one second
        
        // Use non-sorted cumulative difficulty vector.
        long diff = nonSortedCopy.get(cutEnd - 1).getCumulativeDifficulty() - nonSortedCopy.get(cutBegin).getCumulativeDifficulty();
                
        // The difficulty span comes from the unsorted copy at the same trimmed bounds used for the
        // sorted times.
        return computeDifficulty(diff, dTime);
    }
    
    /**
     * Compares explicitly instead of subtracting, since a long difference cast to int could
     * overflow and flip the sign.
     */
    private static final Comparator<TimeAndDifficulty> TIME_AND_DIFFICULTY_COMPARATOR = new Comparator<TimeAndDifficulty>() {
        @Override
        public int compare(TimeAndDifficulty o1, TimeAndDifficulty o2) {
            long timestamp1 = o1.getTimestamp();
            long timestamp2 = o2.getTimestamp();
            if(timestamp1 == timestamp2) {
                return 0;
            } else if(timestamp1 > timestamp2) {
                return 1;
            } else {
                return -1;
            }
        }   
    };
    
    @Override
    public int getDifficultyLag() {
        return LAG_WINDOW;
    }

    @Override
    public int getDifficultyWindow() {
        return DIFF_WINDOW;
    }
}
