/*
 * Encodes an output target as a one-byte type marker followed by a 32-byte public key, and decodes
 * them in the same order. End of stream and an unrecognised marker both become IOException, so
 * callers get a single failure type.
 */
package rnd.cryptonote.core.data.tx.io.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rnd.cryptonote.core.data.common.io.DeserializationContext;
import rnd.cryptonote.core.data.common.io.Deserializer;
import rnd.cryptonote.core.data.common.io.SerializationContext;
import rnd.cryptonote.core.data.common.io.Serializer;
import rnd.cryptonote.core.data.tx.structure.Target;

public class TargetSerializer implements Serializer<Target>, Deserializer<Target> {

    private static final int PUBLIC_KEY_IN_BYTES = 32;

    @Override
    public void serialize(Target target, OutputStream out, SerializationContext context) throws IOException {
        // write(int) keeps only the low eight bits of the marker, which matches the single byte
        // that deserialize reads back.
        out.write(target.getType().getMarker());
        out.write(target.getPublicKey());
    }

    @Override
    public Target deserialize(InputStream inputStream, DeserializationContext context) throws IOException {
        // read returns the byte as 0 to 255, or -1 at end of stream, so the -1 check has to come
        // before the cast to byte.
        int read = inputStream.read();
        if (read == -1) {
            throw new IOException(String.format("Cannot deserialize type: %s. Premature end of input stream.", Target.class));
        }

        Target.Type type;
        try {
            type = Target.Type.resolve((byte) read);
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown target type.", e);
        }

        byte[] publicKey = new byte[PUBLIC_KEY_IN_BYTES];
        read = inputStream.readNBytes(publicKey, 0, publicKey.length);
        if (read != publicKey.length) {
            throw new IOException("Cannot read target public key. Premature end of input stream. " +
                "Actual read bytes: " + read);
        }

        return new Target(type, publicKey);
    }
}
