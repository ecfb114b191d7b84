package com.albedor.android.girders.core.network.http;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.typesafe.config.Config;

import java.io.File;

/**
 * Settings of the http stack, read from a configuration section (<code>plus.mbridge.http</code>).
 */
public class HttpConfiguration {

    /**
     * Path of the http section in the application configuration
     */
    private static final String HTTP_CONFIG_PATH = "plus.mbridge.http";

    private String manifestURI;

    private String charset;

    private boolean handleHttpErrors;

    private boolean enableLocalResourceSupport;

    private boolean enableOfflineResourcesSupport;

    private long connectionTimeoutMillis;

    private long socketTimeoutMillis;

    /**
     * Folder of the disk cache, relative to the app's files folder
     */
    private String diskCacheStorageDir;

    private long diskCacheMaxStorageInBytes;

    /**
     * Assets folder holding the bundled copies of the offline resources
     */
    private String bundledResourcesPath;

    /**
     * Asset path of the local mapping file
     */
    private String localMappingFile;

    /**
     * Creates the configuration from the given http section.
     *
     * @param config the http section, <code>null</code> takes the app's <code>plus.mbridge.http</code> section
     * @return the http configuration
     */
    public static HttpConfiguration from(Config config) {
        Config section = config == null ? ConfigurationFactory.load().getConfig(HTTP_CONFIG_PATH) : config;
        HttpConfiguration configuration = new HttpConfiguration();
        configuration.manifestURI = section.getString("manifestURI");
        configuration.charset = section.getString("charset");
        configuration.handleHttpErrors = section.getBoolean("handleHttpErrors");
        configuration.enableLocalResourceSupport = section.getBoolean("enableLocalResourceSupport");
        configuration.enableOfflineResourcesSupport = section.getBoolean("enableOfflineResourcesSupport");
        configuration.connectionTimeoutMillis = section.getLong("connectionTimeoutMillis");
        configuration.socketTimeoutMillis = section.getLong("socketTimeoutMillis");
        configuration.diskCacheStorageDir = section.getString("diskCacheStorageDir");
        configuration.diskCacheMaxStorageInBytes = section.getLong("diskCacheMaxStorageInBytes");
        configuration.bundledResourcesPath = section.getString("bundledResourcesPath");
        configuration.localMappingFile = section.getString("localMappingFile");
        return configuration;
    }

    public String getManifestURI() {
        return manifestURI;
    }

    public String getCharset() {
        return charset;
    }

    public boolean getHandleHttpErrors() {
        return handleHttpErrors;
    }

    public boolean getEnableLocalResourceSupport() {
        return enableLocalResourceSupport;
    }

    public void setEnableOfflineResourcesSupport(boolean enableOfflineResourcesSupport) {
        this.enableOfflineResourcesSupport = enableOfflineResourcesSupport;
    }

    public long getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    public long getSocketTimeoutMillis() {
        return socketTimeoutMillis;
    }

    /**
     * @return the folder of the disk cache, under the app's files folder
     */
    public File getDiskCacheStorageFileDir() {
        return new File(GirdersApp.getInstance().getFilesDir(), diskCacheStorageDir);
    }

    public long getDiskCacheMaxStorageInBytes() {
        return diskCacheMaxStorageInBytes;
    }

    public String getBundledResourcesPath() {
        return bundledResourcesPath;
    }

    public String getLocalMappingFile() {
        return localMappingFile;
    }
}
