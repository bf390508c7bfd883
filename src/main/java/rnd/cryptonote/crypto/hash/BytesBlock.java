package rnd.cryptonote.crypto.hash;

import java.util.Arrays;

/**
 * Flexible helper for working with byte array blocks.
 *
 */
public class BytesBlock {

    private byte[] sourceArray;
    private int blockSize;

    private int start;
    private int end;

    private byte[] swapBuffer;

    /**
     * Block is checked for valid boundaries.
     * Block size is used with {@code step()} method as well.
     *
     * @param sourceArray array referenced by this chunk.
     * @param blockNumber number of block. Start and end chunk pointers are calculated as start = blockNumber * blockSize; end = start + blockSize
     * @param blockSize   block/chunk size
     */
    public BytesBlock(byte[] sourceArray, int blockNumber, int blockSize) {
        if (blockSize <= 0) {
            throw new IllegalArgumentException("Illegal block size value: " + blockSize);
        }
        this.sourceArray = sourceArray;
        this.blockSize = blockSize;

        start = blockNumber * blockSize;
        end = start + blockSize;

        checkBoundaries();

        initSwapBuffer();
    }

    public void setTo(byte[] sourceArray, int blockNumber, int blockSize) {
        if (blockSize <= 0) {
            throw new IllegalArgumentException("Illegal block size value: " + blockSize);
        }
        this.sourceArray = sourceArray;
        this.blockSize = blockSize;

        start = blockNumber * blockSize;
        end = start + blockSize;
    }

    public BytesBlock(int start, int end, byte[] sourceArray) {
        this.sourceArray = sourceArray;
        this.start = start;
        this.end = end;
        this.blockSize = this.end - this.start;

        checkBoundaries();

        initSwapBuffer();
    }

    /**
     * Moves start and end chunk pointers to numOfBlocks blocks of this block size
     *
     * @param numOfBlocks number of blocks
     */
    public BytesBlock step(int numOfBlocks) {
        start = start + numOfBlocks * blockSize;
        end = start + blockSize;
        checkBoundaries();
        return this;
    }

    /**
     * Writes result of bitwise xor of every byte of this block and the corresponding byte
     * of the block specified by {@code arg} argument.
     *
     * @param arg block to xor with.
     * @return this block
     */
    public BytesBlock xor(BytesBlock arg) {
        if (this.blockSize != arg.blockSize) {
            throw new IllegalArgumentException("Argument block size doesn't match this block size.");
        }
        for (int i = start, j = arg.start; i < start + blockSize; i++, j++) {
            sourceArray[i] = (byte) (sourceArray[i] ^ arg.sourceArray[j]);
        }
        return this;
    }


    /**
     * @return Copy of array that defines boundaries of this block.
     */
    public byte[] getBlockBytesCopy() {
        return Arrays.copyOfRange(sourceArray, start, end);
    }

    /**
     * @param dst byte array of size of this block.
     * @return passed argument
     */
    public byte[] writeBlockBytes(byte[] dst) {
        if (dst.length != blockSize) {
            throw new IllegalArgumentException("Destination array size doesn't match block size.");
        }
        System.arraycopy(sourceArray, start, dst, 0, blockSize);
        return dst;
    }

    /**
     * Writes {@code bytesNum} bytes starting from {blockOff} offset of this block to {@code dst} array.
     * @param dst destination array
     * @param blockOff offset from this block boundary
     * @param bytesNum number of bytes to write
     * @return destination array with changes
     */
    public byte[] writeBlockBytes(byte[] dst, int blockOff, int bytesNum) {
        System.arraycopy(sourceArray, start + blockOff, dst, 0, bytesNum);
        return dst;
    }

    /**
     * Sets bytes to this block. Bytes size must exactly match block size.
     */
    public void setBlockBytes(byte[] bytes) {
        if (bytes.length != this.blockSize) {
            throw new IllegalArgumentException("Cannot set block bytes. Expected block size is: " + this.blockSize +
                    " , actual: " + bytes.length);
        }
        System.arraycopy(bytes, 0, sourceArray, start, blockSize);
    }

    /**
     * Swaps values of referenced arrays chunks of current and argument Blocks. Block size
     * of argument Block must match block size of current Block.
     */
    public void swapValuesWith(BytesBlock other) {
        if (this.blockSize != other.blockSize) {
            throw new IllegalArgumentException("Cannot swap values with block of the other size.");
        }
        System.arraycopy(sourceArray, start, swapBuffer, 0, blockSize);
        System.arraycopy(other.sourceArray, other.start, sourceArray, start, blockSize);
        System.arraycopy(swapBuffer, 0, other.sourceArray, other.start, blockSize);
    }

    private void initSwapBuffer() {
        swapBuffer = new byte[blockSize];
    }

    private void checkBoundaries() throws IllegalArgumentException {
        try {
            int b = (sourceArray[start] & sourceArray[end - 1]);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException("Illegal block boundaries specified.", e);
        }
    }

    /**
     * Sets requested bytes into this memory block using memory block offset as offset from this memory block start boundary.
     *
     * @param bytes bytes to set
     * @param blockOffset offset from this block start boundary
     */
    public void setBlockBytes(byte[] bytes, int blockOffset) {
        System.arraycopy(bytes, 0, sourceArray, this.start + blockOffset, bytes.length);
    }
}
