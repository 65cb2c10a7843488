package com.quanenix.lib.http.extra;

import java.util.List;
import java.util.Map;

/**
 * Each key holds a list. add appends to it, and set replaces it with a single value.
 */
interface MultiValueMap<K, V> extends Map<K, List<V>> {
    /**
     * Add the given value to the current values of the given key.
     * @param key the key
     * @param value the value
     */
    void add(K key, V value);
    /**
     * Return the first values for the given key.
     * @param key the key
     * @return the first value for the specified key, or {@code null}
     */
    V getFirst(K key);
    /**
     * Add the given value, as the only value, to the given key.
     * @param key the key
     * @param value the value
     */
    void set(K key, V value);
    /**
     * Set the given values under the given key.
     * @param values the values
     */
    void setAll(Map<K, V> values);
    /**
     * Return a simple {@code Map} with the first value of each key.
     * @return the single-valued map
     */
    Map<K, V> toSingleValueMap();
}
