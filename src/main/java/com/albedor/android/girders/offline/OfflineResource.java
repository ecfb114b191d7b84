package com.albedor.android.girders.offline;

import android.util.Log;

import java.net.URI;

import org.json.JSONObject;

/**
 * One resource of the offline resources manifest: its URL, the {@code etag} and {@code last_modified}
 * values the manifest knows for it, and its {@link UpdatePolicy}.
 *
 * @see OfflineResourcesManifest
 */
public class OfflineResource {

    private static final String LOG_TAG = "OfflineResource";

    private final String url;

    /**
     * Whether the resource is an archive to be extracted
     */
    private final boolean archive;

    private final String etag;

    private final String lastModified;

    private final UpdatePolicy updatePolicy;

    /**
     * Where the content of the resource goes, or <code>null</code>
     */
    private final String destination;

    /**
     * @param url          absolute URL of the resource
     * @param archive      whether the resource is an archive to be extracted
     * @param etag         the {@code etag} the manifest knows for the resource, or <code>null</code>
     * @param lastModified the {@code last_modified} the manifest knows for the resource, or <code>null</code>
     * @param updatePolicy check frequency and auto update of the resource
     * @param destination  where the content of the resource goes, or <code>null</code>
     */
    public OfflineResource(String url, boolean archive, String etag, String lastModified,
                           UpdatePolicy updatePolicy, String destination) {
        this.url = url;
        this.archive = archive;
        this.etag = etag;
        this.lastModified = lastModified;
        this.updatePolicy = updatePolicy;
        this.destination = destination;
    }

    /**
     * Reads a resource entry of the manifest: {@code url} (a relative URL is resolved against
     * <code>manifestUri</code>), {@code etag}, {@code last_modified}, and its own {@code check_frequency}
     * and {@code autoUpdate}, which override <code>defaultPolicy</code>.
     *
     * @return the resource, or <code>null</code> if the entry has no {@code url}
     */
    public static OfflineResource fromJson(JSONObject json, UpdatePolicy defaultPolicy, URI manifestUri) {
        String url = optString(json, "url");
        if (url == null) {
            Log.w(LOG_TAG, "Offline resource without url ignored: " + json);
            return null;
        }
        if (!OfflineResourcesUtils.isAbsolute(url)) {
            url = manifestUri.resolve(url).toString();
        }

        UpdatePolicy policy = defaultPolicy;
        if (json.has(UpdatePolicy.CHECK_FREQUENCY) || json.has(UpdatePolicy.AUTO_UPDATE)) {
            long checkFrequency = json.optLong(UpdatePolicy.CHECK_FREQUENCY, defaultPolicy.getCheckFrequency());
            UpdatePolicy.AutoUpdate autoUpdate = json.has(UpdatePolicy.AUTO_UPDATE)
                    ? UpdatePolicy.AutoUpdate.valueOf(json.optString(UpdatePolicy.AUTO_UPDATE))
                    : defaultPolicy.getAutoUpdate();
            policy = new UpdatePolicy(checkFrequency, autoUpdate);
        }

        return new OfflineResource(url, false, optString(json, "etag"), optString(json, "last_modified"), policy, null);
    }

    /**
     * @return the string value of <code>key</code>, or <code>null</code> if it is missing, null or empty
     */
    private static String optString(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        String value = json.optString(key, null);
        return value == null || value.length() == 0 ? null : value;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the {@code etag} the manifest knows for the resource, or <code>null</code>
     */
    public String getEtag() {
        return etag;
    }

    /**
     * @return the {@code last_modified} the manifest knows for the resource, or <code>null</code>
     */
    public String getLastModified() {
        return lastModified;
    }

    /**
     * @return minutes a cached copy stays fresh; {@code 0} means it expires only on manual checks
     */
    public long getCheckFrequency() {
        return updatePolicy.getCheckFrequency();
    }

    public UpdatePolicy.AutoUpdate getAutoUpdate() {
        return updatePolicy.getAutoUpdate();
    }
}
