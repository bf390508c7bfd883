package rnd.cryptonote.crypto.sig;

import rnd.cryptonote.crypto.sig.key.PrivateKey;
import rnd.cryptonote.crypto.sig.key.PublicKey;

public class Signature {
	public byte[] generateSignature(byte[] prefix, PublicKey[] publicKeys, int secretIndex, PrivateKey secretKey) {
		throw new UnsupportedOperationException();
	}

	public boolean verifySignature(byte[] prefix, PublicKey[] publicKeys, byte[] keyImage, byte[] signature) {
		throw new UnsupportedOperationException();
	}
}
