/*
 * Records the key images spent by transactions in a file-backed index under baseDir. Each image is
 * stored as a hex-string key with a true flag. Whole transactions are added or removed by walking
 * their prefix inputs: only ToKeyInput inputs are handled, and other input kinds are skipped.
 * Membership is answered by checking whether a lookup of the image returns anything.
 */
package rnd.bytecoin.storage.common;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import rnd.bytecoin.storage.blockchain.impl.indexes.file.LuceneIndex;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.KeyImage;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;
import rnd.cryptonote.crypto.Utils;

public class FileKeyImageContainer extends LuceneIndex<KeyImage, Boolean> implements KeyImageContainer {
    public FileKeyImageContainer(File baseDir) throws IOException {
        super(baseDir);
    }

    @Override
    public void addAllKeyImages(Collection<Transaction> transactions) {
        for (Transaction transaction : transactions) {
            addAll(transaction.getPrefix().getInputs());
        }
    }

    @Override
    public void removeAllKeyImages(Collection<Transaction> transactions) {
        for (Transaction transaction : transactions) {
            removeAll(transaction.getPrefix().getInputs());
        }
    }

    @Override
    public boolean contains(KeyImage keyImage) {
        // Only presence counts here: the stored Boolean is not read, so an entry holding false
        // would still report as contained.
        return !get(keyImage).isEmpty();
    }

    @Override
    public String keyAsString(KeyImage key) {
        // The index key is the hex form of the raw image bytes, so equal byte contents map to the
        // same entry.
        return Utils.bytesToHex(key.getImage());
    }

    @Override
    public String valueAsString(Boolean val) {
        return val.toString();
    }

    @Override
    public Boolean valueFromString(String stringValue) {
        return Boolean.valueOf(stringValue);
    }

    public void addAll(Input[] inputs) {
        for (Input input : inputs) {
            if (input instanceof ToKeyInput) {
                add(((ToKeyInput) input).getKeyImage(), true);
            }
        }
    }

    public void removeAll(Input[] inputs) {
        for (Input input : inputs) {
            if (input instanceof ToKeyInput) {
                remove(((ToKeyInput) input).getKeyImage());
            }
        }
    }

}
