package com.albedor.android.girders.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.albedor.android.girders.core.ui.app.StateHandlingApp;

/**
 * The application base of the girders framework. It keeps the running instance, so the framework
 * components can reach the application from anywhere.
 */
public class GirdersApp extends StateHandlingApp {

    /**
     * The running application; set in {@link #onCreate()}.
     */
    private static GirdersApp instance;

    /**
     * Gets the running application.
     * 
     * @return the running application, or null before its onCreate has run
     */
    public static GirdersApp getInstance() {
        return instance;
    }

    /**
     * {@inheritDoc}
     * The instance is set first, so everything started from here on can reach it.
     */
    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        implementSecurityFixes();
    }

    /**
     * Hook called at the end of {@link #onCreate()} to apply the security fixes the application
     * needs. Does nothing by default.
     */
    public void implementSecurityFixes() {
        // nothing by default
    }

    /**
     * Sends a broadcast to the receivers registered in this process through the
     * {@link LocalBroadcastManager}.
     * 
     * @param intent
     *            the intent to broadcast
     */
    public void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
