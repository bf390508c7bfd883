/*
 * Supplies, for a transaction input, an array of public keys, an index into that array, and a
 * private key.
 */
package rnd.cryptonote.core.data.tx;

import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.crypto.sig.key.PrivateKey;
import rnd.cryptonote.crypto.sig.key.PublicKey;

public interface TransactionInputKeysProvider {

    PublicKey[] getPublicKeys(Input input);

    int getPublicKeyIndex(Input input);

    PrivateKey getPrivateKey(Input input);

}
