/*
 * Writes and reads the transaction prefix in a fixed order: version, unlock time, input count and
 * inputs, output count and outputs, then extra length and extra bytes. Inputs and outputs are
 * written under their declared base type and read back through the context by that same base type,
 * so the context picks the concrete kind. Deserialize checks the version first and rejects any
 * other value. It then assembles the result with TransactionPrefixBuilder.
 */
package rnd.cryptonote.core.data.tx.io.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.common.io.DeserializationContext;
import rnd.cryptonote.core.data.common.io.Deserializer;
import rnd.cryptonote.core.data.common.io.SerializationContext;
import rnd.cryptonote.core.data.common.io.Serializer;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefix;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefixBuilder;

public class TransactionPrefixSerializer implements Serializer<TransactionPrefix>, Deserializer<TransactionPrefix> {

    @Override
    public void serialize(TransactionPrefix tx, OutputStream out, SerializationContext context) throws IOException {
        // The version written is always the constant rather than a value taken from tx, and it is
        // the same value that deserialize requires.
        context.writeObject(Transaction.VERSION, out);
        context.writeObject(tx.getUnlockTime(), out);
        context.writeObject(tx.getInputNum(), out);
        for (Input input : tx.getInputs()) {
            context.writeObject(input, Input.class, out);
        }
        context.writeObject(tx.getOutputNum(), out);
        for (Output output : tx.getOutputs()) {
            context.writeObject(output, Output.class, out);
        }

        int extraSize = tx.getExtraSize();

        // The extra length is written even when it is zero. The bytes follow only for a positive
        // length, so an empty extra costs just the length field.
        context.writeObject(extraSize, out);
        if (extraSize > 0) {
            out.write(tx.getExtra());
        }
    }

    @Override
    public TransactionPrefix deserialize(InputStream inputStream, DeserializationContext context) throws IOException {
        Varint version = Varint.read(inputStream);

        if (version.getIntValue() != Transaction.VERSION) {
            throw new IOException("Cannot read transactions of version: " + version.getValue());
        }

        Varint unlockTime = Varint.read(inputStream);
        Varint inputsNum = Varint.read(inputStream);

        int inputsCount = inputsNum.getIntValue();
        if (inputsCount < 0) {
            throw new IOException("Invalid number of inputs: " + inputsNum.getValue());
        }
        List<Input> inputList = new ArrayList<>();
        for (int i = 0; i < inputsCount; i++) {
            inputList.add(context.readObject(inputStream, Input.class));
        }
        Input[] inputs = inputList.toArray(new Input[0]);

        Varint outputsNum = Varint.read(inputStream);

        int outputsCount = (int) outputsNum.getValue();
        if (outputsCount < 0) {
            throw new IOException("Invalid number of outputs: " + outputsNum.getValue());
        }
        List<Output> outputList = new ArrayList<>();
        for (int i = 0; i < outputsCount; i++) {
            Output output = context.readObject(inputStream, Output.class);
            // Each output gets its zero-based position in this transaction, so the third output
            // read gets 2. This index is not taken from the stream.
            output.setNumber(i);
            outputList.add(output);
        }
        Output[] outputs = outputList.toArray(new Output[0]);

        Varint extraBytesNum = Varint.read(inputStream);
        int extraLen = extraBytesNum.getIntValue();
        if (extraLen < 0) {
            throw new IOException("Invalid extra field size: " + extraBytesNum.getValue());
        }

        // extra stays null, not an empty array, when the declared length is 0.
        byte[] extra = null;
        if (extraLen != 0) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The chunk is capped at 8192 bytes so a huge declared length does not allocate
            // everything up front. The bytes are copied in pieces: 20000 bytes arrive as 8192,
            // 8192 and 3616 when each read fills its request.
            byte[] chunk = new byte[Math.min(extraLen, 8192)];
            int total = 0;
            while (total < extraLen) {
                int read = inputStream.read(chunk, 0, Math.min(chunk.length, extraLen - total));
                if (read == -1) {
                    throw new IOException("Cannot read extra field. Bytes expected: " + extraLen + ", actual read: " + total);
                }
                buffer.write(chunk, 0, read);
                total += read;
            }
            extra = buffer.toByteArray();
        }

        return new TransactionPrefixBuilder()
            .setUnlockTime(unlockTime.getValue())
            .setInputs(inputs)
            .setOutputs(outputs)
            .setExtra(extra)
            .createTransactionPrefix();
    }
}
