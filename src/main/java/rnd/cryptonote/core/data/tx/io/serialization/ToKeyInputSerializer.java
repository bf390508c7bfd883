/*
 * Serializes an input that spends earlier outputs as the amount, then a count of key offsets, then
 * each offset, then the key image, which is handed to the context. Deserialize reads the same
 * fields in the same order with Varint.read, asks the context for a KeyImage, and fills a new
 * ToKeyInput through its setters.
 */
package rnd.cryptonote.core.data.tx.io.serialization;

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
import rnd.cryptonote.core.data.tx.structure.KeyImage;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;

public class ToKeyInputSerializer implements Serializer<ToKeyInput>, Deserializer<ToKeyInput> {

    @Override
    public void serialize(ToKeyInput input, OutputStream out, SerializationContext context) throws IOException {
        context.writeObject(input.getAmount(), out);

        long[] keyOffsets = input.getKeyOffsets();
        // The count goes before the offsets so the reader knows how many Varints to consume. For
        // an empty array only the count 0 is written.
        context.writeObject(keyOffsets.length, out);
        for (long keyOffset : keyOffsets) {
            context.writeObject(keyOffset, out);
        }

        context.writeObject(input.getKeyImage(), out);
    }

    @Override
    public ToKeyInput deserialize(InputStream inputStream, DeserializationContext context) throws IOException {
        Varint amount = Varint.read(inputStream);

        Varint keyOffsetsNum = Varint.read(inputStream);
        int keyOffsetsCount = keyOffsetsNum.getIntValue();
        // A count that comes out negative as an int is rejected here. Otherwise the loop would run
        // zero times and the offset bytes that follow would be read as the key image.
        if (keyOffsetsCount < 0) {
            throw new IOException("Invalid number of key offsets: " + keyOffsetsNum.getValue());
        }
        List<Long> keyOffsetList = new ArrayList<>();
        for (int i = 0; i < keyOffsetsCount; i++) {
            keyOffsetList.add(Varint.read(inputStream).getValue());
        }
        long[] keyOffsets = new long[keyOffsetList.size()];
        for (int i = 0; i < keyOffsets.length; i++) {
            keyOffsets[i] = keyOffsetList.get(i);
        }

        KeyImage keyImage = context.readObject(inputStream, KeyImage.class);

        ToKeyInput toKeyInput = new ToKeyInput();
        toKeyInput.setAmount(amount.getValue());
        toKeyInput.setKeyOffsets(keyOffsets);
        toKeyInput.setKeyImage(keyImage);

        return toKeyInput;
    }
}
