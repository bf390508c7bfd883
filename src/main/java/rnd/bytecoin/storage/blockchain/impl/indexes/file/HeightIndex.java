/*
 * Specializes LuceneIndex for Long keys and values, writing both as decimal text and parsing
 * stored values back.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes.file;

import java.io.File;
import java.io.IOException;

public class HeightIndex extends LuceneIndex<Long, Long> {
    public HeightIndex(File baseDir) throws IOException {
        super(baseDir);
    }

    @Override
    public String keyAsString(Long key) {
        return key.toString();
    }

    @Override
    public String valueAsString(Long val) {
        return val.toString();
    }

    @Override
    public Long valueFromString(String stringValue) {
        // Stored text that is not a decimal long raises NumberFormatException.
        return Long.parseLong(stringValue);
    }
}
