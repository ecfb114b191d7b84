package com.albedor.android.girders.core.network.http.exception;

/**
 * Thrown when a connection or a read from the server times out.
 */
public class HttpTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpTimeoutException(String message) {
        super(message);
    }

    public HttpTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
