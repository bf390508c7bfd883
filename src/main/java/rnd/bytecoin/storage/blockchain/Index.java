/*
 * Key-to-values contract: get returns a List of values for one key.
 */
package rnd.bytecoin.storage.blockchain;

import java.util.List;

public interface Index<K, V> {

    void add(K key, V value);

    void remove(K key);

    void remove(K key, V value);

    List<V> get(K key);

    void clear();
}
