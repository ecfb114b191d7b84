package com.albedor.android.girders.core.network.http.model;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;

import java.util.Iterator;
import java.util.Map;

/**
 * An HTTP response. It is an {@link ch.boye.httpclientandroidlib.HttpResponse} whose entity holds the
 * {@link #getResponseData() response data} with the {@link #getContentType() content type}.
 * <p/>
 * The response object is the deserialized form of the data (e.g. a {@link org.json.JSONObject}), if any.
 */
public class Response extends BasicHttpResponse {

    /**
     * The body of the response
     */
    private byte[] responseData;

    /**
     * The deserialized body of the response
     */
    private Object responseObject;

    /**
     * The headers of the response, one value per name
     */
    private Map<String, String> headers;

    /**
     * The content type of the response data
     */
    private String contentType;

    /**
     * Creates an empty <code>200 OK</code> response.
     */
    public Response() {
        super(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
    }

    public byte[] getResponseData() {
        return responseData;
    }

    /**
     * Sets the body of the response; the entity of the response holds these bytes
     * (no entity for <code>null</code>).
     */
    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
        this.updateEntity();
    }

    public Object getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(Object responseObject) {
        this.responseObject = responseObject;
    }

    /**
     * @return the status code of the response
     */
    public int getStatusCode() {
        return getStatusLine().getStatusCode();
    }

    /**
     * Sets the reason phrase of the status line.
     */
    public void setStatusReasonPhrase(String reasonPhrase) {
        setReasonPhrase(reasonPhrase);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Sets the headers of the response; they replace the headers of this HTTP message.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
        removeAllHeaders();
        if (headers != null) {
            Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> header = it.next();
                addHeader(header.getKey(), header.getValue());
            }
        }
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Sets the content type of the response data, e.g. <code>text/html; charset=UTF-8</code>.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
        this.updateEntity();
    }

    /**
     * Removes all headers of this HTTP message.
     */
    private void removeAllHeaders() {
        setHeaders(new Header[0]);
    }

    /**
     * Replaces the entity by one holding the response data and content type.
     */
    private void updateEntity() {
        if (responseData == null) {
            setEntity(null);
        } else {
            ByteArrayEntity entity = new ByteArrayEntity(responseData);
            entity.setContentType(contentType);
            setEntity(entity);
        }
    }
}
