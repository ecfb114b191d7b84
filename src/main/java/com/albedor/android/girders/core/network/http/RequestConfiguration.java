package com.albedor.android.girders.core.network.http;

/**
 * Settings of a single request, overriding the defaults of the http stack.
 */
public class RequestConfiguration {

    /**
     * Whether the offline resources decorator handles the request
     */
    private boolean enableOfflineResourcesSupport = true;

    /**
     * @return <code>true</code> (the default) if offline resources support is enabled for the request
     */
    public boolean getEnableOfflineResourcesSupport() {
        return enableOfflineResourcesSupport;
    }

    public void setEnableOfflineResourcesSupport(boolean enableOfflineResourcesSupport) {
        this.enableOfflineResourcesSupport = enableOfflineResourcesSupport;
    }
}
