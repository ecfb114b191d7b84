/*
 * Serves as the base activity: creation, options menus, error dialogs and home navigation are
 * handed to ActivityHelper, while this class runs a promotion banner and a broadcast receiver
 * around the resume/pause cycle. On each resume it registers the receiver (except in
 * SplashScreenActivity), refreshes the banner and passes the header share view to the share
 * component. On pause it unregisters the receiver and, if another app's activity is now on top,
 * turns the banner back on. The banner is fetched over HTTP on a background task, sized from the
 * screen width, and shown only when the returned HTML contains an image tag.
 */
package com.albedor.android.girders.plus.mbridge.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;
import com.albedor.android.girders.plus.mbridge.ui.webview.BannerWebViewClient;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * Main activity class that takes care of layout handling, activity creation, menu management etc.
 */

public abstract class AbstractStandardActivity extends Activity implements IActivity {

    private static final String LOG_TAG = "AbstractStandardAct";

    /**
     * Created in onCreate so it exists before the first onResume registers it; the same instance
     * must be passed to unregisterReceiver in onPause.
     */
    private OfflineResourcesUpdateReceiver offlineResourcesUpdateReceiver;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Sets the content view from getLayoutId() and then calls onActivityCreate(), so subclass
        // views exist before onResume looks up the banner views.
        ActivityHelper.onCreate(savedInstanceState, this, this);
        offlineResourcesUpdateReceiver = new OfflineResourcesUpdateReceiver();
    }

    /** {@inheritDoc} */
    @Override
    protected void onNewIntent(Intent intent) {
        // Only forwards to the superclass, so getIntent() still returns the intent that first
        // started the activity.
        super.onNewIntent(intent);
    }

    /**
     * Get the menu ID for this activity.
     *
     * @return the menu ID
     */
    public int getMenuId() {
        // Zero means no menu: ActivityHelper then inflates nothing and handles no item, returning
        // false in both cases.
        return 0;
    }

    /**
     * Get the header title.
     *
     * @return the header title
     */
    public String getHeaderTitle() {
        return getString(R.string.app_name);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return ActivityHelper.onCreateOptionsMenu(getMenuId(), menu, this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActivityHelper.onOptionsItemSelected(getMenuId(), item, this);
    }

    /**
     * Show error message.
     *
     * @param message
     *            the error message
     */
    public void showErrorMessage(String message) {
        ActivityHelper.showErrorDialog(this, message);
    }

    /**
     * Called when the user clicks on home button.
     *
     * @param view
     *            the view which is clicked
     */
    public void onHomeClick(View view) {
        ActivityHelper.onHomeClick(view, this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // The splash screen never registers the receiver; onPause tests the same condition so
        // every register is matched by one unregister.
        if (!(this instanceof SplashScreenActivity)) {
            registerReceiver(offlineResourcesUpdateReceiver, new IntentFilter("broadcast.resource.refreshed"));
        }

        handlePromotionBanner();
        // findViewById returns null when the layout has no header_share_holder, and that null is
        // passed on as is.
        GirdersPlusApp.getInstance().getShareComponent().activityResumed(findViewById(R.id.header_share_holder));
    }

    /** Refresh promotion banner. */
    private void handlePromotionBanner() {
        // Any exception during setup is caught below and logged, leaving the banner views as they
        // were.
        try {
            NavigationCenter navigationCenter = GirdersPlusApp.getInstance().getNavigation();
            final String adsUrl = navigationCenter.getNavigationManifest().getAdsServerUrl();
            final ViewGroup holder = (ViewGroup) findViewById(R.id.banner_holder);
            final WebView webview = (WebView) findViewById(R.id.banner_webview);

            // Layouts without the banner web view skip all banner work.
            if (webview != null) {
                // No cache, so every resume fetches a fresh banner.
                webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webview.getSettings().setJavaScriptEnabled(true);
                if (adsUrl != null && adsUrl.length() > 0 && navigationCenter.getDisplayPromotionBanner()) {
                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = getResources().getDisplayMetrics();

                    // Screen width is converted from pixels to density-independent units and
                    // rounded up; for 1080 px at density 3.0 this gives 360.
                    final int width = ceilSizeForBanner(display.getWidth(), metrics.density);
                    // Height is width × 5 / 32 rounded up: 360 × 5 = 1800, and 1800 / 32 = 56.25,
                    // so the height is 57.
                    final int height = ceilSizeForBanner(width * 5, 32);
                    final String url = adsUrl + "?width=" + width + "&height=" + height;

                    Log.i(LOG_TAG, "Requesting promotion banner: " + url);

                    // The client receives the height converted back to pixels, for example 57 ×
                    // 3.0 = 171.
                    webview.setWebViewClient(new BannerWebViewClient(this, (int) (height * metrics.density)));

                    // The request runs in doInBackground, off the UI thread; onPostExecute runs on
                    // the UI thread, where the captured views may be changed.
                    AsyncTask<Void, Void, String> loadBannerTask = new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            try {
                                Request request = new Request(URI.create(url));

                                // A null response or any failure ends in a null result, which
                                // hides the banner.
                                Response resp = GirdersPlusApp.getInstance().getHttpStack().get(request);
                                if (resp != null) {
                                    try {
                                        // UnsupportedEncodingException is an IOException, so the
                                        // inner handler catches it.
                                        String responseText = new String(resp.getResponseData(), "UTF-8");

                                        Log.d(LOG_TAG, "Content from promotion banner:" + responseText);

                                        return responseText;
                                    } catch (IOException e) {
                                        Log.w(LOG_TAG, "Problem reading response from promotion bunner", e);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Problem loading promotion banner", e); //$NON-NLS-1$
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(String content) {

                            boolean display = false;
                            if (content != null) {
                                // The banner is shown only if the HTML holds an img tag; otherwise
                                // the content is still loaded but both views are hidden.
                                display = content.contains("<img");

                                // Using the request URL as the base URL lets relative links in the
                                // content resolve against the ads server.
                                webview.loadDataWithBaseURL(url, content, null, "UTF-8", null);
                            }

                            Log.d(LOG_TAG, "Banner display: " + display);

                            final int visibility = display ? View.VISIBLE : View.GONE;

                            webview.setVisibility(visibility);
                            holder.setVisibility(visibility);
                        }

                    };
                    loadBannerTask.execute();
                } else if (!navigationCenter.getDisplayPromotionBanner()) {
                    holder.setVisibility(View.GONE);
                    webview.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "Problem displaying promotion banner", e);
        }
    }

    /**
     * Divides and rounds up, with the float remainder catching any fraction: 1000 / 3.0 = 333.33
     * becomes 334, while 1080 / 3.0 stays 360.
     */
    private int ceilSizeForBanner(int sizeInPixels, float density) {
        int res = (int) (sizeInPixels / density);
        if (sizeInPixels % density > 0) {
            res++;
        }

        return res;
    }

    /**
     * Clears the display flag held by the navigation center, then reruns the banner logic, which
     * hides both views; the flag stays off on later resumes until onPause sees the app go to the
     * background.
     */
    public void closePromotionBanner(View view) {
        GirdersPlusApp.getInstance().getNavigation().setDisplayPromotionBanner(false);
        handlePromotionBanner();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();

        if (!(this instanceof SplashScreenActivity)) {
            // Matches the registration made in onResume.
            unregisterReceiver(this.offlineResourcesUpdateReceiver);
        }
        // Reopening the app after it left the foreground brings a closed banner back.
        if (isApplicationSentToBackground(this)) {
            GirdersPlusApp.getInstance().getNavigation().setDisplayPromotionBanner(true);
        }
    }

    /** A receiver for offline resource update broadcasts; it currently ignores them. */
    public static class OfflineResourcesUpdateReceiver extends BroadcastReceiver {

        /**
         * Receives the refresh broadcast but takes no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Indicates whether the application is sent to background.
     * 
     * @param context
     *            the application context
     * @return true whether the application is sent to background
     */
    public static boolean isApplicationSentToBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the top running task.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            // The app counts as backgrounded when that task's top activity belongs to another
            // package; an empty task list gives false.
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }
}
