package com.albedor.android.girders.offline;

import com.albedor.android.girders.core.network.http.ApacheClientHTTPS;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.typesafe.config.Config;

/**
 * Creates the basic {@link Http} of an http stack; decorators are added on top of it.
 */
public class HttpFactory {

    /**
     * Creates the {@link Http} that talks to the network.
     *
     * @param config the http section of the configuration (<code>plus.mbridge.http</code>)
     * @return the basic http
     */
    public Http basicHttpStack(Config config) {
        return new ApacheClientHTTPS(HttpConfiguration.from(config));
    }
}
