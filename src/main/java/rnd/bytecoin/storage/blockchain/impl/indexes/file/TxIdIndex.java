/*
 * Disk index from one ByteArrayId to a list of others, using asString for both the file name and
 * the stored value, and the string constructor to read values back.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes.file;

import java.io.File;
import java.io.IOException;

import rnd.bytecoin.storage.blockchain.impl.indexes.ByteArrayId;

public class TxIdIndex extends LuceneIndex<ByteArrayId, ByteArrayId> {

    public TxIdIndex(File baseDir) throws IOException {
        super(baseDir);
    }

    @Override
    public String keyAsString(ByteArrayId key) {
        return key.asString();
    }

    @Override
    public String valueAsString(ByteArrayId val) {
        return val.asString();
    }

    @Override
    public ByteArrayId valueFromString(String stringValue) {
        return new ByteArrayId(stringValue);
    }
}
