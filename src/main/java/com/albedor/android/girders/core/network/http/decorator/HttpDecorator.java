package com.albedor.android.girders.core.network.http.decorator;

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
 * Base of the {@link Http} decorators: an <code>Http</code> adding a feature on top of the decorated
 * one. By default every call is passed on to the decorated <code>Http</code>.
 */
public abstract class HttpDecorator implements Http {

    /**
     * The decorated http
     */
    private final Http decorated;

    public HttpDecorator(Http decorated) {
        this.decorated = decorated;
    }

    /**
     * @return the decorated http
     */
    public Http getDecorated() {
        return decorated;
    }

    @Override
    public Response get(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, HttpErrorException, SerializationException, IOException {
        return decorated.get(request);
    }

    @Override
    public Response post(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, HttpErrorException, SerializationException, IOException {
        return decorated.post(request);
    }

    @Override
    public void cleanUp() {
        decorated.cleanUp();
    }

    /**
     * Tells whether <code>request</code> switches this decorator off; such a request is passed
     * straight on to the decorated <code>Http</code>.
     *
     * @return <code>false</code> by default
     */
    public boolean isDecoratorDisabledInRequest(Request request) {
        return false;
    }
}
