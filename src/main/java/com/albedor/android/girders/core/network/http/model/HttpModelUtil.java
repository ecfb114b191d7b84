package com.albedor.android.girders.core.network.http.model;

/**
 * Utility methods for the HTTP model.
 */
public final class HttpModelUtil {

    private HttpModelUtil() {
        // just to prevent instantiation
    }

    /**
     * Wraps <code>response</code> in a {@link ResponseWithId} carrying the request <code>id</code>.
     *
     * @param id       id of the request
     * @param response the response to wrap
     * @return the wrapped response, <code>null</code> if <code>response</code> is <code>null</code>
     */
    public static ResponseWithId createResponseWithRequestId(String id, Response response) {
        return response == null ? null : new ResponseWithId(id, response);
    }
}
