package com.albedor.android.girders.core.cache;

import com.google.common.cache.Cache;

/**
 * Creates the caches of the framework.
 */
public final class CacheFactory {

    private CacheFactory() {
    }

    /**
     * Creates a {@link TwoLevelCache}: values are looked up in <code>first</code>, then in <code>second</code>,
     * and stored in and removed from <code>first</code>.
     */
    public static <K, V> TwoLevelCache<K, V> newTwoLevelCache(Cache<K, V> first, Cache<K, V> second) {
        return new TwoLevelCache<K, V>(first, second);
    }
}
