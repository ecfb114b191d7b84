/*
 * Shows the splash layout while a named background thread loads the navigation, and after 1.5
 * seconds starts HomeActivity and finishes without a transition animation. The loading thread and
 * the delayed handler run independently, so the home screen may open before loading ends. The null
 * checks on both fields keep repeated onActivityCreate calls from starting a second thread or
 * timer.
 */
package com.albedor.android.girders.plus.mbridge.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;
import com.albedor.android.girders.plus.mbridge.ui.home.HomeActivity;

import java.lang.reflect.Method;

/**
 * Splash screen activity class.
 */
public class SplashScreenActivity extends AbstractStandardActivity {

    /** How long the splash screen is shown, in milliseconds. */
    private static final int SPLASH_SCREEN_DURATION = 1500;

    private static final String LOG_TAG = "SplashScreenActivity";

    /**
     * Thread for the configuration loading.
     */
    private LoadingThread loadingThread = null;

    /**
     * Handler which hides the splash screen after a delay.
     */
    private Handler mHandler = null;

    /** {@inheritDoc} */
    @Override
    public int getLayoutId() {
        return R.layout.splash_screen_activity;
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        // Load the configuration first
        if (loadingThread == null) {
            // Started before the timer so loading begins as early as possible; the thread resets
            // this field to null itself when it ends.
            loadingThread = new LoadingThread();
            loadingThread.start();                
        }

        if (mHandler == null) {
            // Hide the splash screen after a short delay
            mHandler = new Handler();
            // Runs hideSplashScreen on the UI thread after SPLASH_SCREEN_DURATION.
            mHandler.postDelayed(hideSplashScreen, SPLASH_SCREEN_DURATION);
        }
    }

    /**
     * Hide the splash screen.
     */
    private final Runnable hideSplashScreen = new Runnable() {
        @Override
        public void run() {
            final Intent intent = new Intent(SplashScreenActivity.this, HomeActivity.class);
            startActivity(intent);
            // Cleared so the null check in onActivityCreate no longer sees a pending timer.
            mHandler = null;
            finish();
        }
    };

    /** {@inheritDoc} */
    @Override
    public void finish() {
        super.finish();

        // The version check and reflection keep the call away from platform levels up to DONUT,
        // where overridePendingTransition does not exist; arguments 0, 0 remove the animation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            // Disable the transition animation
            try {
                Method method = getClass().getMethod("overridePendingTransition", new Class[] { int.class, int.class });
                method.invoke(this, 0, 0);
            }
            catch (Exception e) {
                // A failure here only costs the animation, so it is logged at verbose level.
                Log.v(LOG_TAG, "Can not override transition animation, so do nothing", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Inner thread class for loading configuration.
     */
    private final class LoadingThread extends Thread {

        public LoadingThread() {
            super("LoadingThread");
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            try {
                try {
                    NavigationCenter navigationCenter = GirdersPlusApp.getInstance().getNavigation();
                    // Errors are logged and swallowed, and the splash still moves on to
                    // HomeActivity on schedule.
                    navigationCenter.loadNavigation(SplashScreenActivity.this);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error initializing navigation center", e);
                }
            }
            finally {
                // Runs even when loading fails, so the field never keeps pointing at a finished
                // thread.
                loadingThread = null;
            }
        }
    }

}
