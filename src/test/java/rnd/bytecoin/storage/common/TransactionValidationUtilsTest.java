/*
 * Builds a one-input transaction spending the middle member of a three-output ring owned by a
 * fresh key set. verifyTransactionSignatures must accept it when parsed from a whole byte array
 * and when parsed from a stream that yields one byte per read. Two altered copies of the bytes,
 * one with byte 1 changed and one with a different key image, must each be refused with
 * InvalidTransactionException. An anonymous OutputProvider serves the ring members by amount and
 * index to the verifier.
 */
package rnd.bytecoin.storage.common;

import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.transaction.InvalidTransactionException;

import org.junit.Test;

import rnd.cryptonote.core.data.common.DataUtils;
import rnd.cryptonote.core.data.common.io.TrickleInputStream;
import rnd.cryptonote.core.data.tx.BasicTransactionInputKeysProvider;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.extra.ExtraInfo;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.KeyImage;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.Target;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefix;
import rnd.cryptonote.core.keyset.KeySetOps;
import rnd.cryptonote.crypto.sig.Signature;
import rnd.cryptonote.crypto.sig.key.KeyFactory;
import rnd.cryptonote.crypto.sig.key.KeyImageProviderImpl;
import rnd.cryptonote.crypto.sig.key.KeyPair;
import rnd.cryptonote.crypto.sig.key.PrivateKey;
import rnd.cryptonote.crypto.sig.key.PublicKey;

public class TransactionValidationUtilsTest {

    private static final long AMOUNT = 3000000L;

    private final KeyFactory keyFactory = new KeyFactory();

    @Test
    public void ringSignedTransactionVerifiesAndTamperingIsRefused() throws Exception {
        KeyPair a = keyFactory.generateKeyPair();
        KeyPair b = keyFactory.generateKeyPair();
        KeySetOps owner = new KeySetOps(a.getPrivateKey(), b.getPrivateKey(), a.getPublicKey(), b.getPublicKey());
        // Random pair standing for the key of a transaction that paid the owner; its public half
        // later derives the owner's private key.
        KeyPair rR = keyFactory.generateKeyPair();

        // Ring of three outputs of the same amount; the owner's is the middle one.
        final Output[] ring = new Output[3];
        PublicKey[] publicKeys = new PublicKey[3];
        for (int i = 0; i < ring.length; i++) {
            // Members 0 and 2 are unrelated random keys. Member 1 is the owner's key derived from
            // rR with index 0, so only that member has a private key the owner can compute.
            publicKeys[i] = i == 1 ? owner.calculateToAddressKeys(rR, 0) : keyFactory.generateKeyPair().getPublicKey();
            ring[i] = new Output(AMOUNT, new Target(Target.Type.TXOUT_TO_KEY, publicKeys[i].getEncoded()), 0);
        }
        // Index i of AMOUNT is ring[i]. Any other amount, or an index of 3 or more, is not found.
        OutputProvider outputProvider = new OutputProvider() {
            @Override
            public Output findOutput(long amount, long index) throws NothingFoundException {
                if (amount != AMOUNT || index >= ring.length) {
                    throw new NothingFoundException();
                }
                return ring[(int) index];
            }
        };

        // x is the private key for publicKeys[1], derived from rR's public key with the same index
        // 0. The key image comes from x and that public key.
        PrivateKey x = owner.calculateFromSpendKey(0, rR.getPublicKey());
        byte[] keyImage = new KeyImageProviderImpl().getKeyImage(x, publicKeys[1]);
        ToKeyInput input = new ToKeyInput();
        input.setAmount(AMOUNT);
        input.setKeyImage(new KeyImage(keyImage));
        // Offsets 0, 1 and 2 name the three ring members by index.
        long[] offsets = {0, 1, 2};
        DataUtils.packKeyOffsets(offsets);
        input.setKeyOffsets(offsets);
        BasicTransactionInputKeysProvider keysProvider = new BasicTransactionInputKeysProvider();
        // The provider gets the ring keys, the real member's position 1 and its private key x,
        // from which Transaction.create takes what it needs to sign the input.
        keysProvider.add(input, publicKeys, 1, x);

        KeyPair txKey = keyFactory.generateKeyPair();
        // Spends AMOUNT into one output of AMOUNT - 1000000 back to the owner. It is keyed from a
        // new transaction key whose public half goes into the extra field.
        Output out = new Output(AMOUNT - 1000000L, new Target(Target.Type.TXOUT_TO_KEY,
                owner.calculateToAddressKeys(txKey, 0).getEncoded()), 0);
        Transaction tx = Transaction.create(new TransactionPrefix(0, new Input[]{input}, new Output[]{out},
                new ExtraInfo(txKey.getPublicKey().getEncoded())), keysProvider);

        Signature signature = new Signature();
        // Verifies parsed copies, not the created object, so the serialized form must carry
        // everything the check needs. The second parse goes through TrickleInputStream, so it must
        // loop over short reads.
        TransactionValidationUtils.verifyTransactionSignatures(Transaction.readFrom(tx.toByteArray()), outputProvider, signature, keyFactory);
        TransactionValidationUtils.verifyTransactionSignatures(Transaction.readFrom(new TrickleInputStream(tx.toByteArray())),
                outputProvider, signature, keyFactory);

        byte[] changedUnlockTime = tx.toByteArray();
        // Byte 1 of the serialized form is altered while the signatures are left as they were, so
        // the altered copy must fail.
        changedUnlockTime[1] = 1;
        assertRefused(Transaction.readFrom(changedUnlockTime), outputProvider, signature);

        // A key image built from a random private key replaces the real one where it first occurs.
        // It has the same length, so the altered bytes still parse.
        byte[] otherImage = new KeyImageProviderImpl().getKeyImage(keyFactory.generatePrivateKey(), publicKeys[1]);
        byte[] changedImage = tx.toByteArray();
        int imageAt = indexOf(changedImage, keyImage);
        System.arraycopy(otherImage, 0, changedImage, imageAt, otherImage.length);
        assertRefused(Transaction.readFrom(changedImage), outputProvider, signature);
    }

    private void assertRefused(Transaction tx, OutputProvider outputProvider, Signature signature) {
        try {
            TransactionValidationUtils.verifyTransactionSignatures(tx, outputProvider, signature, keyFactory);
            fail("Tampered transaction verified.");
        } catch (InvalidTransactionException expected) {
        }
    }

    /**
     * Compares each window of part's length in turn and returns the first match. It throws if part
     * never occurs, for example if the key image were not written verbatim.
     */
    private static int indexOf(byte[] bytes, byte[] part) {
        for (int i = 0; i + part.length <= bytes.length; i++) {
            if (Arrays.equals(part, Arrays.copyOfRange(bytes, i, i + part.length))) {
                return i;
            }
        }
        throw new IllegalStateException("Not found.");
    }
}
