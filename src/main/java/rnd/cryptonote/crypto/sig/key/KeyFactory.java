package rnd.cryptonote.crypto.sig.key;

public class KeyFactory {
	public PrivateKey generatePrivateKey() {
		throw new UnsupportedOperationException();
	}

	public PublicKey generatePublicKey(PrivateKey privateKey) {
		throw new UnsupportedOperationException();
	}

	public KeyPair generateKeyPair() {
		throw new UnsupportedOperationException();
	}

	public PrivateKey decodePrivateKey(byte[] encoded) throws InvalidKeyException {
		throw new UnsupportedOperationException();
	}

	public PublicKey decodePublicKey(byte[] encoded) throws InvalidKeyException {
		throw new UnsupportedOperationException();
	}
}
