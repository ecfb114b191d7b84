package com.albedor.android.girders.offline;

import org.json.JSONObject;

/**
 * How often offline resources are checked for updates and how they are updated, read from the
 * offline resources manifest ({@code check_frequency} and {@code autoUpdate}), either for the whole
 * manifest or for one resource.
 */
public class UpdatePolicy {

    /**
     * Manifest field holding the check frequency in minutes
     */
    static final String CHECK_FREQUENCY = "check_frequency";

    /**
     * Manifest field holding the {@link AutoUpdate} value
     */
    static final String AUTO_UPDATE = "autoUpdate";

    /**
     * What is updated when an expired resource is requested.
     */
    public enum AutoUpdate {
        /**
         * only the requested resource is checked
         */
        per_resource,
        /**
         * every resource of the manifest needing an update is checked
         */
        full,
        /**
         * nothing is checked, unless the check is manual
         */
        off
    }

    private final long checkFrequency;

    private final AutoUpdate autoUpdate;

    /**
     * @param checkFrequency minutes a cached copy stays fresh; {@code 0} means it expires only on manual checks
     * @param autoUpdate     what is updated when the copy has expired
     */
    public UpdatePolicy(long checkFrequency, AutoUpdate autoUpdate) {
        this.checkFrequency = checkFrequency;
        this.autoUpdate = autoUpdate;
    }

    /**
     * Reads {@code check_frequency} (minutes, default {@code 0}) and {@code autoUpdate}
     * (default {@link AutoUpdate#per_resource}) from <code>json</code>.
     *
     * @throws IllegalArgumentException if {@code autoUpdate} holds an unknown value
     */
    public static UpdatePolicy fromJson(JSONObject json) {
        long checkFrequency = json.optLong(CHECK_FREQUENCY, 0);
        AutoUpdate autoUpdate = AutoUpdate.valueOf(json.optString(AUTO_UPDATE, AutoUpdate.per_resource.name()));
        return new UpdatePolicy(checkFrequency, autoUpdate);
    }

    /**
     * @return minutes a cached copy stays fresh; {@code 0} means it expires only on manual checks
     */
    public long getCheckFrequency() {
        return checkFrequency;
    }

    public AutoUpdate getAutoUpdate() {
        return autoUpdate;
    }
}
