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
 * Executes a request of one type (e.g. <code>GET</code>) with the given {@link Http}.
 */
public abstract class AbstractRequestExecutor {

    /**
     * The http client executing the requests
     */
    protected final Http http;

    public AbstractRequestExecutor(Http http) {
        this.http = http;
    }

    /**
     * Executes the <code>request</code>.
     *
     * @param request the request
     * @return the response
     */
    public abstract Response executeRequest(Request request) throws ServiceInitializationException,
            HttpCommunicationException, HttpTimeoutException, HttpErrorException, SerializationException,
            IOException;

    /**
     * @return the name of the request type, e.g. <code>GET</code>
     */
    public abstract String getRequestType();
}
