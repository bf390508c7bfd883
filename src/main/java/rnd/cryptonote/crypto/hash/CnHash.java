/*
 * Hashes input in a memory-hard way: Keccak-1600 absorbs the input, its state seeds a scratchpad
 * that runs two loops and returns a new Keccak state, and that state is permuted once more. The
 * low two bits of its first byte then pick one of four final digests, which hashes the whole
 * permuted state.
 */
package rnd.cryptonote.crypto.hash;

import rnd.cryptonote.crypto.hash.blake.Blake256;
import rnd.cryptonote.crypto.hash.grostl.Grostl256;
import rnd.cryptonote.crypto.hash.jh.JH256;
import rnd.cryptonote.crypto.hash.keccak.Keccak1600;
import rnd.cryptonote.crypto.hash.skein.Skein256;

public class CnHash {

    public static byte[] hash(byte[] input) {
        return hash(input, new ScratchpadImpl());
    }

    private static byte[] hash(byte[] input, Scratchpad scratchpad) {
        Keccak1600 keccak1600 = new Keccak1600();
        keccak1600.reset();
        keccak1600.update(input);

        // The chain runs in order: init seeds from the absorbed state, then both loops run before
        // the updated state is read back.
        byte[] scratchpadState = scratchpad.init(keccak1600.state())
                .memoryHardLoop()
                .resultCalcLoop()
                .getKeccakState();

        Keccak1600 scratchpadKeccak = Keccak1600.ofState(scratchpadState);
        scratchpadKeccak.keccakf();
        byte[] resultState = scratchpadKeccak.state();

        Digest finalHashFunction;
        // Only the two low bits of byte 0 count, so 0x07 & 3 = 3 falls to default and picks Skein.
        switch (resultState[0] & 3) {
            case 0:
                finalHashFunction = new Blake256();
                break;
            case 1:
                finalHashFunction = new Grostl256();
                break;
            case 2:
                finalHashFunction = new JH256();
                break;
            default:
                finalHashFunction = new Skein256();
        }
        finalHashFunction.reset();
        finalHashFunction.update(resultState);
        return finalHashFunction.digest();
    }
}
