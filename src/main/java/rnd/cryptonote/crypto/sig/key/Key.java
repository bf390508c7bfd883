package rnd.cryptonote.crypto.sig.key;

/**
 * Basic structure that we expect a Key to have - return a byte encoded value.
 */
public interface Key {
	public byte[] getEncoded();
}
