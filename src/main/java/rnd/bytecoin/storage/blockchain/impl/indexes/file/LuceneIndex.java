/*
 * Multi-valued key-value index kept on disk in a Lucene directory, one file per key, with each
 * value stored as a string. Subclasses supply three conversions: keyAsString gives the file name,
 * and valueAsString and valueFromString map a value to and from its stored text. Each add or
 * single-value remove reads the whole file for a key, edits the list in memory and writes the file
 * again from scratch, so cost grows with the number of values per key.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SimpleFSDirectory;

import rnd.bytecoin.storage.blockchain.Index;

public abstract class LuceneIndex<K, V> implements Index<K, V> {
    private final File baseDir;
    private final Directory directory;

    /**
     * Creates the base directory, parents included, when it is missing; a failed mkdirs becomes an
     * IllegalStateException before Lucene is touched.
     */
    public LuceneIndex(File baseDir) throws IOException {
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) {
                throw new IllegalStateException("Cannot create index base directory: " + baseDir.getAbsolutePath());
            }
        }
        this.baseDir = baseDir;
        this.directory = new SimpleFSDirectory(baseDir);
    }

    @Override
    public void add(K key, V val) {
        String stringKey = keyAsString(key);
        // get returns a new mutable list, empty when the key has no file, so the value is appended
        // after all existing ones and duplicates are kept.
        List<V> values = get(key);
        values.add(val);
        IndexOutput output;

        try {
            // createOutput replaces any existing file for this key, which is why every value, old
            // and new, is written again.
            output = directory.createOutput(stringKey);
            for (V value : values) {
                output.writeString(valueAsString(value));
            }
            output.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void remove(K key) {
        try {
            // Drops every value for the key at once by deleting its file.
            directory.deleteFile(keyAsString(key));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void remove(K key, V val) {
        String keyAsString = keyAsString(key);
        // Matching is on stored text, not equals: only the first string equal to
        // valueAsString(val) is removed, and the file is rewritten only when something was
        // removed. A key with no file yields an empty list, so nothing is written.
        List<String> stringValues = getStringValues(keyAsString);
        if (stringValues.remove(valueAsString(val))) {
            try {
                IndexOutput out = directory.createOutput(keyAsString);
                for (String string : stringValues) {
                    out.writeString(string);
                }
                out.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public List<V> get(K key) {
        List<String> strings = getStringValues(keyAsString(key));
        List<V> result = new ArrayList<>(strings.size());
        for (String string : strings) {
            result.add(valueFromString(string));
        }
        return result;
    }

    @Override
    public void clear() {
        // Deletes every file listed in the base directory, not only files this index wrote; the
        // first failure stops the loop and leaves the remaining files in place.
        for (String key : baseDir.list()) {
            try {
                directory.deleteFile(key);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot clear index.", e);
            }
        }
    }

    private List<String> getStringValues(String key) {
        boolean fileExists;
        try {
            fileExists = directory.fileExists(key);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (!fileExists) {
            return Collections.emptyList();
        }

        List<String> values = new LinkedList<>();
        IndexInput indexInput;
        try {
            indexInput = directory.openInput(key);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Read strings until the end of the file raises an IOException
        String read;
        // The file holds no count to stop on, so reading past the last string throws and ends the
        // loop; any other IOException here also just ends the list early.
        do {
            try {
                read = indexInput.readString();
                values.add(read);
            } catch (IOException e) {
                read = null;
            }
        } while (read != null);
        try {
            indexInput.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Becomes a file name, so distinct keys must give distinct, valid names.
     */
    public abstract String keyAsString(K key);

    /**
     * Must be reversible by valueFromString, and equal values must give identical text for
     * remove(key, val) to find them.
     */
    public abstract String valueAsString(V val);

    public abstract V valueFromString(String stringValue);
}
