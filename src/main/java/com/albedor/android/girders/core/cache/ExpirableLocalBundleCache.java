package com.albedor.android.girders.core.cache;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.google.common.cache.AbstractCache;

import java.util.HashMap;

/**
 * A read-only cache giving the copies bundled in the application's assets (see {@link LocalBundleCache})
 * as {@link ExpirableResource}s.
 * <p/>
 * A bundled copy is as old as the installed application: its stored time is the time the
 * application was installed or last updated. It carries no server headers.
 *
 * @param <K> key type, the key's <code>toString()</code> is the URL
 */
public class ExpirableLocalBundleCache<K> extends AbstractCache<K, ExpirableResource<byte[]>> {

    private static final String LOG_TAG = "ExpLocalBundleCache";

    private final LocalBundleCache<K> localBundleCache;

    /**
     * Time in milliseconds the application was installed or last updated
     */
    private final long bundleTime;

    public ExpirableLocalBundleCache(LocalBundleCache<K> localBundleCache) {
        this.localBundleCache = localBundleCache;
        this.bundleTime = getInstallTime();
    }

    private static long getInstallTime() {
        GirdersApp app = GirdersApp.getInstance();
        try {
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // lastUpdateTime equals firstInstallTime until the application is updated
            return Math.max(packageInfo.firstInstallTime, packageInfo.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "Cannot read the install time of " + app.getPackageName(), e);
            return 0;
        }
    }

    /**
     * @return the bundled copy of the URL <code>key</code> stamped with the install time, or <code>null</code>
     */
    @Override
    public ExpirableResource<byte[]> getIfPresent(Object key) {
        byte[] data = localBundleCache.getIfPresent(key);
        if (data == null) {
            return null;
        }
        return new ExpirableResource<byte[]>(data, bundleTime, new HashMap<String, String>());
    }

    /**
     * Adds a mapping: a URL starting with <code>urlPart</code> is found at the asset <code>localPath</code>
     * followed by the rest of the URL.
     *
     * @see LocalBundleCache#addLocalMapping(String, String)
     */
    public void addLocalMapping(String urlPart, String localPath) {
        localBundleCache.addLocalMapping(urlPart, localPath);
    }
}
