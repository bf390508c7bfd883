/*
 * Writes and reads a block in a fixed order: the header, then the base transaction, then a varint
 * count followed by that many raw 32-byte transaction ids. The header goes through the context's
 * registered Header serializer, while the base transaction uses its own stream methods. Serialize
 * and deserialize must keep the same field order.
 */
package rnd.cryptonote.core.data.block.io.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.block.structure.Header;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.common.io.DeserializationContext;
import rnd.cryptonote.core.data.common.io.Deserializer;
import rnd.cryptonote.core.data.common.io.SerializationContext;
import rnd.cryptonote.core.data.common.io.Serializer;
import rnd.cryptonote.core.data.tx.Transaction;

/**
 * Block serialization routines.
 */
public class BlockSerializer implements Serializer<Block>, Deserializer<Block> {

  @Override
  public void serialize(Block block, OutputStream out, SerializationContext context) throws IOException {
    context.writeObject(block.getHeader(), out);
    // write base transaction
    block.getBaseTransaction().writeTo(out);
    int txNum = block.getTxNum();
    Varint.valueOf(txNum).writeTo(out);
    // A zero count writes no ids, and deserialize then returns a block with a null id list rather
    // than an empty one.
    if (txNum > 0) {
      for (byte[] txId : block.getTxIds()) {
        // Ids are written with no length prefix, so each must be exactly 32 bytes for the reader
        // to stay aligned.
        out.write(txId);
      }
    }
  }

  @Override
  public Block deserialize(InputStream inputStream, DeserializationContext context) throws IOException {
    Header header = context.readObject(inputStream, Header.class);

    Transaction baseTx = Transaction.readFrom(inputStream);

    Varint txNum = Varint.read(inputStream);

    List<byte[]> txIds = null;
    if (txNum.getIntValue() > 0) {
      txIds = new ArrayList<>();

      for (int i = 0; i < txNum.getIntValue(); i++) {
        byte[] txId = new byte[32];
        // readNBytes blocks until 32 bytes arrive or the stream ends, so a short count means
        // truncated input.
        int read = inputStream.readNBytes(txId, 0, txId.length);
        if (read != txId.length) {
          throw new IOException("Cannot read transaction id. Premature end of input stream.");
        }
        txIds.add(txId);
      }
    }

    return new Block(header, baseTx, txIds);
  }
}
