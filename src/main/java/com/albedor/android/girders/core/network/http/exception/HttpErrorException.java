package com.albedor.android.girders.core.network.http.exception;

/**
 * Thrown when the server answers with an HTTP error status (400 and above).
 */
public class HttpErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The HTTP status code of the response
     */
    private final int statusCode;

    public HttpErrorException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * @return the HTTP status code of the response
     */
    public int getStatusCode() {
        return statusCode;
    }
}
