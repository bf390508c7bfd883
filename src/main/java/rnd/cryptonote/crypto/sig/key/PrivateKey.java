package rnd.cryptonote.crypto.sig.key;

public class PrivateKey implements Key {
	@Override
	public byte[] getEncoded() {
		throw new UnsupportedOperationException();
	}
}
