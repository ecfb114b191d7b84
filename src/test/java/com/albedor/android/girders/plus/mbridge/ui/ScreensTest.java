/*
 * Drives the app's screens under Robolectric on the bundled assets, which a ContentServer also
 * serves on a local port; the server's base URL is in plus.baseUrl for the whole class. Background
 * work is awaited by polling: idle sleeps 20 ms and runs what is queued on the main looper, and
 * the helpers repeat it up to 250 times until a view, manifest, bitmap or load appears. open
 * builds a HomeActivity, waits for its navigation list, clicks one row and returns the intent that
 * started. Later tests feed that intent into WebViewActivity or EmergencyNumbersActivity. Some
 * tests put entries straight into the offline cache to control the content the screens read.
 */
package com.albedor.android.girders.plus.mbridge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.albedor.android.epolice.model.EmergencyNumberItem;
import com.albedor.android.epolice.notification.NotificationInstanceIdService;
import com.albedor.android.epolice.ui.EmergencyNumbersActivity;
import com.albedor.android.girders.core.cache.ExpirableResource;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationItem;
import com.albedor.android.girders.plus.mbridge.ui.development.DevelopmentActivity;
import com.albedor.android.girders.plus.mbridge.ui.home.HomeActivity;
import com.albedor.android.girders.plus.mbridge.ui.home.NavigationListItemAdapter;
import com.albedor.android.girders.plus.mbridge.ui.webview.WebViewActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.ContentServer;

/**
 * The screens of the app that the host creates from the manifest, on the
 * bundled content (also served by a local content server).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Shared by every test; started once in serveBundle and stopped in stopServer.
     */
    private static ContentServer server;
    private static String base;

    @BeforeClass
    public static void serveBundle() throws Exception {
        server = new ContentServer(new File("src/main/assets/bundle"), 0).start();
        base = server.getBaseUrl();
        System.setProperty("plus.baseUrl", base);
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("plus.baseUrl");
        server.stop();
    }

    @Test
    public void splashLoadsTheNavigationAndOpensHomeAfterTheDelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The splash class is resolved from the package's launch intent, so the test follows
        // whatever activity the app declares as its launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Waits up to 250 rounds of about 20 ms for the manifest; the bundled navigation has three
        // items.
        for (int i = 0; i < 250 && navigation().getNavigationManifest() == null; i++) {
            idle();
        }
        assertEquals(3, navigation().getNavigationManifest().getItems().size());
        // the home screen opens 1.5 s after the start, whether the navigation is loaded or not
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1000 ms of looper time, which is short of the delay, no activity may have started
        // yet.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // 600 ms more makes 1600 ms, past the delay, so HomeActivity starts and the splash
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homeListsTheItemsWithIconsThenAGridOnUpdate() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AbsListView list = awaitNavigation(home, R.id.navigation_list);
        assertEquals(3, list.getAdapter().getCount());
        View info = list.getAdapter().getView(0, null, list);
        View emergency = list.getAdapter().getView(1, null, list);
        assertEquals("Information", ((TextView) info.findViewById(R.id.list_item_textview)).getText().toString());
        assertEquals("Emergency numbers", ((TextView) emergency.findViewById(R.id.list_item_textview)).getText().toString());
        // the info icon is downloaded through the stack (bundled copy) off the UI thread, then the
        // row is bound again; the emergency one is a drawable
        NavigationItem item = new NavigationItem("info", false, "Information", null,
                ((NavigationItem) list.getAdapter().getItem(0)).getIcon(), false, null);
        // A new item carrying only the first row's icon URL, in a standalone adapter, makes the
        // first bind happen with nothing cached, so its BitmapDrawable holds a null bitmap.
        NavigationListItemAdapter adapter = new NavigationListItemAdapter(home, Collections.singletonList(item), R.layout.navigation_list_item);
        info = adapter.getView(0, null, list);
        assertNull(((BitmapDrawable) ((ImageView) info.findViewById(R.id.list_item_image)).getDrawable()).getBitmap());
        // Stops once the item's bitmap cache is filled; binding again with the same row view then
        // shows a real bitmap.
        for (int i = 0; i < 250 && item.getIconBitmapCache() == null; i++) {
            idle();
        }
        info = adapter.getView(0, info, list);
        assertNotNull(((BitmapDrawable) ((ImageView) info.findViewById(R.id.list_item_image)).getDrawable()).getBitmap());
        assertNotNull(((ImageView) emergency.findViewById(R.id.list_item_image)).getDrawable());
        // The drawable-icon item never fills a bitmap cache.
        assertNull(((NavigationItem) list.getAdapter().getItem(1)).getIconBitmapCache());

        // A minimal manifest with a two-column grid and one item.
        String grid = "{\"navigationView\": {\"type\": \"grid\", \"columns\": 2}, \"elements\": [{\"id\": \"info\", "
                + "\"title\": [{\"language\": \"en\", \"value\": \"Info\"}], \"content\": [{\"language\": \"en\", \"href\": \"pages/info.html\"}]}]}";
        // Cached under the navigation URL with a current timestamp; the next loadNavigation reads
        // this and the home screen switches to a GridView.
        GirdersPlusApp.getInstance().getOfflineResourcesSupport().getCache().put(base + "navigation.json",
                new ExpirableResource<byte[]>(grid.getBytes("UTF-8"), System.currentTimeMillis(), null));
        navigation().loadNavigation(home);
        GridView gridView = (GridView) awaitNavigation(home, R.id.navigation_grid);
        assertEquals(2, gridView.getNumColumns());
        View cell = gridView.getAdapter().getView(0, null, gridView);
        assertEquals("Info", ((TextView) cell.findViewById(R.id.grid_item_textview)).getText().toString());
    }

    @Test
    public void tappingItemsOpensTheWebViewOrTheEmergencyNumbers() throws Exception {
        // Row 0 is the info item, and its title travels as the subheader extra.
        Intent web = open(0);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(base + "pages/info.html", web.getStringExtra(WebViewActivity.INTENT_EXTRAS_KEY_URL));
        assertEquals("Information", web.getStringExtra(WebViewActivity.INTENT_EXTRAS_KEY_SUBHEADER_TITLE));

        Intent emergency = open(1);
        assertEquals(EmergencyNumbersActivity.class.getName(), emergency.getComponent().getClassName());
        // The emergency row's numbers arrive as a serializable list of four entries.
        List<?> numbers = (List<?>) emergency.getSerializableExtra(WebViewActivity.INTENT_EXTRAS_KEY_ADDITIONAL_DATA);
        assertEquals(4, numbers.size());
        assertEquals("117", ((EmergencyNumberItem) numbers.get(0)).getNumber());
    }

    @Test
    public void webViewShowsTheOfflinePageAndHeadersByTheExtras() throws Exception {
        Intent intent = open(0);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The page is shown with loadDataWithBaseURL using the page URL as base, so relative links
        // in it resolve against the server.
        assertEquals(base + "pages/info.html", shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data.contains("Useful information from your police."));
        assertEquals(View.VISIBLE, page.findViewById(R.id.header_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.subheader_layout).getVisibility());

        // Changing the flags on the same intent hides the header and shows the subheader, titled
        // from the extra.
        intent.putExtra(WebViewActivity.INTENT_EXTRAS_KEY_SHOW_HEADER, false);
        intent.putExtra(WebViewActivity.INTENT_EXTRAS_KEY_SHOW_SUBHEADER, true);
        WebViewActivity again = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // the same URL recycles the web view
        assertSame(page.getWebView(), again.getWebView());
        assertEquals(View.GONE, again.findViewById(R.id.header_layout).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.subheader_layout).getVisibility());
        assertEquals("Information", ((TextView) again.findViewById(R.id.subheader_title)).getText().toString());

        // the text is read in the charset that the content type names
        String tips = base + "pages/tips.html";
        // Grüezi encoded as ISO-8859-1 bytes with a matching Content-Type header; decoding these
        // bytes as UTF-8 would not give back the ü.
        GirdersPlusApp.getInstance().getOfflineResourcesSupport().getCache().put(tips, new ExpirableResource<byte[]>(
                "<p>Gr\u00fcezi</p>".getBytes("ISO-8859-1"), System.currentTimeMillis(),
                Collections.singletonMap("Content-Type", "text/html; charset=ISO-8859-1")));
        // Only the URL changes, so the header flags set above still apply.
        intent.putExtra(WebViewActivity.INTENT_EXTRAS_KEY_URL, tips);
        WebViewActivity latin = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertTrue(shadowOf(latin.getWebView()).getLastLoadDataWithBaseURL().data.contains("Gr\u00fcezi"));
    }

    @Test
    public void webViewSendsTheCredentialsOnlyToTheirHost() throws Exception {
        // Sets one credential set for host localhost; the finally block clears it so later tests
        // run without authentication.
        System.setProperty("core.http.offline.http.enableHttpAuthentication", "true");
        System.setProperty("core.http.offline.http.authentications.0.host", "localhost");
        System.setProperty("core.http.offline.http.authentications.0.username", "user");
        System.setProperty("core.http.offline.http.authentications.0.password", "secret");
        try {
            WebView webView = Robolectric.buildActivity(WebViewActivity.class, open(0)).setup().get().getWebView();
            android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
            final List<String> answers = new ArrayList<String>();
            HttpAuthHandler handler = new HttpAuthHandler() {
                @Override
                public void proceed(String username, String password) {
                    answers.add(username + ":" + password);
                }

                @Override
                public void cancel() {
                    answers.add("cancel");
                }
            };
            // The same handler records both outcomes: the configured host proceeds with the user
            // and password, the other host is cancelled.
            client.onReceivedHttpAuthRequest(webView, handler, "localhost", "police");
            client.onReceivedHttpAuthRequest(webView, handler, "other.example.org", "police");
            assertEquals(Arrays.asList("user:secret", "cancel"), answers);
        } finally {
            System.clearProperty("core.http.offline.http.enableHttpAuthentication");
            System.clearProperty("core.http.offline.http.authentications.0.host");
            System.clearProperty("core.http.offline.http.authentications.0.username");
            System.clearProperty("core.http.offline.http.authentications.0.password");
        }
    }

    @Test
    public void slidingAnEntryToTheEndCallsItsNumberAndOtherwiseNothing() throws Exception {
        EmergencyNumbersActivity screen = Robolectric.buildActivity(EmergencyNumbersActivity.class, open(1)).setup().get();
        AbsListView list = (AbsListView) screen.findViewById(R.id.emergency_numbers_list);
        View police = list.getAdapter().getView(0, null, list);
        assertEquals("Police", ((TextView) police.findViewById(R.id.emergency_numbers_item_title)).getText().toString());
        assertEquals("117", ((TextView) police.findViewById(R.id.emergency_numbers_item_description)).getText().toString());
        // Progress 50 does not count as the end, so no call starts; progress 90 does, giving an
        // ACTION_CALL for the row's number.
        slide(police, 50);
        assertNull(shadowOf(screen).getNextStartedActivity());
        slide(police, 90);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:117", call.getDataString());

        slide(list.getAdapter().getView(3, null, list), 90);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void menuOpensTheBundledAboutPageAndDevelopmentAndTheWebViewMenuRefreshes() throws Exception {
        EmergencyNumbersActivity screen = Robolectric.buildActivity(EmergencyNumbersActivity.class, open(1)).setup().get();
        // The about item opens a relative asset path, not a server URL, and the web view still
        // loads its text.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_main_opt_about));
        Intent about = shadowOf(screen).getNextStartedActivity();
        assertEquals("static_html/about_en.html", about.getStringExtra(WebViewActivity.INTENT_EXTRAS_KEY_URL));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, about).setup().get();
        WebView webView = page.getWebView();
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("emergency numbers and contacts"));
        // A RoboMenu lets the test build the options menu directly and check that the refresh item
        // exists before clicking it.
        Menu menu = new RoboMenu(page);
        assertTrue(page.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.menu_webview_opt_refresh));
        shadowOf(page).clickMenuItem(R.id.menu_webview_opt_refresh);
        // One click on refresh means exactly one reload.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_main_opt_development));
        assertEquals(DevelopmentActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void developmentButtonEmptiesTheOfflineCache() throws Exception {
        DevelopmentActivity development = Robolectric.buildActivity(DevelopmentActivity.class).setup().get();
        String url = base + "pages/old.html";
        GirdersPlusApp.getInstance().getOfflineResourcesSupport().getCache().put(url,
                new ExpirableResource<byte[]>(new byte[] {1}, System.currentTimeMillis(), null));
        // The layout is found by position: the first child of the content root holds the clear
        // button as its own first child.
        ViewGroup content = (ViewGroup) ((ViewGroup) development.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(0).performClick();
        assertNull(GirdersPlusApp.getInstance().getOfflineResourcesSupport().getCache().getIfPresent(url));
    }

    @Test
    public void aSharePageShowsTheShareButtonWhichOpensAChooser() throws Exception {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open(0)).setup().get();
        View share = page.findViewById(R.id.header_share_holder);
        // The share holder starts hidden, and onPageFinished with share=true in the URL shows it.
        assertEquals(View.GONE, share.getVisibility());
        shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), base + "pages/tips.html?share=true&lang=en");
        assertEquals(View.VISIBLE, share.getVisibility());

        page.findViewById(R.id.header_share_button).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the page URL with share=true removed and the other parameters kept:
        // tips.html?share=true&lang=en becomes tips.html?lang=en.
        assertEquals(base + "pages/tips.html?lang=en", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void bannerShowsOnlyWithAnImageAndCloses() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        awaitNavigation(home, R.id.navigation_list);
        View holder = home.findViewById(R.id.banner_holder);
        WebView banner = (WebView) home.findViewById(R.id.banner_webview);

        // The ads URL is changed on the live manifest, and pause then resume makes the home screen
        // load it again.
        navigation().getNavigationManifest().setAdsServerUrl(base + "pages/tips.html");
        controller.pause().resume();
        for (int i = 0; i < 250 && shadowOf(banner).getLastLoadDataWithBaseURL() == null; i++) {
            idle();
        }
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("Lock your doors"));
        // tips.html is loaded into the banner, but the holder stays hidden; the banner.html load
        // below makes it visible.
        assertEquals(View.GONE, holder.getVisibility());

        navigation().getNavigationManifest().setAdsServerUrl(base + "banner.html");
        controller.pause().resume();
        for (int i = 0; i < 250 && holder.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, holder.getVisibility());
        // The banner is loaded with a width query parameter appended to its base URL.
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().baseUrl.startsWith(base + "banner.html?width="));

        home.closePromotionBanner(holder);
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void tokenRefreshReachesTheManifestsService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Limiting the intent to the app's package means only services the app itself declares can
        // match.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        assertEquals(NotificationInstanceIdService.class.getName(),
                app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        // The refresh is checked only through the last log line under the NotificationInstanceId
        // tag.
        Robolectric.buildService(NotificationInstanceIdService.class, event).create().startCommand(0, 1);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NotificationInstanceId");
        assertEquals("Refreshed token received: true", logs.get(logs.size() - 1).msg);
    }

    private static NavigationCenter navigation() {
        return GirdersPlusApp.getInstance().getNavigation();
    }

    /** Lets the background work go on and runs what it posted to the main looper. */
    private static void idle() throws InterruptedException {
        // The sleep gives other threads real time, then idle runs everything already due on the
        // main looper.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AbsListView awaitNavigation(Activity home, int viewId) throws InterruptedException {
        // Gives up after 250 rounds of at least 20 ms each and returns null if the view never
        // appears; callers then fail when they use it.
        for (int i = 0; i < 250 && home.findViewById(viewId) == null; i++) {
            idle();
        }
        return (AbsListView) home.findViewById(viewId);
    }

    /** Taps the home screen's item at the position and returns the intent it started. */
    private static Intent open(int position) throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AbsListView list = awaitNavigation(home, R.id.navigation_list);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(home).getNextStartedActivity();
    }

    private static void slide(View entry, int progress) {
        SeekBar bar = (SeekBar) entry.findViewById(R.id.call_seek_bar);
        bar.setProgress(progress);
        // The screen reacts in onStopTrackingTouch, which setProgress does not call, so the end of
        // a drag is signalled by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }
}
