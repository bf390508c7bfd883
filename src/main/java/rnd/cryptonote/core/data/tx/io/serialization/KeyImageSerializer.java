/*
 * Writes a key image as its raw bytes with no length prefix, and reads it back as exactly 32
 * bytes, so the format depends on every image being 32 bytes long.
 */
package rnd.cryptonote.core.data.tx.io.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rnd.cryptonote.core.data.common.io.DeserializationContext;
import rnd.cryptonote.core.data.common.io.Deserializer;
import rnd.cryptonote.core.data.common.io.SerializationContext;
import rnd.cryptonote.core.data.common.io.Serializer;
import rnd.cryptonote.core.data.tx.structure.KeyImage;

public class KeyImageSerializer implements Serializer<KeyImage>, Deserializer<KeyImage> {

    @Override
    public void serialize(KeyImage keyImage, OutputStream out, SerializationContext context) throws IOException {
        out.write(keyImage.getImage());
    }

    @Override
    public KeyImage deserialize(InputStream inputStream, DeserializationContext context) throws IOException {
        byte[] keyImage = new byte[32];

        // readNBytes blocks until 32 bytes arrive or the stream ends, so a shorter count here
        // means the input ended; it is not a partial read to retry.
        int read = inputStream.readNBytes(keyImage, 0, keyImage.length);
        if (read != keyImage.length) {
            throw new IOException("Cannot read key image. Premature end of input stream. " +
                "Read bytes: " + read + ", expected: " + keyImage.length);
        }

        return new KeyImage(keyImage);
    }
}
