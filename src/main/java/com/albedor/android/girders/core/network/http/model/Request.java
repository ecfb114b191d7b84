package com.albedor.android.girders.core.network.http.model;

import com.albedor.android.girders.core.network.http.RequestConfiguration;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * An HTTP request: its id, URI, headers, body (sent by <code>POST</code>) and configuration.
 */
public class Request {

    /**
     * Id of the request, passed on to the response and the broadcasts it causes
     */
    private final String id;

    private final URI uri;

    private Map<String, String> headers;

    /**
     * Body sent with a <code>POST</code> request
     */
    private byte[] body;

    /**
     * Settings of this request, <code>null</code> for the defaults
     */
    private RequestConfiguration requestConfiguration;

    /**
     * Creates a request for <code>uri</code> with a new unique id.
     */
    public Request(URI uri) {
        this(UUID.randomUUID().toString(), uri);
    }

    /**
     * Creates a request for <code>uri</code> with the given <code>id</code>.
     */
    public Request(String id, URI uri) {
        this.id = id;
        this.uri = uri;
    }

    public String getId() {
        return id;
    }

    public URI getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        this.requestConfiguration = requestConfiguration;
    }
}
