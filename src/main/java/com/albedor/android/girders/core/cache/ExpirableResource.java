package com.albedor.android.girders.core.cache;

import ch.boye.httpclientandroidlib.Header;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A cached value together with the time it was stored and the server headers that came with it.
 * <p/>
 * The stored time is used to decide whether the value has expired, the headers to ask the server
 * whether it has changed since ({@code ETag}, {@code Last-Modified}) and to serve it again with its
 * {@code Content-Type}.
 *
 * @param <T> type of the cached value, it must be {@link Serializable} to be stored on disk
 */
public class ExpirableResource<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the header holding the server's entity tag
     */
    public static final String HEADER_ETAG = "ETag";

    /**
     * Name of the header holding the server's last modification date
     */
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";

    /**
     * Name of the header holding the content type
     */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Headers kept with a resource, all other headers of a response are dropped
     */
    private static final String[] KEPT_HEADERS = {HEADER_ETAG, HEADER_LAST_MODIFIED, HEADER_CONTENT_TYPE};

    private final T value;

    /**
     * Time in milliseconds when the value was stored (or last confirmed by the server)
     */
    private final long lastModified;

    private final HashMap<String, String> headers;

    /**
     * @param value        the cached value
     * @param lastModified time in milliseconds the value was stored or confirmed
     * @param headers      headers kept with the value, see {@link #parseHeaders(Header[])}; may be <code>null</code>
     */
    public ExpirableResource(T value, long lastModified, Map<String, String> headers) {
        this.value = value;
        this.lastModified = lastModified;
        this.headers = headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
    }

    /**
     * Picks the headers kept with a resource ({@code ETag}, {@code Last-Modified} and {@code Content-Type})
     * out of a server response's headers. Header names are matched ignoring case and stored under
     * their usual spelling.
     *
     * @param headersArray response headers, may be <code>null</code>
     * @return map of the kept headers, empty if <code>headersArray</code> is <code>null</code>
     */
    public static Map<String, String> parseHeaders(Header[] headersArray) {
        Map<String, String> headers = new HashMap<String, String>();
        if (headersArray != null) {
            for (Header header : headersArray) {
                if (header == null || header.getValue() == null) {
                    continue;
                }
                for (String name : KEPT_HEADERS) {
                    if (name.equalsIgnoreCase(header.getName())) {
                        headers.put(name, header.getValue());
                    }
                }
            }
        }
        return headers;
    }

    public T getValue() {
        return value;
    }

    /**
     * @return time in milliseconds the value was stored or last confirmed by the server
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return the headers kept with the value (never <code>null</code>)
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * @return the {@code Content-Type} the server sent, or <code>null</code>
     */
    public String getContentType() {
        return headers.get(HEADER_CONTENT_TYPE);
    }

    /**
     * @return the {@code ETag} the server sent, or <code>null</code>
     */
    public String getServerEtag() {
        return headers.get(HEADER_ETAG);
    }

    /**
     * @return the {@code Last-Modified} value the server sent, or <code>null</code>
     */
    public String getServerLastModified() {
        return headers.get(HEADER_LAST_MODIFIED);
    }

    /**
     * @param now          current time in milliseconds
     * @param periodMillis how long the value stays fresh after it was stored
     * @return <code>true</code> if more than <code>periodMillis</code> have passed since the value was stored
     */
    public boolean isExpired(long now, long periodMillis) {
        return now - lastModified > periodMillis;
    }
}
