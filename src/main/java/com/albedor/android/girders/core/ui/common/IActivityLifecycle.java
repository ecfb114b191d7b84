package com.albedor.android.girders.core.ui.common;

import android.os.Bundle;

/**
 * The lifecycle hooks of an activity, called from the activity's own lifecycle methods.
 */
public interface IActivityLifecycle {

    /**
     * Called from the activity's onCreate.
     * 
     * @param savedInstanceState
     *            the saved state, or null
     */
    void activityCreate(Bundle savedInstanceState);

    /**
     * Called from the activity's onPostCreate.
     * 
     * @param savedInstanceState
     *            the saved state, or null
     */
    void activityPostCreate(Bundle savedInstanceState);

    /**
     * Called from the activity's onResume.
     */
    void activityResume();

    /**
     * Called from the activity's onPostResume.
     */
    void activityPostResume();

    /**
     * Called from the activity's onPause.
     */
    void activityPause();

    /**
     * Called from the activity's onStop.
     */
    void activityStop();

    /**
     * Called from the activity's onRestart.
     */
    void activityRestart();

    /**
     * Called from the activity's onStart.
     */
    void activityStart();

    /**
     * Called from the activity's onDestroy.
     */
    void activityDestroy();
}
