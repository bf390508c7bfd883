package rnd.cryptonote.crypto.hash.grostl;

import rnd.cryptonote.crypto.hash.Digest;

/**
 * CryptoNight final hash: saphir-hash's Groestl256.
 */
public class Grostl256 extends fr.cryptohash.Groestl256 implements Digest {
}
