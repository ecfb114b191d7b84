package com.albedor.android.girders.core.ui.app;

import android.app.Activity;
import android.app.Application;

/**
 * The application base. It keeps the activity that is currently active, so the application can
 * act on it (e.g. {@link StateHandlingApp#shutDownApp()} finishes it).
 */
public class ErrorHandlingApp extends Application {

    /**
     * The activity that was resumed last; null until an activity registers itself.
     */
    private Activity currentActiveActivity;

    /**
     * Gets the activity that is currently active.
     * 
     * @return the current active activity, or null if none was set
     */
    public Activity getCurrentActiveActivity() {
        return this.currentActiveActivity;
    }

    /**
     * Sets the activity that is currently active.
     * 
     * @param activity
     *            the current active activity
     */
    public void setCurrentActiveActivity(Activity activity) {
        this.currentActiveActivity = activity;
    }
}
