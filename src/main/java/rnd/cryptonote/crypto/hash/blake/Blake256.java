package rnd.cryptonote.crypto.hash.blake;

import rnd.cryptonote.crypto.hash.Digest;

/**
 * CryptoNight final hash: saphir-hash's BLAKE256.
 */
public class Blake256 extends fr.cryptohash.BLAKE256 implements Digest {
}
