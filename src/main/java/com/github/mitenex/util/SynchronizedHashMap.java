package com.github.mitenex.util;

import java.util.HashMap;

/**
 * A {@link HashMap} whose writes and reads are synchronized on the map, so that several threads
 * can fill it.
 */
public class SynchronizedHashMap<K, V> extends HashMap<K, V> {

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }
}
