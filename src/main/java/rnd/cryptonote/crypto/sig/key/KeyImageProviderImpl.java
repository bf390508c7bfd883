package rnd.cryptonote.crypto.sig.key;

import rnd.cryptonote.crypto.hash.keccak.Keccak1600;

/**
 * Key images I = x·Hp(P), where Hp maps a key to a curve point.
 */
public class KeyImageProviderImpl implements KeyImageProvider, KeyHashProvider {
	@Override
	public byte[] getKeyImage(PrivateKey pvtKey, PublicKey pubKey) {
		PublicKey hashPoint = KeyFactory.point(hash(pubKey));
		return KeyFactory.combine(pvtKey.getEncoded(), hashPoint, KeyFactory.ZERO, KeyFactory.BASE).getEncoded();
	}

	/**
	 * Hp(P): Keccak-256 of the key, hashed again until it encodes a curve point, times 8.
	 */
	@Override
	public byte[] hash(PublicKey key) {
		Keccak1600 keccak = new Keccak1600();
		byte[] candidate = key.getEncoded();
		while (true) {
			keccak.reset();
			keccak.update(candidate);
			candidate = keccak.digest();
			try {
				PublicKey point = KeyFactory.point(candidate);
				return KeyFactory.combine(KeyFactory.EIGHT, point, KeyFactory.ZERO, KeyFactory.BASE).getEncoded();
			} catch (IllegalArgumentException e) {
				// not a curve point: hash again
			}
		}
	}
}
