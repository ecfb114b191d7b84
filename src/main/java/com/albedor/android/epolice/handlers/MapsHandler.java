/*
 * Turns maps: URIs from a web view into a route request shown outside the app. openUri strips the
 * scheme and an optional leading //. showRoute then URL-decodes the remaining address, re-encodes
 * it and appends it to the Google Maps URL as daddr. It opens that URL with an ACTION_VIEW intent
 * through the given context.
 */
package com.albedor.android.epolice.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.plus.mbridge.navigation.IUriHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class MapsHandler implements IUriHandler {
    /** Log tag. **/
    private static final String LOG_TAG = "MapsHandler";

    private static final String GOOGLE_MAPS_URL = "http://maps.google.com/?myl=saddr&daddr=";

    @Override
    public boolean openUri(Context context, WebView webView, Http http, String uri, Bundle additionalData) {
        boolean handled = false;

        if (uri.startsWith("maps:")) {
            // strip the "maps:" scheme and an optional leading "//"
            String url = uri.substring(5);
            if (url.startsWith("//")) {
                url = url.substring(2);
            }
            Log.d(LOG_TAG, "Opening address " + uri + " with MapsHandler");
            showRoute(context, url);
            handled = true;
        }

        return handled;
    }

    private void showRoute(Context context, String address) {
        String startAddress = "";
        try {
            // Example: Main%20St%201 decodes to Main St 1 and is re-encoded as Main+St+1. If
            // decoding throws UnsupportedEncodingException, the destination stays empty.
            startAddress = URLDecoder.decode(address, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Re-encoding makes the whole address a single escaped value for the daddr query
        // parameter.
        String encodedAddress = URLEncoder.encode(startAddress);

        Uri uri = Uri.parse(GOOGLE_MAPS_URL + encodedAddress);
        Log.d(LOG_TAG, "Opening maps " + uri.toString());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
