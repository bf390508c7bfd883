package rnd.cryptonote.crypto.sig.key;

public class KeyPair {
	public PrivateKey getPrivateKey() {
		throw new UnsupportedOperationException();
	}

	public PublicKey getPublicKey() {
		throw new UnsupportedOperationException();
	}
}
