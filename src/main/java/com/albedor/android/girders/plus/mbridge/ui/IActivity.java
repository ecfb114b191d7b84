package com.albedor.android.girders.plus.mbridge.ui;

import android.os.Bundle;

/**
 * An interface which has to be implemented by the activities which use {@link ActivityHelper} class.
 */
public interface IActivity {

    /**
     * Get the layout ID.
     * 
     * @return the layout ID
     */
    int getLayoutId();

    /**
     * Get the menu ID for this activity.
     * 
     * @return the menu ID
     */
    int getMenuId();

    /**
     * Get the header title.
     * 
     * @return the header title
     */
    String getHeaderTitle();

    /**
     * Called when the activity is created. The implementation must initialize the content views.
     * 
     * @param savedInstanceState
     *            the saved instance state
     */
    void onActivityCreate(Bundle savedInstanceState);

    /**
     * Show error message to the user using a dialog.
     * 
     * @param message
     *            the error message
     */
    void showErrorMessage(String message);

}
