package com.albedor.android.girders.core;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Device related helpers.
 */
public final class DeviceUtils {

    private DeviceUtils() {
        // just to prevent instantiation
    }

    /**
     * Gets the name of the screen density bucket of the activity's display: ldpi, mdpi, hdpi,
     * xhdpi, xxhdpi or xxxhdpi. A density between two buckets gives the upper one, e.g. tvdpi (213)
     * gives hdpi.
     *
     * @param activity the activity
     * @return the density name
     */
    public static String getScreenDensity(Activity activity) {
        int dpi = activity.getResources().getDisplayMetrics().densityDpi;
        String density;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            density = "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            density = "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            density = "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            density = "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            density = "xxhdpi";
        } else {
            density = "xxxhdpi";
        }
        return density;
    }
}
