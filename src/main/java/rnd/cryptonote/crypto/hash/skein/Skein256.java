package rnd.cryptonote.crypto.hash.skein;

import rnd.cryptonote.crypto.hash.Digest;

/**
 * CryptoNight final hash: saphir-hash's Skein256.
 */
public class Skein256 extends fr.cryptohash.Skein256 implements Digest {
}
