/*
 * Stores block index entries on disk through LuceneIndex: each ByteArrayId key names a file, and
 * each entry's position and size are packed as two Varints and kept as one hex string.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import rnd.bytecoin.storage.blockchain.impl.indexes.BlockIndexEntry;
import rnd.bytecoin.storage.blockchain.impl.indexes.ByteArrayId;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.crypto.Utils;

public class BlockIndex extends LuceneIndex<ByteArrayId, BlockIndexEntry> {

    public BlockIndex(File file) throws IOException {
        super(file);
    }

    @Override
    public String keyAsString(ByteArrayId key) {
        return key.asString();
    }

    @Override
    public String valueAsString(BlockIndexEntry val) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Position is written before size, and valueFromString reads them back in this same
            // order, so changing the order on one side alone would swap the two fields.
            Varint.valueOf(val.getPosition()).writeTo(out);
            Varint.valueOf(val.getSize()).writeTo(out);
        } catch (IOException e) {
            // Should never happen
            throw new IllegalStateException(e);
        }
        return Utils.bytesToHex(out.toByteArray());
    }

    @Override
    public BlockIndexEntry valueFromString(String stringValue) {
        // Reverses valueAsString by turning the hex back into bytes and reading two Varints in
        // sequence; the size is narrowed with getIntValue while the position keeps getValue.
        byte[] bytes = Utils.hexToBytes(stringValue);
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        Varint positionV, sizeV;
        try {
            positionV = Varint.read(input);
            sizeV = Varint.read(input);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new BlockIndexEntry(positionV.getValue(), sizeV.getIntValue());
    }
}
