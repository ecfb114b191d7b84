package com.albedor.android.girders.core.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

/**
 * User interface helpers.
 */
public final class UiUtils {

    private static final String LOG_TAG = "UiUtils";

    private UiUtils() {
        // just to prevent instantiation
    }

    /**
     * Decodes a bitmap from the stream. The stream is not closed.
     *
     * @param inputStream the stream holding the image data
     * @return the bitmap, or null if the stream is null or cannot be decoded
     */
    public static Bitmap loadBitmap(InputStream inputStream) {
        Bitmap bitmap = null;
        if (inputStream != null) {
            bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) {
                Log.w(LOG_TAG, "Cannot decode bitmap");
            }
        }
        return bitmap;
    }
}
