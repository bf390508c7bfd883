package rnd.cryptonote.crypto.sig.key;

public class PublicKey implements Key {
	@Override
	public byte[] getEncoded() {
		throw new UnsupportedOperationException();
	}
}
