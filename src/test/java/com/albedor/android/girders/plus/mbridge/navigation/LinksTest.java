/*
 * Calls NavigationCenter.handleUri, taken from the app singleton, against a plain Activity.
 * Through Robolectric shadows, it checks which intent each link starts or which URL a web view
 * loads. A ContentServer serves the bundled assets folder for the whole class, and its base URL
 * sits in the plus.baseUrl system property until the class ends. The location test feeds a last
 * known position and simulated updates to the shadow LocationManager. The reuse test ages the
 * timestamp kept in the app's web view map to cross the page's check interval.
 */
package com.albedor.android.girders.plus.mbridge.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.albedor.android.epolice.ui.EmergencyNumbersActivity;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.mbridge.ui.webview.WebViewActivity;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ContentServer;

/**
 * Each kind of link reaches its handler through the app's own NavigationCenter; then the web view
 * reuse within the offline page's check frequency.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * Shared by every test in the class; port 0 in startServer lets it take a free port.
     */
    private static ContentServer server;
    /**
     * Root URL of the served bundle; page URLs in the tests are built by appending relative paths
     * to it.
     */
    private static String base;

    private Activity activity;
    private NavigationCenter navigation;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(new File("src/main/assets/bundle"), 0).start();
        base = server.getBaseUrl();
        System.setProperty("plus.baseUrl", base);
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("plus.baseUrl");
        server.stop();
    }

    @Before
    public void setUp() {
        // setup drives the activity through create, start and resume, so it can start other
        // activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Taken from the app singleton, so links go through the handlers the app itself
        // registered.
        navigation = GirdersPlusApp.getInstance().getNavigation();
    }

    @Test
    public void schemesReachTheirHandlers() {
        assertStarted("mailto:info@example.org", Intent.ACTION_VIEW, "mailto:info@example.org");
        assertStarted("tel:117", Intent.ACTION_DIAL, "tel:117");
        // The safari and safaris schemes become http and https with the rest of the URI kept as it
        // is.
        assertStarted("safari://example.org/a", Intent.ACTION_VIEW, "http://example.org/a");
        assertStarted("safaris://example.org/a", Intent.ACTION_VIEW, "https://example.org/a");
        // The escapes are decoded and the address re-encoded as a query value: %20 becomes a plus
        // sign while the comma stays %2C.
        assertStarted("maps://Bahnhofstrasse%201%2C%20Chur", Intent.ACTION_VIEW,
                "http://maps.google.com/?myl=saddr&daddr=Bahnhofstrasse+1%2C+Chur");
    }

    @Test
    public void otherLinksOpenAWebViewOrTheNamedActivity() {
        String page = base + "pages/tips.html";
        // With no web view, a page link starts WebViewActivity carrying the URL, and handleUri
        // returns true.
        assertTrue(navigation.handleUri(activity, null, page, null));
        assertWebView(page, nextStarted());

        WebView webView = new WebView(activity);
        String same = page + "?stayInSameView=true";
        // stayInSameView=true loads the whole URL, query included, into the given web view and
        // starts no activity.
        assertTrue(navigation.handleUri(activity, webView, same, null));
        assertEquals(same, shadowOf(webView).getLastLoadedUrl());
        assertNull(nextStarted());

        Bundle extras = new Bundle();
        extras.putString(WebViewActivity.INTENT_EXTRAS_KEY_CLASS_NAME, EmergencyNumbersActivity.class.getName());
        extras.putString("key", "value");
        // A class name in the extras makes handleUri start that activity with the other extras
        // passed along, and return false.
        assertFalse(navigation.handleUri(activity, webView, page, extras));
        Intent intent = nextStarted();
        assertEquals(EmergencyNumbersActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("value", intent.getStringExtra("key"));
    }

    @Test
    public void urnOpensTheNavigationItem() throws Exception {
        navigation.loadNavigation(activity);
        // loadNavigation completes asynchronously; this waits up to 200 rounds of 25 ms, running
        // posted work on the main looper each round, until the manifest is set.
        for (int i = 0; i < 200 && navigation.getNavigationManifest() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The urn names a navigation item id, and the item's content URL, resolved against the
        // base, opens in a web view.
        assertTrue(navigation.handleUri(activity, null, "urn:app:nav:contact", null));
        assertWebView(base + "pages/contact.html", nextStarted());
    }

    @Test
    public void locatemeHandsThePositionToThePage() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(46.85);
        location.setLongitude(9.53);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        WebView webView = new WebView(activity);
        webView.loadUrl(base + "pages/info.html");

        // With a last known position, a link with a path is answered at once: ./map.html is
        // resolved against the shown page (.../pages/info.html), giving .../pages/map.html, and
        // locateMe, lat and lon are appended as query parameters.
        assertTrue(navigation.handleUri(activity, webView, "locateme://./map.html", null));
        assertEquals(base + "pages/map.html?locateMe=true&lat=46.85&lon=9.53", shadowOf(webView).getLastLoadedUrl());

        // two requests before the fix: the fix ends both
        assertTrue(navigation.handleUri(activity, webView, "locateme:", null));
        assertEquals(2, shadowOf(locationManager).getLocationUpdateListeners().size());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a path, the position reaches the page by calling its locateMe function through a
        // javascript: URL with latitude then longitude.
        assertEquals("javascript:locateMe(46.85,9.53)", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // a page left before its fix stops listening
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra(WebViewActivity.INTENT_EXTRAS_KEY_URL, base + "pages/info.html")).setup();
        page.get().getWebView().loadUrl(base + "pages/info.html");
        assertTrue(navigation.handleUri(page.get(), page.get().getWebView(), "locateme:", null));
        // Only this page's listener is registered, because the earlier ones were removed once the
        // simulated location arrived.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        page.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void offlinePageWebViewIsReusedWithinItsCheckFrequency() {
        String page = base + "pages/info.html";
        WebView first = startWebView(page);
        assertSame(first, startWebView(page));

        // the bundle manifest's check_frequency is 60 minutes
        Object[] entry = GirdersPlusApp.getInstance().getWebViewMap().get(page);
        // entry[1] holds the time in milliseconds when the view was stored; moving it back 59
        // minutes stays inside the 60-minute window, so the same view comes back.
        entry[1] = (Long) entry[1] - 59 * 60 * 1000L;
        assertSame(first, startWebView(page));
        // Two more minutes make 61 minutes, past the window, so a new web view is created.
        entry[1] = (Long) entry[1] - 2 * 60 * 1000L;
        assertNotSame(first, startWebView(page));

        // the web view kept for reuse holds no closed screen
        ActivityController<WebViewActivity> closed = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra(WebViewActivity.INTENT_EXTRAS_KEY_URL, base + "pages/tips.html")).setup();
        WebView kept = closed.get().getWebView();
        closed.pause().stop().destroy();
        // The kept view's context wraps the application context, not the destroyed activity, and
        // the view is detached from any parent, so the next screen can attach it.
        assertSame(closed.get().getApplicationContext(), ((ContextWrapper) kept.getContext()).getBaseContext());
        assertNull(kept.getParent());
        assertSame(kept, startWebView(base + "pages/tips.html"));
    }

    private WebView startWebView(String url) {
        // Builds and fully sets up a WebViewActivity for the URL and returns its web view, which
        // may be a reused one.
        Intent intent = new Intent(activity, WebViewActivity.class).putExtra(WebViewActivity.INTENT_EXTRAS_KEY_URL, url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().getWebView();
    }

    private void assertStarted(String uri, String action, String data) {
        // handleUri must return true, and the next started activity must carry the given action
        // and data string.
        assertTrue(navigation.handleUri(activity, null, uri, null));
        Intent intent = nextStarted();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    private static void assertWebView(String url, Intent intent) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra(WebViewActivity.INTENT_EXTRAS_KEY_URL));
    }

    private Intent nextStarted() {
        // Pops the oldest activity start recorded by the application's shadow, or null if none is
        // left, so each call consumes one intent.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }
}
