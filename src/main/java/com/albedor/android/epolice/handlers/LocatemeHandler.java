/*
 * Handles locateme: URIs from a web view by reporting the device position back to that page.
 * openUri claims only URIs with that prefix and passes them to locateMe. locateMe shows the last
 * known GPS or network fix at once, then asks the best enabled provider for a fresh one. Each fix
 * goes through showLocation, which either loads a page next to the current one with lat and lon
 * query parameters or calls the page's locateMe JavaScript function. Updates stop after the first
 * new fix, or when the web view is detached from its window.
 */
package com.albedor.android.epolice.handlers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.plus.mbridge.navigation.IUriHandler;

public class LocatemeHandler implements IUriHandler {
    /** Log tag. **/
    private static final String LOG_TAG = "LocatemeHandler";

    @Override
    public boolean openUri(Context context, WebView webView, Http http, String uri, Bundle additionalData) {
        boolean handled = false;

        // Any other scheme returns false, so this handler leaves the URI alone.
        if (uri.startsWith("locateme:")) {
            Log.d(LOG_TAG, "Opening address " + uri + " with LocatemeHandler");
            locateMe(context, webView, uri);
            handled = true;
        }

        return handled;
    }

    /**
     * @param context
     *            the android context
     * @param webView
     * @param url
     *            the locateme URI, passed on to
     *            {@link LocatemeHandler#showLocation(Location, WebView, String)}
     * 
     */
    private void locateMe(Context context, final WebView webView, final String url) {
        // Service
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // GPS is tried first and network is only a fallback, so a cached GPS fix is used even when
        // a newer network fix exists.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // A cached fix is shown right away, so the page may be updated twice: once now and once
        // when the listener gets a new fix.
        if (location != null) {
            showLocation(location, webView, url);
        }

        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                showLocation(location, webView, url);
                // Removing the listener after its first fix makes the live request one-shot.
                locationManager.removeUpdates(this);
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Locations
        if (locationManager.getProviders(true).size() != 0) {
            Criteria cr = new Criteria();
            cr.setAccuracy(Criteria.ACCURACY_MEDIUM);
            cr.setAltitudeRequired(false);
            cr.setBearingRequired(false);
            cr.setCostAllowed(true);
            cr.setPowerRequirement(Criteria.POWER_MEDIUM);
            cr.setSpeedRequired(false);
            // Updates come at least 500 ms and 100 m apart, from the best enabled provider that
            // matches medium accuracy and medium power.
            locationManager.requestLocationUpdates(locationManager.getBestProvider(cr, true), 500, 100, locationListener);
            // A page left before the fix arrives stops listening too.
            webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    locationManager.removeUpdates(locationListener);
                    // Unregistering itself makes this detach cleanup run at most once.
                    view.removeOnAttachStateChangeListener(this);
                }
            });
        }
    }

    private void showLocation(Location location, WebView webView, String url) {
        int ind = webView.getUrl().lastIndexOf('/');
        String base;

        if (ind > 0) {
            base = webView.getUrl().substring(0, ind + 1);
        } else {
            base = webView.getUrl();
        }

        String forward;

        if (url.contains("//./")) {
            forward = base + url.substring("locateme://./".length()) + "?locateMe=true&lat=" + String.valueOf(location.getLatitude())
                    + "&lon=" + String.valueOf(location.getLongitude());
            webView.loadUrl(forward);
        } else {
            // Any other locateme URI keeps the page in place and runs javascript:locateMe(lat,lon)
            // in it, so the page must define that function.
            forward = "javascript:locateMe(" + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude())
                    + ")";
            webView.loadUrl(forward);
        }

    }
}
