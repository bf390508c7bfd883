/*
 * Pairs a private key with a public key. Both references are fixed at construction and read back
 * unchanged.
 */
package rnd.cryptonote.crypto.sig.key;

public class KeyPair {
	private final PrivateKey privateKey;
	private final PublicKey publicKey;

	public KeyPair(PrivateKey privateKey, PublicKey publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}
}
