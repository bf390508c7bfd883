/*
 * Writes a Long to the output stream by wrapping it in a Varint and letting that Varint write
 * itself, without reading the context.
 */
package rnd.cryptonote.core.data.common.io.serialization;

import java.io.IOException;
import java.io.OutputStream;

import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.common.io.SerializationContext;
import rnd.cryptonote.core.data.common.io.Serializer;

public class LongSerializer implements Serializer<Long> {
    @Override
    public void serialize(Long obj, OutputStream out, SerializationContext context) throws IOException {
        new Varint(obj).writeTo(out);
    }
}
