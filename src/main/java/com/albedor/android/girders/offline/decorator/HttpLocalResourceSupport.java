package com.albedor.android.girders.offline.decorator;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpStatus;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.decorator.HttpDecorator;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.SerializationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * An {@link Http} decorator serving local resources: a request for
 * <code>file:///android_asset/&lt;path&gt;</code> is answered with the app's asset at <code>&lt;path&gt;</code>.
 * All other requests are passed on to the decorated <code>Http</code>.
 */
public class HttpLocalResourceSupport extends HttpDecorator {

    private static final String LOG_TAG = "HttpLocalResSup";

    /**
     * URL prefix of the app's assets
     */
    private static final String ASSET_URL_PREFIX = "file:///android_asset/";

    /**
     * Path prefix of the app's assets within an asset URL
     */
    private static final String ASSET_PATH_PREFIX = "/android_asset/";

    private static final int BUFFER_SIZE = 4096;

    public HttpLocalResourceSupport(Http decorated) {
        super(decorated);
    }

    @Override
    public Response get(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, HttpErrorException, SerializationException, IOException {
        if (isLocalResource(request)) {
            return getLocalResource(request);
        }
        return super.get(request);
    }

    @Override
    public Response post(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, HttpErrorException, SerializationException, IOException {
        if (isLocalResource(request)) {
            return getLocalResource(request);
        }
        return super.post(request);
    }

    /**
     * @return <code>true</code> if <code>request</code> asks for an asset and does not switch this decorator off
     */
    private boolean isLocalResource(Request request) {
        return !isDecoratorDisabledInRequest(request) && request.getUri().toString().startsWith(ASSET_URL_PREFIX);
    }

    /**
     * Reads the asset asked for by <code>request</code> into a <code>200 OK</code> response.
     *
     * @throws IOException if the asset does not exist or cannot be read
     */
    private Response getLocalResource(Request request) throws IOException {
        String assetPath = request.getUri().getPath().substring(ASSET_PATH_PREFIX.length());
        Log.i(LOG_TAG, "Serving local resource '" + assetPath + "', called by request with id: " + request.getId());

        InputStream in = GirdersApp.getInstance().getAssets().open(assetPath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }

        Response response = new Response();
        response.setStatusCode(HttpStatus.SC_OK);
        response.setStatusReasonPhrase("OK");
        response.setContentType(URLConnection.guessContentTypeFromName(assetPath));
        response.setResponseData(out.toByteArray());
        return response;
    }
}
