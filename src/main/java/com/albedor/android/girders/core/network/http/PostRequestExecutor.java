/*
 * Supplies the POST variant of a request executor: executeRequest hands the request to the post
 * method of the http object passed to the constructor, and getRequestType reports "POST". Any
 * exception from post propagates unchanged; when HttpErrorHandlingSupport wraps that Http, an
 * error status reaches the caller as an HttpErrorException.
 */
package com.albedor.android.girders.core.network.http;

import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.SerializationException;

import java.io.IOException;

/**
 * Executes <code>POST</code> requests.
 */
public class PostRequestExecutor extends AbstractRequestExecutor {

    public PostRequestExecutor(Http http) {
        super(http);
    }

    @Override
    public Response executeRequest(Request request) throws ServiceInitializationException,
            HttpCommunicationException, HttpTimeoutException, HttpErrorException, SerializationException,
            IOException {
        return http.post(request);
    }

    @Override
    public String getRequestType() {
        return "POST";
    }
}
