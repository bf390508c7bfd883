package rnd.cryptonote.crypto.hash.jh;

import rnd.cryptonote.crypto.hash.Digest;

/**
 * CryptoNight final hash: saphir-hash's JH256.
 */
public class JH256 extends fr.cryptohash.JH256 implements Digest {
}
