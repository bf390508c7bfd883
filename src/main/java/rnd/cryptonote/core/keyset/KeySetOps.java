package rnd.cryptonote.core.keyset;

import rnd.cryptonote.crypto.sig.key.KeyPair;
import rnd.cryptonote.crypto.sig.key.PrivateKey;
import rnd.cryptonote.crypto.sig.key.PublicKey;

public class KeySetOps {

    public KeySetOps(PrivateKey secretA, PrivateKey secretB, PublicKey publicA, PublicKey publicB) {
        throw new UnsupportedOperationException();
    }

    public static KeySetOps parseAddress(byte[] prefix, String address) {
        throw new UnsupportedOperationException();
    }

    public String toAddress(byte[] prefix) {
        throw new UnsupportedOperationException();
    }

    public PublicKey calculateToAddressKeys(KeyPair rR, int outputNumber) {
        throw new UnsupportedOperationException();
    }

    public PublicKey calculateFromViewKey(int outputNumber, PublicKey publicR) {
        throw new UnsupportedOperationException();
    }

    public PrivateKey calculateFromSpendKey(int outputNumber, PublicKey publicR) {
        throw new UnsupportedOperationException();
    }

    public PrivateKey getSecretA() {
        throw new UnsupportedOperationException();
    }

    public PrivateKey getSecretB() {
        throw new UnsupportedOperationException();
    }
}
