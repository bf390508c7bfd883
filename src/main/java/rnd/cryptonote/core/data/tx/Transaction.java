/*
 * Models a transaction as a prefix plus, for signed transactions, one raw signature byte array per
 * input, and converts it to and from bytes. One shared serialization context and one shared
 * deserialization context are built once when the class loads. The create method signs the
 * serialized prefix for each input. The readFrom method parses a prefix and then reads signature
 * bytes whose sizes come from that prefix, and writeTo emits the same layout. Every constructed
 * instance hashes its full serialized form with Keccak1600 into an id, which alone decides
 * equality.
 */
package rnd.cryptonote.core.data.tx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import rnd.cryptonote.core.data.common.io.DeserializationContext;
import rnd.cryptonote.core.data.common.io.SerializationContext;
import rnd.cryptonote.core.data.common.io.serialization.IntSerializer;
import rnd.cryptonote.core.data.common.io.serialization.LongSerializer;
import rnd.cryptonote.core.data.tx.io.serialization.GenInputSerializer;
import rnd.cryptonote.core.data.tx.io.serialization.InputSerializer;
import rnd.cryptonote.core.data.tx.io.serialization.KeyImageSerializer;
import rnd.cryptonote.core.data.tx.io.serialization.OutputSerializer;
import rnd.cryptonote.core.data.tx.io.serialization.TargetSerializer;
import rnd.cryptonote.core.data.tx.io.serialization.ToKeyInputSerializer;
import rnd.cryptonote.core.data.tx.io.serialization.TransactionPrefixSerializer;
import rnd.cryptonote.core.data.tx.structure.GenInput;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.KeyImage;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.Target;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefix;
import rnd.cryptonote.crypto.hash.keccak.Keccak1600;
import rnd.cryptonote.crypto.sig.Signature;
import rnd.cryptonote.crypto.sig.key.PrivateKey;
import rnd.cryptonote.crypto.sig.key.PublicKey;

public class Transaction {

    public static final int VERSION = 1;

    /**
     * Both contexts are static and shared by every instance, so all transactions use the same
     * serializer set.
     */
    private static final SerializationContext SERIALIZATION_CONTEXT;
    private static final DeserializationContext DESERIALIZATION_CONTEXT;

    private final TransactionPrefix prefix;

    /**
     * For non-base transactions only.
     */
    private final byte[][] signatures;

    /**
     * Keccak1600 digest of prefix bytes followed by signature bytes, fixed once in the
     * constructor.
     */
    private final byte[] id;


    static {
        // Each serializer instance is registered in both contexts, so the same object handles
        // writing and reading of its type.
        InputSerializer inputSerializer = new InputSerializer();
        GenInputSerializer genInputSerializer = new GenInputSerializer();
        ToKeyInputSerializer toKeyInputSerializer = new ToKeyInputSerializer();
        OutputSerializer outputSerializer = new OutputSerializer();
        TargetSerializer targetSerializer = new TargetSerializer();
        KeyImageSerializer keyImageSerializer = new KeyImageSerializer();
        TransactionPrefixSerializer transactionPrefixSerializer = new TransactionPrefixSerializer();

        // Long and Integer get serializers here but no matching deserializers in the reading
        // context below.
        SERIALIZATION_CONTEXT = SerializationContext.createContextBuilder()
                                                .addSerializer(Long.class, new LongSerializer())
                                                .addSerializer(Integer.class, new IntSerializer())
                                                .addSerializer(Input.class, inputSerializer)
                                                .addSerializer(GenInput.class, genInputSerializer)
                                                .addSerializer(ToKeyInput.class, toKeyInputSerializer)
                                                .addSerializer(Output.class, outputSerializer)
                                                .addSerializer(Target.class, targetSerializer)
                                                .addSerializer(KeyImage.class, keyImageSerializer)
                                                .addSerializer(TransactionPrefix.class, transactionPrefixSerializer)
                                                .createContext();

        DESERIALIZATION_CONTEXT = DeserializationContext.createContextBuilder()
                .addDeserializer(Input.class, inputSerializer)
                .addDeserializer(GenInput.class, genInputSerializer)
                .addDeserializer(ToKeyInput.class, toKeyInputSerializer)
                .addDeserializer(Output.class, outputSerializer)
                .addDeserializer(Target.class, targetSerializer)
                .addDeserializer(KeyImage.class, keyImageSerializer)
                .addDeserializer(TransactionPrefix.class, transactionPrefixSerializer)
                .createContext();
    }



    /**
     * The fields must be assigned before computeIdentifier runs, because it serializes them
     * through toByteArray; a null signatures array marks a base transaction.
     */
    private Transaction(TransactionPrefix prefix, byte[][] signatures) {
        this.prefix = prefix;
        this.signatures = signatures;
        this.id = computeIdentifier();
    }

    public static SerializationContext getSerializationContext() {
        return SERIALIZATION_CONTEXT;
    }

    public static DeserializationContext getDeserializationContext() {
        return DESERIALIZATION_CONTEXT;
    }

    public TransactionPrefix getPrefix() {
        return prefix;
    }

    /**
     * Returns the internal array itself; the id was computed once, so later changes to these bytes
     * are not reflected in getId or equals.
     */
    public byte[][] getSignatures() {
        return signatures;
    }

    /**
     * Serializes the prefix once, then signs those same bytes for every input using keys supplied
     * by the provider. Serialization failure is rethrown as TransactionException.
     */
    public static Transaction create(TransactionPrefix txPrefix, TransactionInputKeysProvider inputKeysProvider)
                                                                                        throws TransactionException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            SERIALIZATION_CONTEXT.writeObject(txPrefix, os);
        } catch (IOException e) {
            throw new TransactionException("Cannot serialize transaction prefix.", e);
        }

        // The signed message is the prefix alone, so no signature covers another signature.
        byte[] bytesToSign = os.toByteArray();
        // Sized by getInputNum but filled by walking getInputs, one slot per array element.
        byte[][] signatures = new byte[txPrefix.getInputNum()][];

        Signature signature = new Signature();
        Input[] inputs = txPrefix.getInputs();
        for (int i = 0; i < inputs.length; i++) {
            Input input = inputs[i];
            PublicKey[] publicKeys = inputKeysProvider.getPublicKeys(input);
            PrivateKey secretKey = inputKeysProvider.getPrivateKey(input);
            int publicKeyIndex = inputKeysProvider.getPublicKeyIndex(input);

            // Each input gets a signature built from its own ring of public keys and the position
            // of the signer's key within that ring.
            signatures[i] = signature.generateSignature(bytesToSign, publicKeys, publicKeyIndex, secretKey);
        }

        return new Transaction(txPrefix, signatures);
    }

    /**
     * The prefix is checked first; with null signatures, writeTo emits only the prefix and the id
     * is the hash of the prefix bytes alone.
     */
    public static Transaction createBaseTransaction(TransactionPrefix txPrefix) throws TransactionException {
        validateBaseTransactionPrefix(txPrefix);
        return new Transaction(txPrefix, null);
    }

    /**
     * Accepts only a prefix with exactly one input whose type is TXIN_GEN; for example, a prefix
     * with two inputs is rejected with the count 2 in the message.
     */
    public static void validateBaseTransactionPrefix(TransactionPrefix txPrefix) throws TransactionException {
        if(txPrefix.getInputNum() != 1) {
            throw new TransactionException(
                    "Base transaction contains illegal number of inputs: " + txPrefix.getInputNum());
        }

        Input input = txPrefix.getInputs()[0];
        if(input.getType() != Input.Type.TXIN_GEN) {
            throw new TransactionException(
                    "Cannot create base transaction, invalid input type: " + input.getType());
        }
    }

    public static Transaction readFrom(byte[] bytes) throws IOException {
        return readFrom(new ByteArrayInputStream(bytes));
    }

    /**
     * Expects the prefix followed directly by concatenated signature bytes with no length markers,
     * so every signature size must be derived from the prefix.
     */
    public static Transaction readFrom(InputStream in) throws IOException {
        TransactionPrefix txPrefix = DESERIALIZATION_CONTEXT.readObject(in, TransactionPrefix.class);

        Input[] inputs = txPrefix.getInputs();
        // Only TXIN_TO_KEY inputs carry signature bytes; other input types contribute none.
        int sigNum = 0;
        for(Input input : inputs) {
            if(input.getType() == Input.Type.TXIN_TO_KEY) {
                ++sigNum;
            }
        }

        // Stays null when no input needs a signature, matching the state produced by
        // createBaseTransaction.
        byte[][] signatures = null;
        if(sigNum > 0) {
            signatures = new byte[sigNum][];

            int sigIndex = 0;
            for(Input input : inputs) {
                if (input.getType() == Input.Type.TXIN_TO_KEY) {
                    int keyOffsetsNum = ((ToKeyInput) input).getKeyOffsets().length;
                    // The upper bound keeps keyOffsetsNum * 64 within int range: Integer.MAX_VALUE
                    // / 64 is 33554431, and 33554431 * 64 is 2147483584.
                    if (keyOffsetsNum < 0 || keyOffsetsNum > Integer.MAX_VALUE / 64) {
                        throw new IOException("Invalid number of key offsets: " + keyOffsetsNum);
                    }
                    signatures[sigIndex++] = new byte[keyOffsetsNum * 64]; // size of the signature array equals size of offset array
                }
            }

            for(byte[] signature : signatures) {
                // readNBytes keeps reading until the requested length is filled or the stream
                // ends, so a shorter count means the input was truncated.
                int actualRead = in.readNBytes(signature, 0, signature.length);
                if (actualRead != signature.length) {
                    throw new IOException("Premature end of input stream. Cannot read transaction signatures.");
                }
            }
        }
        return new Transaction(txPrefix, signatures);
    }

    /**
     * Writes the same layout readFrom parses: the prefix, then each signature's bytes in input
     * order with no separators.
     */
    public void writeTo(OutputStream out) throws IOException {
        SERIALIZATION_CONTEXT.writeObject(prefix, out);
        if(signatures != null) {
            for(byte[] signature : signatures) {
                out.write(signature);
            }
        }
    }

    /**
     * Used by computeIdentifier, so the id covers signatures as well as the prefix.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch(IOException e) {
            // Should never happen.
            throw new IllegalStateException("Cannot happen.", e);
        }
        return out.toByteArray();
    }

    /**
     * Produces only the prefix bytes, the same serialization that create signs.
     */
    public byte[] prefixToByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            SERIALIZATION_CONTEXT.writeObject(getPrefix(), out);
        } catch(IOException e) {
            // Should never happen.
            throw new IllegalStateException("Cannot happen.", e);
        }
        return out.toByteArray();
    }

    /**
     * Runs from the constructor, hashing the complete serialized transaction.
     */
    private byte[] computeIdentifier() {
        Keccak1600 keccak1600 = new Keccak1600();
        keccak1600.update(toByteArray());
        return keccak1600.digest();
    }

    public byte[] getId() {
        return id;
    }

    /**
     * Two transactions are equal exactly when their ids match, that is, when their serialized
     * bytes hash the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Transaction that = (Transaction) o;
        return Arrays.equals(id, that.id);
    }

    /**
     * Hashes the id array, consistent with equals.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }
}
