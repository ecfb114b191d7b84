package com.albedor.android.girders.core.ui.activity;

import android.content.Intent;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.ui.app.ApplicationState;

/**
 * Activity that provides support to track the application state based on its
 * own Lifecycle. It should be extended for a correct detection of the
 * application state.
 */
public abstract class ApplicationStateSupportActivity extends ExceptionSafeActivity {
	
	private static final String LOG_TAG = "AppStateSuppActivity";
	
	/**
	 * Action when an application has been started
	 */
	public static final String APPLICATION_STARTED_ACTION = "girders.application.started";
	
	
	/**
	 * {@inheritDoc}
	 * Any extending class must call super.activityResume()
	 */
	@Override
	public void activityResume() {
		// During shutdown each activity that resumes finishes itself and is not registered as the
		// current activity, so the app never goes back to RUNNING.
		if(GirdersApp.getInstance().isShuttingDown()) {
			finish();
		}
		else {
			// The start broadcast is sent only when leaving TERMINATED. The state becomes RUNNING
			// right after, so later resumes do not send it again.
			if(GirdersApp.getInstance().getApplicationState() == ApplicationState.TERMINATED) {
				GirdersApp.getInstance().sendLocalBroadcast(new Intent(APPLICATION_STARTED_ACTION));
			}
			GirdersApp.getInstance().setApplicationState(ApplicationState.RUNNING);
			GirdersApp.getInstance().setCurrentActiveActivity(this);
		}		
		super.activityResume();
	}
	
	/**
	 * {@inheritDoc}
	 * Any extending class must call super.activityPause()
	 */
	@Override
	public void activityPause() {
		Log.d(LOG_TAG, "calling the background service");
		// No actions are passed. The call still reaches the service with the default 300 ms
		// interval, or only logs an error if the service is not bound yet.
		GirdersApp.getInstance().executeActionOnAppStateChange(null, null);
		super.activityPause();
	}
}
