/*
 * A set of spent key images, grown or shrunk a batch of transactions at a time and queried per
 * image.
 */
package rnd.bytecoin.storage.common;

import java.util.Collection;

import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.KeyImage;

public interface KeyImageContainer {
    void addAllKeyImages(Collection<Transaction> transactions);
    void removeAllKeyImages(Collection<Transaction> transactions);
    boolean contains(KeyImage keyImage);
}
