package com.albedor.android.girders.core.network.http.exception;

/**
 * Thrown when an offline resource is neither cached nor bundled with the app.
 */
public class OfflineResourceNotFound extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OfflineResourceNotFound(String url) {
        super("Offline resource not found: " + url);
    }
}
