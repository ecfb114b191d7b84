/*
 * Wraps another Http and, after each get or post returns, turns a response with status 400 or
 * above into an HttpErrorException, logging a warning first. The decorated call always runs first.
 * The status check is skipped only when isDecoratorDisabledInRequest returns true, which the
 * HttpDecorator default never does unless a subclass overrides it. cleanUp passes straight
 * through.
 */
package com.albedor.android.girders.core.network.http.decorator;

import android.util.Log;

import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.SerializationException;

import java.io.IOException;

/**
 * An {@link Http} decorator turning HTTP error responses (status 400 and above) into
 * {@link HttpErrorException}s.
 */
public class HttpErrorHandlingSupport extends HttpDecorator {

    private static final String LOG_TAG = "HttpErrorHandlingSup";

    /**
     * Lowest status code of an HTTP error
     */
    private static final int FIRST_ERROR_STATUS = 400;

    public HttpErrorHandlingSupport(Http decorated) {
        super(decorated);
    }

    @Override
    public Response get(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, HttpErrorException, SerializationException, IOException {
        // The request is sent before the disabled check. A disabled decorator therefore returns
        // the decorated response unchanged, error status included.
        Response response = super.get(request);
        if (!isDecoratorDisabledInRequest(request)) {
            checkStatus(request, response);
        }
        return response;
    }

    @Override
    public Response post(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, HttpErrorException, SerializationException, IOException {
        Response response = super.post(request);
        if (!isDecoratorDisabledInRequest(request)) {
            checkStatus(request, response);
        }
        return response;
    }

    /**
     * @throws HttpErrorException if the status of <code>response</code> is an HTTP error
     */
    private void checkStatus(Request request, Response response) throws HttpErrorException {
        // A null response passes without error. Example: 400 and 404 satisfy >= 400 and throw,
        // while 399 or a 3xx redirect is returned as is.
        if (response != null && response.getStatusCode() >= FIRST_ERROR_STATUS) {
            String message = "HTTP error " + response.getStatusCode() + " for '" + request.getUri() + "'";
            Log.w(LOG_TAG, message);
            // The exception keeps the numeric status for callers to read through getStatusCode,
            // but the response and its data are not returned.
            throw new HttpErrorException(response.getStatusCode(), message);
        }
    }
}
