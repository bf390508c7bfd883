/*
 * Reads and writes a transaction input as one marker byte naming its type, followed by a
 * type-specific body. The body is handed to the GenInput or ToKeyInput handler that the context
 * supplies. Both directions keep the same order, marker first, so each concrete handler deals only
 * with its own body.
 */
package rnd.cryptonote.core.data.tx.io.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rnd.cryptonote.core.data.common.io.DeserializationContext;
import rnd.cryptonote.core.data.common.io.Deserializer;
import rnd.cryptonote.core.data.common.io.SerializationContext;
import rnd.cryptonote.core.data.common.io.Serializer;
import rnd.cryptonote.core.data.tx.structure.GenInput;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;

public class InputSerializer implements Serializer<Input>, Deserializer<Input> {

    @Override
    public void serialize(Input input, OutputStream out, SerializationContext context) throws IOException {
        // The marker goes out before delegating, so the concrete serializer writes only the body.
        out.write(input.getType().getMarker());

        Serializer<Input> serializer;
        switch (input.getType()) {
            case TXIN_GEN:
                serializer = context.getSerializer(GenInput.class);
                break;

            case TXIN_TO_KEY:
                serializer = context.getSerializer(ToKeyInput.class);
                break;

            default:
                throw new IOException("Cannot serialize transaction input. Unknown type: " + input.getType());
        }

        serializer.serialize(input, out, context);
    }

    @Override
    public Input deserialize(InputStream inputStream, DeserializationContext context) throws IOException {
        // read returns -1 at end of stream and 0 to 255 otherwise. The cast to byte gives the
        // signed marker value, so 255 becomes -1.
        int markerByte = inputStream.read();
        if (markerByte == -1) {
            throw new IOException("Cannot deserialize input. Premature end of stream.");
        }

        Input.Type type;
        try {
            // An unrecognized marker surfaces as IOException, so callers handle it like any other
            // malformed stream.
            type = Input.Type.resolve((byte) markerByte);
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown input type", e);
        }

        Deserializer<? extends Input> deserializer;
        switch (type) {
            case TXIN_GEN:
                deserializer = context.getDeserializer(GenInput.class);
                break;

            case TXIN_TO_KEY:
                deserializer = context.getDeserializer(ToKeyInput.class);
                break;

            default:
                throw new IllegalStateException("Cannot happen.");
        }

        // The marker is already consumed, so the chosen deserializer starts reading at the body.
        return deserializer.deserialize(inputStream, context);
    }
}
