/*
 * Encodes a block header as three varints (major version, minor version, timestamp), then the raw
 * 32-byte previous block id and the raw 4-byte nonce, and decodes the same layout in the same
 * order. Both directions accept only Block.MAJOR_VERSION. Serialize rejects any other version
 * before writing anything. Deserialize reads the version first and fails before touching the
 * remaining fields.
 */
package rnd.cryptonote.core.data.block.io.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.block.structure.Header;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.common.io.DeserializationContext;
import rnd.cryptonote.core.data.common.io.Deserializer;
import rnd.cryptonote.core.data.common.io.SerializationContext;
import rnd.cryptonote.core.data.common.io.Serializer;

/**
 * Header serialization routines.
 */
public class HeaderSerializer implements Serializer<Header>, Deserializer<Header> {
  @Override
  public void serialize(Header header, OutputStream out, SerializationContext context) throws IOException {
    int majorVersion = header.getMajorVersion();
    if (majorVersion != Block.MAJOR_VERSION) {
      throw new IOException("Cannot serialize block header of major version: " + majorVersion);
    }
    new Varint(majorVersion).writeTo(out);
    new Varint(header.getMinorVersion()).writeTo(out);
    new Varint(header.getTimestamp()).writeTo(out);
    // Written without a length prefix, so the previous id must be 32 bytes and the nonce 4 bytes,
    // matching the fixed-size reads in deserialize.
    out.write(header.getPrevId());
    out.write(header.getNonce());
  }

  @Override
  public Header deserialize(InputStream inputStream, DeserializationContext context) throws IOException {
    Varint majorVersion = Varint.read(inputStream);
    if (majorVersion.getIntValue() != Block.MAJOR_VERSION) {
      throw new IOException("Cannot deserialize block header of major version: " + majorVersion);
    }
    Varint minorVersion = Varint.read(inputStream);
    // The timestamp is later passed on through getValue rather than getIntValue, unlike both
    // version fields.
    Varint timestamp = Varint.read(inputStream);
    byte[] prevId = new byte[32];
    // A short read means the stream ended mid-header, and it is reported instead of leaving
    // trailing zero bytes in the id.
    if (inputStream.readNBytes(prevId, 0, prevId.length) != prevId.length) throw new IOException("Cannot read previous block id. Premature end of input stream.");
    byte[] nonce = new byte[4];
    if (inputStream.readNBytes(nonce, 0, nonce.length) != nonce.length) throw new IOException("Cannot read nonce field. Premature end of input stream.");

    return new Header(majorVersion.getIntValue(), minorVersion.getIntValue(), timestamp.getValue(), prevId, nonce);
  }
}
