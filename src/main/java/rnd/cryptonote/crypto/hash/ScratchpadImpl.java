/*
 * Fills a 2 MiB scratchpad from a 200-byte Keccak state using AES rounds, mixes it in a long
 * data-dependent loop, and then folds it back into bytes 64 to 192 of that state. The calls must
 * run in the order init, memoryHardLoop, resultCalcLoop. init stores the state array and builds
 * the AES object that both loops read, so calling either loop first throws a NullPointerException.
 * All three steps share the memory array and the state array.
 */
package rnd.cryptonote.crypto.hash;

import java.util.Arrays;

import rnd.cryptonote.crypto.Utils;
import rnd.cryptonote.crypto.hash.pseudoaes.AesOps;
import rnd.cryptonote.crypto.math.MathUtils;

public class ScratchpadImpl implements Scratchpad {

    private static final int KECCAK_STATE_BYTES_COUNT = 200;
    private static final int SP_BYTES_COUNT = (2 * 1024 * 1024);
    private static final int SP_INIT_BLOCK_SIZE = 128;
    private static final int SP_RESULT_LOOP_BLOCK_SIZE = 128;
    private static final int MEM_BLOCK_SIZE = 16;

    /**
     * 2 MiB, allocated once per instance and reused; init rewrites all of it, since 16384 blocks
     * of 128 bytes cover the whole array.
     */
    private final byte[] memory = new byte[SP_BYTES_COUNT];
    private byte[] keccakState;
    private AesOps resultCalcPseudoAes = null;

    @Override
    public ScratchpadImpl init(byte[] keccak1600State) {
        if (keccak1600State.length != KECCAK_STATE_BYTES_COUNT) {
            throw new IllegalArgumentException("Illegal keccak-1600 function state length: " + keccak1600State.length);
        }
        // The caller's array is kept by reference, not copied: resultCalcLoop overwrites bytes 64
        // to 192 of it in place, and getKeccakState returns this same array.
        this.keccakState = keccak1600State;

        // using first 32 bytes of Keccak state to form AES key for SP initialization
        byte[] aes256key = Arrays.copyOfRange(keccakState, 0, 32);
        AesOps initPseudoAes = new AesOps(aes256key);

        // using second 32 bytes of Keccak state to form AES key used in result calc loop.
        byte[] resultAes256key = Arrays.copyOfRange(keccakState, 32, 64);
        this.resultCalcPseudoAes = new AesOps(resultAes256key);

        // using 8 16 byte length chunks starting with 5th of Keccak state. Matches one block of SP_INIT_BLOCK_SIZE.

        byte[] bytesToEncrypt = Arrays.copyOfRange(keccakState, 64, 192);

        // Eight 16-byte views over the 128-byte copy, so encrypting each view in place updates
        // bytesToEncrypt, which is then written out as one scratchpad block.
        BytesBlock[] blocksToEncrypt = newBytesBlocks(8, bytesToEncrypt, MEM_BLOCK_SIZE);
        splitToBytesBlocks(bytesToEncrypt, blocksToEncrypt);

        BytesBlock spBlock = new BytesBlock(memory, 0, SP_INIT_BLOCK_SIZE);
        // Each pass encrypts the running 128 bytes again and stores them at block i, so block i
        // holds the data after i + 1 rounds of encryption.
        for (int i = 0; i < (SP_BYTES_COUNT / SP_INIT_BLOCK_SIZE); i++) {
            spBlock.setTo(memory, i, SP_INIT_BLOCK_SIZE);
            for (int j = 0; j < 8; j++) {
                blocksToEncrypt[j].setBlockBytes(aesRounds(blocksToEncrypt[j], initPseudoAes));
            }
            spBlock.setBlockBytes(bytesToEncrypt);
            spBlock.writeBlockBytes(bytesToEncrypt);
            splitToBytesBlocks(bytesToEncrypt, blocksToEncrypt);
        }
        return this;
    }

    @Override
    public byte[] getKeccakState() {
        return this.keccakState;
    }

    @Override
    public ScratchpadImpl resultCalcLoop() {
        // Views keccakState bytes 64 to 192, the same region init used as the seed, and updates it
        // in place.
        BytesBlock ksBlock = new BytesBlock(64, 192, keccakState);
        BytesBlock spBlock = new BytesBlock(memory, 0, SP_RESULT_LOOP_BLOCK_SIZE);
        int iterations = SP_BYTES_COUNT / SP_RESULT_LOOP_BLOCK_SIZE;
        byte[] buff = new byte[SP_RESULT_LOOP_BLOCK_SIZE];
        BytesBlock[] bytesBlocks = newBytesBlocks(8, buff, MEM_BLOCK_SIZE);
        for (int i = 0; i < iterations; i++) {
            ksBlock.xor(spBlock);
            ksBlock.writeBlockBytes(buff);
            splitToBytesBlocks(buff, bytesBlocks);
            for (int k = 0; k < 8; k++) {
                bytesBlocks[k].setBlockBytes(aesRounds(bytesBlocks[k], this.resultCalcPseudoAes));
            }
            ksBlock.setBlockBytes(buff);
            // The step is skipped on the last pass because step checks its new bounds, and a block
            // starting at 2 MiB would throw.
            if (i != iterations - 1) {
                spBlock.step(1);
            }
        }
        return this;
    }

    @Override
    public ScratchpadImpl memoryHardLoop() {
        // The first two 32-byte chunks of the state are XORed into a separate array. a is its low
        // 16 bytes and b its high 16 bytes, so swaps and XORs on a and b never touch keccakState.
        BytesBlock first = new BytesBlock(keccakState, 0, 32);
        BytesBlock second = new BytesBlock(keccakState, 1, 32);
        byte[] firstTmp = new byte[32];
        byte[] secondTmp = new byte[32];
        byte[] xor = Utils.xor(first.writeBlockBytes(firstTmp), second.writeBlockBytes(secondTmp));

        BytesBlock a = new BytesBlock(xor, 0, MEM_BLOCK_SIZE);
        BytesBlock b = new BytesBlock(xor, 1, MEM_BLOCK_SIZE);

        BytesBlock currentBlock = new BytesBlock(memory, 0, MEM_BLOCK_SIZE);

        byte[] spAddressBuff = new byte[MEM_BLOCK_SIZE];
        byte[] currBlockBytes = new byte[MEM_BLOCK_SIZE];
        byte[] aBlockBytes = new byte[MEM_BLOCK_SIZE];
        byte[] bBlockBytes = new byte[MEM_BLOCK_SIZE];

        byte[] val64bit1 = new byte[8];
        byte[] val64bit2 = new byte[8];

        int[] val128bit = new int[4];

        byte[] half1 = new byte[8];
        byte[] half2 = new byte[8];

        // On each pass, the block at a's address is transformed with a as the round key and XORed
        // into b, and the roles rotate. A second address from the new a gets a 64-bit
        // multiply-add, then the values are swapped and XORed back.
        for (int i = 0; i < 524288; i++) {
            int scratchpadAddress = toScratchpadAddress(a.writeBlockBytes(spAddressBuff));

            currentBlock.setTo(memory, scratchpadAddress, MEM_BLOCK_SIZE);
            currentBlock.writeBlockBytes(currBlockBytes);

            resultCalcPseudoAes.oneRound(currBlockBytes, a.writeBlockBytes(aBlockBytes));
            currentBlock.setBlockBytes(currBlockBytes);

            b.xor(currentBlock);

            b.swapValuesWith(currentBlock);
            a.swapValuesWith(b);

            scratchpadAddress = toScratchpadAddress(a.writeBlockBytes(aBlockBytes));
            currentBlock.setTo(memory, scratchpadAddress, MEM_BLOCK_SIZE);

            currentBlock.writeBlockBytes(val64bit1, 0, 8);
            a.writeBlockBytes(val64bit2, 0, 8);
            long l64bit1 = Utils.decodeLELong(val64bit1, 0);
            long l64bit2 = Utils.decodeLELong(val64bit2, 0);

            MathUtils.mult32(l64bit1, l64bit2, val128bit);

            byte[] currB = b.writeBlockBytes(bBlockBytes);

            long firstHalfB = Utils.decodeLELong(currB, 0);
            // Words 0 and 1 of the product are added to b's low 8 bytes, and words 2 and 3 to its
            // high 8 bytes. Each sum wraps modulo 2^64.
            long secondHalfMul = ((long)val128bit[0] << 32) | ((long)val128bit[1] & 0xFFFFFFFFL);

            long secondHalfB = Utils.decodeLELong(currB, 8);
            long firstHalfMul = ((long)val128bit[2] << 32) | ((long)val128bit[3] & 0xFFFFFFFFL);

            Utils.encodeLELong(firstHalfB + secondHalfMul, half1, 0);
            Utils.encodeLELong(secondHalfB + firstHalfMul, half2, 0);

            b.setBlockBytes(half1, 0);
            b.setBlockBytes(half2, 8);

            b.swapValuesWith(currentBlock);
            b.xor(currentBlock);
            a.swapValuesWith(b);
        }
        return this;
    }

    private int toScratchpadAddress(byte[] bytes) {
        // The index takes 4 + 8 + 5 = 17 bits, covering 0 to 131071, which is exactly the 2 MiB /
        // 16 block count. For bytes 0xAB, 0x01, 0x22 the parts are 10, 16 and 8192, giving index
        // 8218, which is byte offset 131488.
        int i0 = (bytes[0] & 0xFF) >>> 4;
        int i1 = bytes[1] & 0xFF;
        int i2 = bytes[2] & 0x1F;
        return i0 ^ (i1 << 4) ^ (i2 << 12);
    }

    private static BytesBlock[] newBytesBlocks(int n, byte[] sourceArray, int blockSize) {
        BytesBlock[] result = new BytesBlock[n];
        for (int i = 0; i < n; i++) {
            result[i] = new BytesBlock(sourceArray, i, blockSize);
        }
        return result;
    }

    /**
     * Re-points the eight views at 16-byte chunks 0 to 7 of source; the array must hold at least
     * 128 bytes.
     */
    private static void splitToBytesBlocks(byte[] source, BytesBlock[] bytesBlocks) {
        for (int i = 0; i < 8; i++) {
            bytesBlocks[i].setTo(source, i, MEM_BLOCK_SIZE);
        }
    }

    private byte[] aesRoundBuffer = new byte[MEM_BLOCK_SIZE];
    private byte[] aesResultBuffer = new byte[MEM_BLOCK_SIZE];
    /**
     * The returned array is the shared aesResultBuffer, so the next call overwrites it; callers
     * copy it out with setBlockBytes right away.
     */
    private byte[] aesRounds(BytesBlock block, AesOps pseudoAes) {
        pseudoAes.processBlock(block.writeBlockBytes(aesRoundBuffer), aesResultBuffer);
        return aesResultBuffer;
    }

    public byte[] getMemoryBlockCopy(int blockSize, int blocksOffset, int blocksNum) {
        // For example, blockSize 16, blocksOffset 2 and blocksNum 3 copy bytes 32 to 80.
        // Arrays.copyOfRange pads with zeros past the end of memory and throws if from is past it.
        int from = blocksOffset * blockSize;
        int to = from + (blockSize * blocksNum);
        return Arrays.copyOfRange(memory, from, to);
    }
}
