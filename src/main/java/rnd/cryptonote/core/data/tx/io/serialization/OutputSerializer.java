/*
 * Converts a transaction output to bytes as its amount followed by its target, and back. Writing
 * sends both fields through the context. Reading takes the amount directly as a Varint and the
 * target through the context, so the amount's written form and the field order must stay in step
 * between the two methods.
 */
package rnd.cryptonote.core.data.tx.io.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.common.io.DeserializationContext;
import rnd.cryptonote.core.data.common.io.Deserializer;
import rnd.cryptonote.core.data.common.io.SerializationContext;
import rnd.cryptonote.core.data.common.io.Serializer;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.Target;

public class OutputSerializer implements Serializer<Output>, Deserializer<Output> {

    @Override
    public void serialize(Output output, OutputStream out, SerializationContext context) throws IOException {
        context.writeObject(output.getAmount(), out);
        context.writeObject(output.getTarget(), out);
    }

    @Override
    public Output deserialize(InputStream inputStream, DeserializationContext context) throws IOException {
        Varint amount = Varint.read(inputStream);
        Target target = context.readObject(inputStream, Target.class);

        Output output = new Output();
        // Only the numeric value of the Varint is kept on the output.
        output.setAmount(amount.getValue());
        output.setTarget(target);

        return output;
    }
}
