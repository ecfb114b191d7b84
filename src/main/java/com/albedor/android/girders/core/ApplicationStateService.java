package com.albedor.android.girders.core;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.albedor.android.girders.core.ui.activity.ApplicationStateSupportActivity;
import com.albedor.android.girders.core.ui.app.ApplicationState;
import com.albedor.android.girders.core.ui.app.StateHandlingApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that checks, after a delay, whether the application went to the background and
 * runs the actions scheduled for that and for the application coming back to the foreground.
 */
public class ApplicationStateService extends Service {

    /**
     * Log tag
     */
    private static final String LOG_TAG = "AppStateService";

    private final IBinder binder = new LocalBinder();

    /**
     * Runs the checks and the actions on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Package names of the external applications whose activities in front do not count as the
     * application being in the background.
     */
    private List<String> allowedExternalApps = new ArrayList<String>();

    /**
     * Binder handed to the clients in this process; it gives access to the service itself.
     */
    public class LocalBinder extends Binder {

        /**
         * @return the service
         */
        public ApplicationStateService getService() {
            return ApplicationStateService.this;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Sets the package names of the external applications whose activities in front should not be
     * considered as the application being in the background.
     * 
     * @param allowedExternalApps
     *            the package names
     */
    public void setAllowedExternalApps(List<String> allowedExternalApps) {
        this.allowedExternalApps = allowedExternalApps;
    }

    /**
     * Checks after the given interval whether the application went to the background. If it did,
     * the background action runs, the application state goes back to
     * {@link ApplicationState#TERMINATED} and the foreground action runs when the application is
     * started again. Both actions run on the UI thread; a null action is skipped.
     * 
     * @param onAppBackgroundRunnable
     *            the action to run when the application went to the background
     * @param onAppForegroundRunnable
     *            the action to run when the application comes back after being in the background
     * @param checkIntervalMillis
     *            the delay of the check
     */
    public void executeDelayed(final Runnable onAppBackgroundRunnable, final Runnable onAppForegroundRunnable,
            long checkIntervalMillis) {
        this.handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isApplicationInBackground()) {
                    return;
                }
                Log.d(LOG_TAG, "The application went to the background");
                if (onAppForegroundRunnable != null) {
                    executeOnApplicationStarted(onAppForegroundRunnable);
                }
                if (onAppBackgroundRunnable != null) {
                    onAppBackgroundRunnable.run();
                }
                // The next resumed activity sends the application started broadcast again.
                ((StateHandlingApp) getApplication()).setApplicationState(ApplicationState.TERMINATED);
            }
        }, checkIntervalMillis);
    }

    /**
     * Runs the action once, when the next application started broadcast arrives.
     */
    private void executeOnApplicationStarted(final Runnable action) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                action.run();
            }
        }, new IntentFilter(ApplicationStateSupportActivity.APPLICATION_STARTED_ACTION));
    }

    /**
     * The application is in the background when the task in front is neither this application's
     * nor one of an allowed external application.
     */
    private boolean isApplicationInBackground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity != null) {
                String packageName = topActivity.getPackageName();
                return !packageName.equals(getPackageName())
                        && (this.allowedExternalApps == null || !this.allowedExternalApps.contains(packageName));
            }
        }
        return false;
    }
}
