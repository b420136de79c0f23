package com.valdador.pwfl.cache;

import com.google.common.cache.Cache;

/** A cache of values by key, made by {@link CacheFactory}; a value that expired reads as absent (null). */
public class PlusWorkflowCache<K, V> {

    private final SystemCacheId id;
    private final Cache<K, V> cache;

    PlusWorkflowCache(SystemCacheId id, Cache<K, V> cache) {
        this.id = id;
        this.cache = cache;
    }

    public SystemCacheId getId() {
        return id;
    }

    public void put(K key, V value) {
        cache.put(key, value);
    }

    public V getIfPresent(K key) {
        return cache.getIfPresent(key);
    }

    public V get(K key) {
        return cache.getIfPresent(key);
    }

    public void invalidate(K key) {
        cache.invalidate(key);
    }
}
