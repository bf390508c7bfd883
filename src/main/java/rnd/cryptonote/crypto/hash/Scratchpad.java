package rnd.cryptonote.crypto.hash;

public interface Scratchpad {
    /**
     * Initialize scratchpad memory and state.
     */
    Scratchpad init(byte[] keccak1600State);

    byte[] getKeccakState();

    /**
     * Memory-hard loop over pseudo-random scratchpad addresses.
     */
    Scratchpad memoryHardLoop();

    /**
     * Mixes scratchpad memory into the Keccak state with additional "encryption" rounds.
     */
    Scratchpad resultCalcLoop();
}
