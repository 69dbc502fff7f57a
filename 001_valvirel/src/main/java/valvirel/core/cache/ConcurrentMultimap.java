package valvirel.core.cache;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe multimap (1 key to multiple values) implementation
 */
public class ConcurrentMultimap<K, V> {

    /**
     * Each key maps to a concurrent set, so values for one key can be added from many threads
     * without extra locking.
     */
    private final ConcurrentHashMap<K, Set<V>> map = new ConcurrentHashMap<K, Set<V>>();

    private Set<V> newConcurrentSet() {
        return Collections.newSetFromMap(new ConcurrentHashMap<V, Boolean>());
    }

    public void put(K key, V value) {
        Set<V> set = map.get(key);
        if (set == null) {
            // May be discarded if another thread
            // is faster at putting a new set at 
            // this key.
            Set<V> newSet = newConcurrentSet();
            Set<V> oldSet = map.putIfAbsent(key, newSet);
            // If another thread stored its set first, add to that one; the value then lands in the
            // set the map keeps and is never lost.
            set = (oldSet != null) ? oldSet : newSet;
        }
        set.add(value);
    }

    /**
     * Returns a read-only view of the live set, or an empty set for an unknown key, never null.
     */
    public Set<V> getValues(K key) {
        Set<V> set = map.get(key);
        return (set != null)
            ? Collections.unmodifiableSet(set)
            : Collections.<V>emptySet();
    }
}
