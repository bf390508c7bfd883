/*
 * Keeps a multi-valued index in a HashMap from each key to a list of values, created on the first
 * add for that key; nothing is persisted and calls are unsynchronized.
 */
package rnd.bytecoin.storage.blockchain.impl.indexes.memory;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rnd.bytecoin.storage.blockchain.Index;

public class AbstractMemoryCachingIndex<K, V> implements Index<K, V> {
    private final Map<K, List<V>> map = new HashMap<>();

    @Override
    public void add(K key, V val) {
        List<V> vs = map.get(key);
        if (vs == null) {
            vs = new LinkedList<>();
            map.put(key, vs);
        }
        vs.add(val);
    }

    @Override
    public void remove(K key) {
        map.remove(key);
    }

    @Override
    public void remove(K key, V val) {
        List<V> vs = map.get(key);
        if (vs != null) {
            // Removes only the first value that equals val; the list stays in the map even when it
            // becomes empty.
            vs.remove(val);
        }
    }

    @Override
    public List<V> get(K key) {
        List<V> vs = map.get(key);
        if (vs == null) {
            return Collections.emptyList();
        }
        // Returns the live list, so a caller's changes to it change the index; a missing key gets
        // an immutable empty list.
        return vs;
    }

    @Override
    public void clear() {
        map.clear();
    }
}
