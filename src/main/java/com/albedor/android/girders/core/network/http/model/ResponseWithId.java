package com.albedor.android.girders.core.network.http.model;

/**
 * A {@link Response} tagged with the id of the request that caused it. It carries the status, headers,
 * data, content type and response object of the wrapped response.
 */
public class ResponseWithId extends Response {

    /**
     * Id of the request
     */
    private final String id;

    /**
     * The response this one wraps
     */
    private final Response wrappedResponse;

    public ResponseWithId(String id, Response wrappedResponse) {
        super();
        this.id = id;
        this.wrappedResponse = wrappedResponse;
        setStatusLine(wrappedResponse.getStatusLine());
        setHeaders(wrappedResponse.getHeaders());
        // all headers of the HTTP message, including repeated ones
        setHeaders(wrappedResponse.getAllHeaders());
        setContentType(wrappedResponse.getContentType());
        setResponseData(wrappedResponse.getResponseData());
        setResponseObject(wrappedResponse.getResponseObject());
    }

    public String getId() {
        return id;
    }

    public Response getWrappedResponse() {
        return wrappedResponse;
    }
}
