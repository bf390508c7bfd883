/*
 * Keeps, for each transaction input, an array of public keys, an index into that array and a
 * private key. Callers fill it with add and read those values back through the provider's getters.
 */
package rnd.cryptonote.core.data.tx;

import java.util.HashMap;
import java.util.Map;

import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.crypto.sig.key.PrivateKey;
import rnd.cryptonote.crypto.sig.key.PublicKey;

public class BasicTransactionInputKeysProvider implements TransactionInputKeysProvider {

    /**
     * Lookups use Input's equals and hashCode, so a second add with an equal input replaces the
     * earlier entry.
     */
    private final Map<Input, Entry> inputEntryMap = new HashMap<>();

    /**
     * The array reference is stored as given, and the index is not checked against its length.
     */
    public void add(Input input, PublicKey[] publicKeys, int publicKeyIndex, PrivateKey privateKey) {
        inputEntryMap.put(input, new Entry(publicKeys, publicKeyIndex, privateKey));
    }

    @Override
    public PublicKey[] getPublicKeys(Input input) {
        // Each getter dereferences the map result directly, so asking about an input never passed
        // to add throws NullPointerException.
        return inputEntryMap.get(input).getPublicKeys();
    }

    @Override
    public int getPublicKeyIndex(Input input) {
        return inputEntryMap.get(input).getPublicKeyIndex();
    }

    @Override
    public PrivateKey getPrivateKey(Input input) {
        return inputEntryMap.get(input).getPrivateKey();
    }

    private static class Entry {
        private final PublicKey[] publicKeys;
        private final int publicKeyIndex;
        private final PrivateKey privateKey;

        public Entry(PublicKey[] publicKeys, int publicKeyIndex, PrivateKey privateKey) {
            this.publicKeys = publicKeys;
            this.publicKeyIndex = publicKeyIndex;
            this.privateKey = privateKey;
        }

        public PublicKey[] getPublicKeys() {
            return publicKeys;
        }

        public int getPublicKeyIndex() {
            return publicKeyIndex;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }
    }
}
