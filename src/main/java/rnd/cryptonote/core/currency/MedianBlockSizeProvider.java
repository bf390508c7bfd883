package rnd.cryptonote.core.currency;

public interface MedianBlockSizeProvider {
    
    /**
     * Provides median size in bytes for a current block.
     * @param currentHeight the heigth of the block.
     * @return block's median size in bytes.
     */
	int getBlockSizeMedian(long currentHeight);
}
