/*
 * Routes each Android lifecycle callback to its matching IActivityLifecycle hook. Each callback
 * calls the platform super method first, then runs the hook inside a try block. An Exception from
 * a hook is logged with the hook name and the concrete class, and the callback returns normally,
 * so the activity keeps going; Errors are not caught. All hooks default to empty bodies, so
 * subclasses override only the ones they need.
 */
package com.albedor.android.girders.core.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.albedor.android.girders.core.ui.common.IActivityLifecycle;

/**
 * Activity whose lifecycle methods call the {@link IActivityLifecycle} hooks. An exception thrown
 * by a hook is logged instead of crashing the screen. Extending classes override the hooks
 * instead of the lifecycle methods.
 */
public abstract class ExceptionSafeActivity extends Activity implements IActivityLifecycle {

    private static final String LOG_TAG = "ExceptionSafeActivity";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before the hook and outside the try. The platform's required super
        // call therefore always happens, and a failure inside it is not swallowed.
        super.onCreate(savedInstanceState);
        try {
            activityCreate(savedInstanceState);
        } catch (Exception e) {
            // After a failing activityCreate the activity may be only partly set up, yet the later
            // callbacks and their hooks still run.
            logException("activityCreate", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            activityPostCreate(savedInstanceState);
        } catch (Exception e) {
            logException("activityPostCreate", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            activityResume();
        } catch (Exception e) {
            logException("activityResume", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        try {
            activityPostResume();
        } catch (Exception e) {
            logException("activityPostResume", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            activityPause();
        } catch (Exception e) {
            logException("activityPause", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            activityStop();
        } catch (Exception e) {
            logException("activityStop", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            activityRestart();
        } catch (Exception e) {
            logException("activityRestart", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            activityStart();
        } catch (Exception e) {
            logException("activityStart", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The same order holds here: the hook runs only after super.onDestroy has returned.
        super.onDestroy();
        try {
            activityDestroy();
        } catch (Exception e) {
            logException("activityDestroy", e);
        }
    }

    /**
     * getClass().getName() names the concrete subclass rather than this base class, so the log
     * shows which screen failed.
     */
    private void logException(String hook, Exception e) {
        Log.e(LOG_TAG, "Exception in " + hook + " of " + getClass().getName(), e);
    }

    /**
     * The hooks do nothing by default, so an override that calls super, as
     * DelegatesSupportActivity does, adds no behaviour here.
     */
    @Override
    public void activityCreate(Bundle savedInstanceState) {
        //do nothing
    }

    @Override
    public void activityPostCreate(Bundle savedInstanceState) {
        //do nothing
    }

    @Override
    public void activityResume() {
        //do nothing
    }

    @Override
    public void activityPostResume() {
        //do nothing
    }

    @Override
    public void activityPause() {
        //do nothing
    }

    @Override
    public void activityStop() {
        //do nothing
    }

    @Override
    public void activityRestart() {
        //do nothing
    }

    @Override
    public void activityStart() {
        //do nothing
    }

    @Override
    public void activityDestroy() {
        //do nothing
    }
}
