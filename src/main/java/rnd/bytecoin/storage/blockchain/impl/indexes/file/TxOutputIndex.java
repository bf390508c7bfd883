/*
 * Disk index from a Long key to transaction output locations: the key's decimal form names the
 * file, and each entry is stored as its block id hex, an underscore, then the hex of two Varints
 * for transaction and output number.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import rnd.bytecoin.storage.blockchain.impl.indexes.TxOutputIndexEntry;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.crypto.Utils;

public class TxOutputIndex extends LuceneIndex<Long, TxOutputIndexEntry> {
    public TxOutputIndex(File baseDir) throws IOException {
        super(baseDir);
    }

    @Override
    public String keyAsString(Long key) {
        // For example, key 42 is stored in a file named 42.
        return String.valueOf(key);
    }

    @Override
    public String valueAsString(TxOutputIndexEntry val) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Varint.valueOf(val.getTxNum()).writeTo(out);
            Varint.valueOf(val.getOutputNum()).writeTo(out);
        } catch (IOException e) {
            // Should never happen
            throw new IllegalStateException(e);
        }
        String s = Utils.bytesToHex(out.toByteArray());
        // valueFromString splits on the underscore, so the block id text must not contain one or
        // the parts shift.
        return val.getBlockIdHex() + "_" + s;
    }

    @Override
    public TxOutputIndexEntry valueFromString(String stringValue) {
        String[] split = stringValue.split("_");
        String blockIdHex = split[0];
        ByteArrayInputStream in = new ByteArrayInputStream(Utils.hexToBytes(split[1]));
        Varint txNum, outNum;
        try {
            // Read in the order they were written, transaction number first.
            txNum = Varint.read(in);
            outNum = Varint.read(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new TxOutputIndexEntry(blockIdHex, txNum.getIntValue(), outNum.getIntValue());
    }
}
