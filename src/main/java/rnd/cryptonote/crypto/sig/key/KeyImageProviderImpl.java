package rnd.cryptonote.crypto.sig.key;

public class KeyImageProviderImpl implements KeyImageProvider {
	@Override
	public byte[] getKeyImage(PrivateKey pvtKey, PublicKey pubKey) {
		throw new UnsupportedOperationException();
	}
}
