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
 * An HTTP client: the basic client that talks to the network, or a decorator adding a feature
 * on top of another <code>Http</code>.
 */
public interface Http {

    /**
     * Performs a <code>GET</code> request.
     *
     * @param request the request
     * @return the response
     */
    Response get(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, HttpErrorException, SerializationException, IOException;

    /**
     * Performs a <code>POST</code> request, sending {@link Request#getBody()}.
     *
     * @param request the request
     * @return the response
     */
    Response post(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, HttpErrorException, SerializationException, IOException;

    /**
     * Releases the resources held by this client.
     */
    void cleanUp();
}
