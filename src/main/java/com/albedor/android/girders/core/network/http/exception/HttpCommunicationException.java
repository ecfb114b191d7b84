package com.albedor.android.girders.core.network.http.exception;

/**
 * Thrown when the communication with the server fails (e.g. refused connection, unknown host).
 */
public class HttpCommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpCommunicationException(String message) {
        super(message);
    }

    public HttpCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
