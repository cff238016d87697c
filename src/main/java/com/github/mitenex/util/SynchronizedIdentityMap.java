package com.github.mitenex.util;

import java.util.IdentityHashMap;

/**
 * An {@link IdentityHashMap} whose writes and reads are synchronized on the map, so that several
 * threads can fill it.
 */
public class SynchronizedIdentityMap<K, V> extends IdentityHashMap<K, V> {

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }
}
