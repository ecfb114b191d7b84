package com.albedor.android.girders.core.cache;

import android.util.Log;

import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.google.common.cache.AbstractCache;
import com.google.common.cache.Cache;

import java.io.Closeable;
import java.io.IOException;

/**
 * A {@link Cache} made of two caches. A value is looked up in the first level, then in the second.
 * Values are stored in and removed from the first level only, so the second level can be a read-only
 * fallback (e.g. the copies bundled with the application).
 *
 * @see CacheFactory#newTwoLevelCache(Cache, Cache)
 */
public class TwoLevelCache<K, V> extends AbstractCache<K, V> implements ThreadSafe {

    private static final String LOG_TAG = "TwoLevelCache";

    private final Cache<K, V> firstLevel;

    private final Cache<K, V> secondLevel;

    public TwoLevelCache(Cache<K, V> firstLevel, Cache<K, V> secondLevel) {
        this.firstLevel = firstLevel;
        this.secondLevel = secondLevel;
    }

    @Override
    public V getIfPresent(Object key) {
        V value = firstLevel.getIfPresent(key);
        if (value == null) {
            value = secondLevel.getIfPresent(key);
        }
        return value;
    }

    @Override
    public void put(K key, V value) {
        firstLevel.put(key, value);
    }

    @Override
    public void invalidate(Object key) {
        firstLevel.invalidate(key);
    }

    @Override
    public void invalidateAll() {
        firstLevel.invalidateAll();
    }

    /**
     * Closes the levels that can be closed ({@link Closeable} caches and nested <code>TwoLevelCache</code>s).
     */
    public void tryClose() {
        tryClose(firstLevel);
        tryClose(secondLevel);
    }

    private static void tryClose(Cache<?, ?> cache) {
        if (cache instanceof TwoLevelCache) {
            ((TwoLevelCache<?, ?>) cache).tryClose();
        } else if (cache instanceof Closeable) {
            try {
                ((Closeable) cache).close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Cannot close cache " + cache, e);
            }
        }
    }
}
