package com.albedor.android.girders.plus.mbridge.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.albedor.android.girders.core.network.ConnectionUtils;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.ui.development.DevelopmentActivity;
import com.albedor.android.girders.plus.mbridge.ui.home.HomeActivity;
import com.albedor.android.girders.plus.mbridge.ui.webview.WebViewActivity;
import com.albedor.android.girders.plus.mbridge.util.PlusUtil;

/**
 * Activity helper class.
 */
public final class ActivityHelper {

    /** Log cat logging ID. */
    private static final String LOG_TAG = "ActivityHelper";

    /**
     * Intent extra key; any non-empty value disables the keyguard, but only in debuggable builds.
     */
    public static final String DISABLE_KEYLOCK_IN_TESTS = "disable_key_locks_in_tests";

    private ActivityHelper() {
        // do nothing
    }

    /**
     * Called when an activity is being created.
     *
     * @param savedInstanceState
     *            the saved instance state
     * @param activity
     *            the instance of the activity which is being created
     * @param activityWrapper
     *            the instance of {@link IActivity} implemented by the activity
     */
    public static void onCreate(Bundle savedInstanceState, Activity activity, IActivity activityWrapper) {
        // The layout must be set before onActivityCreate so the implementation can find its views.
        activity.setContentView(activityWrapper.getLayoutId());
        activityWrapper.onActivityCreate(savedInstanceState);

        Intent intent = activity.getIntent();
        Bundle extras = intent.getExtras();
        // unlock phone in test
        boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Both conditions are required: release builds ignore the extra entirely.
        if (extras != null && debuggable) {
            if (!TextUtils.isEmpty(extras.getString(DISABLE_KEYLOCK_IN_TESTS))) {
                KeyguardManager mKeyGuardManager = (KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE);
                // The lock object is not kept; the keyguard stays disabled after this method
                // returns.
                KeyguardManager.KeyguardLock mLock = mKeyGuardManager.newKeyguardLock(LOG_TAG);
                mLock.disableKeyguard();
            }
        }


    }

    /**
     * Create menu options.
     *
     * @param menuId
     *            the menu ID
     * @param menu
     *            the menu
     * @param activity
     *            the menu activity
     * @return true if a menu has been created
     */
    public static boolean onCreateOptionsMenu(int menuId, Menu menu, Activity activity) {
        boolean ret = false;

        // A menu ID of 0 inflates nothing and returns false, so no menu is shown.
        if (menuId != 0) {
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(menuId, menu);
            ret = true;
        }

        return ret;
    }

    /**
     * Handle the menu option selection.
     *
     * @param menuId
     *            the menu ID
     * @param item
     *            the menu item which has been selected
     * @param activity
     *            the activity
     * @return true if the item selection has been fully handled
     */
    public static boolean onOptionsItemSelected(int menuId, MenuItem item, Activity activity) {
        boolean ret = false;

        if (menuId != 0) {
            // Only the main and webview menus are recognized; other IDs return false.
            if (menuId == R.menu.menu_main) {
                if (item.getItemId() == R.id.menu_main_opt_about) {
                    GirdersPlusApp.getInstance().getNavigation().handleUri(activity, null, "static_html/about_en.html", null); //$NON-NLS-1$
                    ret = true;
                } else if (item.getItemId() == R.id.menu_main_opt_development) {
                    Intent intent = new Intent(activity, DevelopmentActivity.class);
                    activity.startActivity(intent);
                    ret = true;
                }
            } else if (menuId == R.menu.menu_webview) {
                // Refresh applies only when the activity is a WebViewActivity whose web view
                // exists; otherwise the selection is ignored.
                if (item.getItemId() == R.id.menu_webview_opt_refresh && activity instanceof WebViewActivity) {
                    WebView webView = ((WebViewActivity) activity).getWebView();
                    if (webView != null) {
                        GirdersPlusApp.getInstance().getNavigation().refresh(activity, webView);
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Shows an error dialog.
     *
     * @param context
     *            the context
     * @param msg
     *            the error message
     */
    public static void showErrorDialog(Context context, String msg) {
        try {
            // show() can throw once the activity's window is gone; the error is logged instead of
            // crashing.
            new AlertDialog.Builder(context).setMessage(msg).setNeutralButton(context.getString(R.string.ok), null).show();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Can not show error message, screen already gone.", e); //$NON-NLS-1$
        }
    }

    /**
     * Check if there is access to the network and if not display an error message.
     *
     * @param activity
     *            the activity
     * @return {@code true} if there is connection, otherwise {@code false}
     */
    protected boolean checkConnectionAndDisplayMessage(Activity activity) {
        // The dialog appears only when there is no connection; the result is returned either way.
        boolean available = ConnectionUtils.hasConnection();

        if (!available) {
            showErrorDialog(activity, PlusUtil.getNoConnectionMessage());
        }

        return available;
    }

    /**
     * Called when the user clicks on home button.
     *
     * @param view
     *            the view which is clicked
     * @param activity
     *            the activity
     */
    public static void onHomeClick(View view, Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        // An existing HomeActivity is reused: activities above it are finished and it receives the
        // intent through onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        activity.startActivity(intent);
    }

}
