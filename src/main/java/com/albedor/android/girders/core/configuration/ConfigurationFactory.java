package com.albedor.android.girders.core.configuration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * Loads the application configuration (<code>application.conf</code> on the class path, HOCON).
 * <p/>
 * System properties override the file, e.g. <code>-Dplus.baseUrl=...</code>.
 */
public final class ConfigurationFactory {

    private ConfigurationFactory() {
        // just to prevent instantiation
    }

    /**
     * Loads the configuration. The caches of the config library are dropped first, so system
     * properties set at run time are seen by every load.
     *
     * @return the resolved configuration
     */
    public static Config load() {
        ConfigFactory.invalidateCaches();
        return ConfigFactory.load();
    }
}
