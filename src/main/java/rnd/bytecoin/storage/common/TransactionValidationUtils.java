/*
 * Verifies a transaction's input signatures. The ToKeyInput inputs are picked out in order and
 * paired by position with the transaction's signatures. For each input, the referenced outputs are
 * fetched through the OutputProvider and their public keys are decoded by the KeyFactory. The key
 * set is then checked by Signature against the serialized prefix and the input's key image. A
 * count mismatch, missing output, undecodable key or failed check throws
 * InvalidTransactionException.
 */
package rnd.bytecoin.storage.common;

import java.util.ArrayList;

import javax.transaction.InvalidTransactionException;

import rnd.cryptonote.core.data.common.DataUtils;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.KeyImage;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;
import rnd.cryptonote.crypto.sig.Signature;
import rnd.cryptonote.crypto.sig.key.InvalidKeyException;
import rnd.cryptonote.crypto.sig.key.KeyFactory;
import rnd.cryptonote.crypto.sig.key.PublicKey;

public class TransactionValidationUtils {
    public static void verifyTransactionSignatures(Transaction transaction,
                                                   OutputProvider outputProvider, Signature signature,
                                                   KeyFactory keyFactory) throws InvalidTransactionException {

        byte[][] signatures = transaction.getSignatures();
        ToKeyInput[] inputs = selectToKeyInputs(transaction.getPrefix().getInputs());

        // Signatures pair only with key inputs, so inputs of other kinds carry none. A count
        // mismatch rejects the transaction before any output lookup.
        if (signatures.length != inputs.length) {
            throw new InvalidTransactionException("Number of signatures doesn't match transaction inputs number.");
        }

        for (int i = 0; i < signatures.length; i++) {
            final byte[] inputSignature = signatures[i];
            final ToKeyInput toKeyInput = inputs[i];
            final KeyImage keyImage = toKeyInput.getKeyImage();

            // Offsets are held packed; unpacking gives one index per referenced output, each
            // looked up under this input's amount.
            final long[] keyOffsets = DataUtils.unpackKeyOffsets(toKeyInput.getKeyOffsets());
            final PublicKey[] publicKeys = new PublicKey[keyOffsets.length];

            for (int j = 0; j < keyOffsets.length; j++) {
                try {
                    Output output = outputProvider.findOutput(toKeyInput.getAmount(), keyOffsets[j]);

                    publicKeys[j] = keyFactory.decodePublicKey(output.getTarget().getPublicKey());
                } catch (NothingFoundException e) {
                    // The reported number is the position among key inputs only, which can differ
                    // from the position among all inputs.
                    throw new InvalidTransactionException("Cannot find some output for input number: " + i);
                } catch (InvalidKeyException e) {
                    throw new InvalidTransactionException("Cannot restore public key of some output for input number: " + i);
                }
            }

            if (!signature.verifySignature(transaction.prefixToByteArray(), publicKeys, keyImage.getImage(), inputSignature)) {
                throw new InvalidTransactionException("Signature verification failed for input number: " + i);
            }
        }
    }

    private static ToKeyInput[] selectToKeyInputs(Input[] inputs) {
        final ArrayList<ToKeyInput> toKeyInputsList = new ArrayList<ToKeyInput>(inputs.length);
        for (Input input : inputs) {
            if (input instanceof ToKeyInput) {
                toKeyInputsList.add((ToKeyInput) input);
            }
        }

        // Keeps the original input order, which the positional pairing with signatures depends on.
        return toKeyInputsList.toArray(new ToKeyInput[toKeyInputsList.size()]);
    }

}
