/*
 * Sends GET and POST requests through one Apache HTTP client, built once with the configured
 * connect and socket timeouts. Both verbs go through execute, which copies the request headers
 * onto the method, runs it and turns the answer into a Response through toResponse. Library
 * timeouts become HttpTimeoutException and other I/O failures become HttpCommunicationException.
 * The response is always closed after its body has been read into memory. cleanUp closes the
 * client; callers such as DownloadInstruction create one instance per attempt and call it in a
 * finally block.
 */
package com.albedor.android.girders.core.network.http;

import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClients;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The {@link Http} that talks to the network (HTTP and HTTPS) with the Apache HTTP client.
 * <p/>
 * The body of every response is read fully into the {@link Response}. Connect and socket timeouts are
 * taken from the {@link HttpConfiguration}.
 */
public class ApacheClientHTTPS implements Http {

    private static final String LOG_TAG = "ApacheClientHTTPS";

    /**
     * The thread safe client executing the requests
     */
    private final CloseableHttpClient client;

    public ApacheClientHTTPS(HttpConfiguration configuration) {
        // The configuration holds the timeouts as long milliseconds, while the request config
        // takes int values, hence the casts.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout((int) configuration.getConnectionTimeoutMillis())
                .setSocketTimeout((int) configuration.getSocketTimeoutMillis())
                .build();
        this.client = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
    }

    @Override
    public Response get(Request request) throws HttpCommunicationException, HttpTimeoutException {
        return execute(new HttpGet(request.getUri()), request);
    }

    @Override
    public Response post(Request request) throws HttpCommunicationException, HttpTimeoutException {
        HttpPost post = new HttpPost(request.getUri());
        // Without a body the POST is sent with no entity at all.
        if (request.getBody() != null) {
            post.setEntity(new ByteArrayEntity(request.getBody()));
        }
        return execute(post, request);
    }

    @Override
    public void cleanUp() {
        try {
            client.close();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Error closing the http client", e);
        }
    }

    /**
     * Sends <code>method</code> with the headers of <code>request</code> and reads the answer into a
     * {@link Response}.
     */
    private Response execute(HttpRequestBase method, Request request) throws HttpCommunicationException,
            HttpTimeoutException {
        Map<String, String> requestHeaders = request.getHeaders();
        if (requestHeaders != null) {
            Iterator<Map.Entry<String, String>> it = requestHeaders.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> header = it.next();
                // setHeader replaces any header of the same name already on the method, so each
                // map key yields exactly one request header.
                method.setHeader(header.getKey(), header.getValue());
            }
        }

        Log.d(LOG_TAG, method.getMethod() + " '" + request.getUri() + "', request id: " + request.getId());
        CloseableHttpResponse httpResponse = null;
        try {
            // The body is read fully by toResponse inside this try, so it is consumed before the
            // finally block closes the response.
            httpResponse = client.execute(method);
            return toResponse(httpResponse);
        } catch (SocketTimeoutException e) {
            throw new HttpTimeoutException("Timeout reading from '" + request.getUri() + "'", e);
        } catch (ConnectTimeoutException e) {
            throw new HttpTimeoutException("Timeout connecting to '" + request.getUri() + "'", e);
        } catch (IOException e) {
            throw new HttpCommunicationException("Error communicating with '" + request.getUri() + "'", e);
        } finally {
            // httpResponse is still null when the call itself threw, so only a received response
            // is closed; a failing close is only logged.
            if (httpResponse != null) {
                try {
                    httpResponse.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Error closing the response", e);
                }
            }
        }
    }

    /**
     * Copies status, headers, content type and the fully read body of <code>httpResponse</code>
     * into a new {@link Response}.
     */
    private Response toResponse(CloseableHttpResponse httpResponse) throws IOException {
        Response response = new Response();
        StatusLine statusLine = httpResponse.getStatusLine();
        response.setStatusCode(statusLine.getStatusCode());
        response.setStatusReasonPhrase(statusLine.getReasonPhrase());

        // header names are case insensitive; a repeated header keeps its values joined by commas
        Header[] allHeaders = httpResponse.getAllHeaders();
        // For example, "Vary: Accept" followed by "vary: Origin" gives one entry "Vary" with the
        // value "Accept, Origin"; the first spelling of the name is kept.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : allHeaders) {
            String value = headers.get(header.getName());
            headers.put(header.getName(), value == null ? header.getValue() : value + ", " + header.getValue());
        }
        response.setHeaders(headers);
        response.setHeaders(allHeaders);

        HttpEntity entity = httpResponse.getEntity();
        // A response without an entity leaves the content type and data unset, which is why
        // DownloadInstruction checks the data for null.
        if (entity != null) {
            if (entity.getContentType() != null) {
                response.setContentType(entity.getContentType().getValue());
            }
            // The whole body is held in memory as one byte array.
            response.setResponseData(EntityUtils.toByteArray(entity));
        }
        return response;
    }
}
