package rnd.cryptonote.crypto.sig.key;

public interface KeyHashProvider {
	/**
	 * Provides a hash of the given Key.
	 * 
	 * @param key  The key whose hash we are to compute
	 */
	public byte[] hash(PublicKey key);
}
