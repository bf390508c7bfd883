/*
 * Converts a generation input to and from a stream. Its only field is the height, which is written
 * through the serialization context and read back directly with Varint.read, so both sides match
 * only while the context encodes a long the way Varint.read decodes it.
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
import rnd.cryptonote.core.data.tx.structure.GenInput;

public class GenInputSerializer implements Serializer<GenInput>, Deserializer<GenInput> {

    @Override
    public void serialize(GenInput genInput, OutputStream out, SerializationContext context) throws IOException {
        long height = genInput.getHeight();
        context.writeObject(height, out);
    }

    @Override
    public GenInput deserialize(InputStream inputStream, DeserializationContext context) throws IOException {
        Varint height = Varint.read(inputStream);
        return new GenInput(height.getValue());
    }
}
