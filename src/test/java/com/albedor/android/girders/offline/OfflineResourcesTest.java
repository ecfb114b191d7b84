/*
 * Tests offline resources served by the app's HTTP stack. A ContentServer on a port reserved
 * before the app is configured serves a temporary tree whose pages differ from the bundled ones. A
 * receiver collects the refreshed, not-refreshed and failure broadcasts, and awaitBroadcast polls
 * for them while idling the main looper. The first three tests go through the stack and background
 * checks; the rest call shouldCheckForUpdate and the bundle lookup directly, using the manifest
 * and cached helpers to build entries of chosen age and headers.
 */
package com.albedor.android.girders.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.albedor.android.girders.core.cache.ExpirableResource;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.google.common.cache.Cache;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ContentServer;

/**
 * Offline resources served by the app's own HTTP stack from the bundled or cached copy and
 * checked in the background against a local content server; then the update rules.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineResourcesTest {

    /**
     * Differs from the bundled info.html, so a stored copy equal to these bytes must have come
     * from the server.
     */
    private static final byte[] NEW_INFO = "<p>new info</p>".getBytes(StandardCharsets.UTF_8);
    private static File root;
    private static int port;
    private static String base;

    private ContentServer server;
    private HttpOfflineResourcesSupport support;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @BeforeClass
    public static void pointAppAtServer() throws Exception {
        // Creates pages/info.html and pages/tips.html under one temporary root that the server
        // started for each test serves.
        root = Files.createTempDirectory("content").toFile();
        new File(root, "pages").mkdir();
        Files.write(new File(root, "pages/info.html").toPath(), NEW_INFO);
        Files.write(new File(root, "pages/tips.html").toPath(), "<p>new tips</p>".getBytes(StandardCharsets.UTF_8));
        // Binds a free port and frees it again, so the port can go into the base URL before any
        // ContentServer binds it.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        port = socket.getLocalPort();
        socket.close();
        base = "http://localhost:" + port + "/";
        // Set before the app is created for each test, so the offline support resolves the
        // manifest and pages against this server.
        System.setProperty("plus.baseUrl", base);
    }

    @AfterClass
    public static void resetBaseUrl() {
        System.clearProperty("plus.baseUrl");
    }

    @Before
    public void setUp() throws Exception {
        // A new server on the same port and root for each test, since one test stops its server on
        // purpose.
        server = new ContentServer(root, port).start();
        support = GirdersPlusApp.getInstance().getOfflineResourcesSupport();
        IntentFilter filter = new IntentFilter(HttpOfflineResourcesSupport.BROADCAST_RESOURCE_REFRESHED);
        filter.addAction(HttpOfflineResourcesSupport.BROADCAST_RESOURCE_NOT_REFRESHED);
        filter.addAction(HttpOfflineResourcesSupport.BROADCAST_RESOURCE_FAILURE);
        LocalBroadcastManager.getInstance(GirdersPlusApp.getInstance()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(GirdersPlusApp.getInstance()).unregisterReceiver(receiver);
        // server is null when the test already stopped it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void servesBundledCopyAndChecksExpiredCopyInBackground() throws Exception {
        String url = base + "pages/info.html";
        // the bundled copy dates from the install, long ago, so it has expired
        assertArrayEquals(asset("bundle/pages/info.html"), get(url));
        awaitBroadcast(HttpOfflineResourcesSupport.BROADCAST_RESOURCE_REFRESHED, url);
        ExpirableResource<byte[]> stored = support.getCache().getIfPresent(url);
        assertArrayEquals(NEW_INFO, stored.getValue());
        // The ETag and Content-Type of the server's answer are stored with the new copy.
        assertNotNull(stored.getServerEtag());
        assertTrue(stored.getContentType().startsWith("text/html"));

        // expired again: the server answers 304 to the stored ETag and the copy is restamped
        age(url);
        // Recorded before the request, so the restamped last-modified of the 304 path must be at
        // least this value.
        long before = System.currentTimeMillis();
        assertArrayEquals(NEW_INFO, get(url));
        awaitBroadcast(HttpOfflineResourcesSupport.BROADCAST_RESOURCE_NOT_REFRESHED, url);
        ExpirableResource<byte[]> restamped = support.getCache().getIfPresent(url);
        assertArrayEquals(NEW_INFO, restamped.getValue());
        assertTrue(restamped.getLastModified() >= before);

        // With the server stopped, the expired copy is still returned, and the background check
        // reports a failure.
        server.stop();
        server = null;
        age(url);
        assertArrayEquals(NEW_INFO, get(url));
        awaitBroadcast(HttpOfflineResourcesSupport.BROADCAST_RESOURCE_FAILURE, url);
    }

    @Test
    public void fullAutoUpdateChecksEveryExpiredResourceOfTheManifest() throws Exception {
        // The manifest checks every 60 minutes with full auto-update and lists both pages, so a
        // request for one page also checks the other once it has expired.
        String manifest = "{\"check_frequency\": 60, \"autoUpdate\": \"full\", \"resources\": "
                + "[{\"url\": \"pages/info.html\"}, {\"url\": \"pages/tips.html\"}]}";
        // Stamped now, so the stored manifest is fresh and used as is.
        support.getCache().put(base + "manifest.json", new ExpirableResource<byte[]>(
                manifest.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis(), null));
        // the info copy's Last-Modified is later than the tips file: it must not reach the tips check
        support.getCache().put(base + "pages/info.html", cached(120, null, "Fri, 01 Jan 2100 00:00:00 GMT"));
        // The caller's header map must stay empty, which shows the stack does not write
        // conditional headers into it.
        Map<String, String> headers = new HashMap<String, String>();
        Request request = new Request(new URI(base + "pages/info.html"));
        request.setHeaders(headers);

        GirdersPlusApp.getInstance().getHttpStack().get(request);
        // The tips copy, which was never requested, gets refreshed from the server.
        awaitBroadcast(HttpOfflineResourcesSupport.BROADCAST_RESOURCE_REFRESHED, base + "pages/tips.html");
        assertEquals("<p>new tips</p>", new String(support.getCache().getIfPresent(base + "pages/tips.html").getValue(), "UTF-8"));
        assertTrue(headers.isEmpty());
    }

    @Test
    public void aBrokenManifestIsDroppedAndTheCachedResourceKept() throws Exception {
        String manifestUrl = base + "manifest.json";
        String url = base + "pages/new.html";
        // A one-byte body "x" that is not JSON stands in for the stored manifest.
        support.getCache().put(manifestUrl, new ExpirableResource<byte[]>(new byte[] {'x'}, System.currentTimeMillis(), null));
        // A fresh copy with no body and no validators.
        support.getCache().put(url, cached(0, null, null));
        try {
            get(url);
            fail();
        } catch (HttpErrorException expected) {
            // neither the manifest nor the page is on the server
        }
        // The cached page survives the failed request.
        assertNotNull(support.getCache().getIfPresent(url));
        // The broken manifest no longer answers: the copy now read starts with '{'.
        assertEquals('{', support.getCache().getIfPresent(manifestUrl).getValue()[0]);
    }

    @Test
    public void checkFrequencyAutoUpdateAndManualChecks() throws Exception {
        // Relative URLs resolve against the manifest's base; "never" has frequency 0, "hourly" 60
        // minutes, and "off" has auto-update switched off.
        OfflineResourcesManifest manifest = manifest("{\"check_frequency\": 0, \"resources\": [{\"url\": \"never.html\"},"
                + "{\"url\": \"hourly.html\", \"check_frequency\": 60}, {\"url\": \"" + base + "off.html\", "
                + "\"check_frequency\": 60, \"autoUpdate\": \"off\"}]}");
        OfflineResource never = manifest.findOfflineResouce(base + "never.html");
        OfflineResource hourly = manifest.findOfflineResouce(base + "hourly.html");
        OfflineResource off = manifest.findOfflineResouce(base + "off.html");
        ExpirableResource<byte[]> twoHoursOld = cached(120, null, null);

        // Frequency 0 never triggers a check on its own, but a forced check (the third argument)
        // always does.
        assertFalse(support.shouldCheckForUpdate(never, twoHoursOld, false));
        assertTrue(support.shouldCheckForUpdate(never, twoHoursOld, true));
        assertTrue(support.shouldCheckForUpdate(hourly, twoHoursOld, false));
        // 30 minutes is within the hourly window, while 120 minutes is past it.
        assertFalse(support.shouldCheckForUpdate(hourly, cached(30, null, null), false));
        assertFalse(support.shouldCheckForUpdate(off, twoHoursOld, false));
        // With auto-update off only a forced check goes ahead.
        assertTrue(support.shouldCheckForUpdate(off, twoHoursOld, true));
    }

    @Test
    public void expiredCopyIsCheckedOnlyWhenManifestEtagOrLastModifiedDiffers() throws Exception {
        // A 1-minute frequency makes any 5-minute-old copy expired, so only the validators decide.
        OfflineResource resource = manifest("{\"check_frequency\": 1, \"resources\": [{\"url\": \"a.html\", "
                + "\"etag\": \"v1\", \"last_modified\": \"Mon, 01 Jan 2024 00:00:00 GMT\"}]}").findOfflineResouce(base + "a.html");

        // ETag and Last-Modified both match the manifest, so no check; if either differs, as
        // below, a check follows.
        assertFalse(support.shouldCheckForUpdate(resource, cached(5, "v1", "Mon, 01 Jan 2024 00:00:00 GMT"), false));
        assertTrue(support.shouldCheckForUpdate(resource, cached(5, "v0", "Mon, 01 Jan 2024 00:00:00 GMT"), false));
        assertTrue(support.shouldCheckForUpdate(resource, cached(5, "v1", "Sun, 31 Dec 2023 00:00:00 GMT"), false));
    }

    @Test
    public void bundleCacheFindsCopiesUnderBaseUrlAndThroughMappings() throws Exception {
        Cache<String, ExpirableResource<byte[]>> cache = support.getCache();
        // A key relative to the base URL finds the copy under bundle/.
        assertArrayEquals(asset("bundle/static_html/about_en.html"), cache.getIfPresent("static_html/about_en.html").getValue());
        support.addPreBundledMapping("http://mirror.localhost/p/", "bundle/pages/");
        assertArrayEquals(asset("bundle/pages/tips.html"), cache.getIfPresent("http://mirror.localhost/p/tips.html").getValue());
    }

    private OfflineResourcesManifest manifest(String json) throws Exception {
        // The manifest sits at base/manifest.json, so its relative URLs resolve under base.
        OfflineResourcesManifest manifest = new OfflineResourcesManifest(base + "manifest.json");
        manifest.loadFromJson(new JSONObject(json));
        return manifest;
    }

    /**
     * Builds an empty body whose last-modified lies minutesOld minutes back (120 gives 7,200,000
     * ms), with the given ETag and Last-Modified, which may be null.
     */
    private static ExpirableResource<byte[]> cached(int minutesOld, String etag, String lastModified) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("ETag", etag);
        headers.put("Last-Modified", lastModified);
        return new ExpirableResource<byte[]>(new byte[0], System.currentTimeMillis() - minutesOld * 60000L, headers);
    }

    private byte[] get(String url) throws Exception {
        return GirdersPlusApp.getInstance().getHttpStack().get(new Request(new URI(url))).getResponseData();
    }

    private void age(String url) {
        ExpirableResource<byte[]> entry = support.getCache().getIfPresent(url);
        // Moves the copy back two hours (7,200,000 ms) with its body and headers unchanged, and
        // clears the collected broadcasts so the next wait sees only new ones.
        support.getCache().put(url, new ExpirableResource<byte[]>(entry.getValue(), entry.getLastModified() - 7200000L, entry.getHeaders()));
        broadcasts.clear();
    }

    private void awaitBroadcast(String action, String url) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s. Each round idles the main looper so pending local
        // broadcasts get delivered.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction()) && url.equals(intent.getStringExtra(HttpOfflineResourcesSupport.BROADCAST_RESOURCE_NAME))) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        // The message lists what did arrive, to show which outcome was reported instead.
        throw new AssertionError("no " + action + " for " + url + ", got " + broadcasts);
    }

    private static byte[] asset(String path) throws Exception {
        InputStream in = GirdersPlusApp.getInstance().getAssets().open(path);
        try {
            // Reads the asset's raw bytes and closes the stream even if the read fails.
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
