package com.albedor.android.girders.plus.mbridge.util;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpResponse;

import com.albedor.android.girders.core.network.ConnectionUtils;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Utility class for plus functionalities.
 * 
 */
public final class PlusUtil {

    private static final String LOG_TAG = "PlusUtil";

    private PlusUtil() {
        // just to prevent instantiation
    }

    /**
     * Used to get the message to show for a failed request: flight mode,
     * no connection, or a generic error if a connection is available.
     * 
     * @return {@link String}
     */
    public static String getNoConnectionMessage() {
        String message;
        // Flight mode is checked first so its message wins over the plain no-connection one, since
        // flight mode usually leaves no connection either.
        if (ConnectionUtils.isAirplaneModeOn()) {
            message = GirdersPlusApp.getInstance().getString(
                    R.string.no_connection_flight_mode);
        } else {
            // With a connection available, the failure is reported as a generic error rather than
            // a connectivity problem.
            message = ConnectionUtils.hasConnection() ? GirdersPlusApp
                    .getInstance().getString(R.string.error) : GirdersPlusApp
                    .getInstance().getString(R.string.no_connection);
        }
        return message;
    }

    /**
     * Gets input stream from one of following types: {@link InputStream},
     * byte[], HttpResponse
     * 
     * @param resource the resource to read from
     * @return the input stream, or null if none can be obtained
     */
    public static InputStream getInputStreamFromResource(Object resource) {
        InputStream inputStream = null;
        if (resource == null) {
            inputStream = null;
        } else if (resource instanceof InputStream) {
            // The caller's own stream is returned, not a copy.
            inputStream = (InputStream) resource;
        } else if (resource instanceof byte[]) {
            inputStream = new ByteArrayInputStream((byte[]) resource);
        } else {
            if (resource instanceof HttpResponse) {
                // A null entity or a failing getContent ends here as an exception; the method then
                // logs and returns null.
                try {
                    HttpResponse response = (HttpResponse) resource;
                    return response.getEntity().getContent();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Cannot get input stream from response", e);
                }
            }
            Log.w(LOG_TAG, "Unrecognized type "
                    + String.valueOf(resource.getClass()));
        }
        return inputStream;
    }

}
