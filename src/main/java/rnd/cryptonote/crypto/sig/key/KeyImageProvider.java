package rnd.cryptonote.crypto.sig.key;

/**
 * Interface to get a key image from a key pair.
 */
public interface KeyImageProvider {
	/**
	 * Computes the key image for the given key pair.
	 * 
	 * @param pvtKey
	 *            The private key
	 * @param pubKey
	 *            The public counterpart of the private key
	 * @return The key image bytes
	 */
	public byte[] getKeyImage(PrivateKey pvtKey, PublicKey pubKey);
}
