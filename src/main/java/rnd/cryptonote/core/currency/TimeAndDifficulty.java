/*
 * Immutable pair of a timestamp and a cumulative difficulty.
 */
package rnd.cryptonote.core.currency;

public class TimeAndDifficulty {
    private final long timestamp;
    private final long cumulativeDifficulty;

    /**
     * The difficulty argument is stored unchanged as the cumulative difficulty; nothing is summed
     * here.
     */
    public TimeAndDifficulty(long timestamp, long difficulty) {
        this.timestamp = timestamp;
        this.cumulativeDifficulty = difficulty;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCumulativeDifficulty() {
        return cumulativeDifficulty;
    }
}
