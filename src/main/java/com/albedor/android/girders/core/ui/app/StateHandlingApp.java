package com.albedor.android.girders.core.ui.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.albedor.android.girders.core.ApplicationStateService;

import java.util.ArrayList;
import java.util.List;

/**
 * This component handles the state of the application.
 */
public class StateHandlingApp extends ErrorHandlingApp {
	
	/**
	 * Log tag
	 */
	private static final String LOG_TAG = "StateHandlingApp";
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so every use checks for
	 * null first.
	 */
	private ApplicationStateService applicationStateService;
	/**
	 * Kept here so a list set before the service binds is still applied when the connection comes
	 * up.
	 */
	private List<String> allowedExternalApps = new ArrayList<String>();
	/**
	 * Starts as TERMINATED so that the first resumed ApplicationStateSupportActivity sends the
	 * application started broadcast.
	 */
	private ApplicationState state = ApplicationState.TERMINATED;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();        
        Intent i = new Intent(this, ApplicationStateService.class);
        // Binding is asynchronous. Until onServiceConnected runs, executeActionOnAppStateChange
        // only logs an error.
        bindService(i, this.checkBackgroundServiceConnection, BIND_AUTO_CREATE);
    }
    
    /**
	 * Schedules an action to be executed only if the application was put before in background. The execution
	 * of the background action will Runnable will be executed on the UI Thread. 
	 * @param onAppBackgroundRunnable
	 * @param onAppForegroundRunnable
	 */
	public void executeActionOnAppStateChange(Runnable onAppBackgroundRunnable, Runnable onAppForegroundRunnable) {
		// Default check interval of 300 ms.
		executeActionOnAppStateChange(onAppBackgroundRunnable, onAppForegroundRunnable, 300L);
	}
	
	/**
     * Schedules an action to be executed only if the application was put before in background with an interval
     * accuracy. The execution of the background action will Runnable will be executed on the UI Thread.
     * @param onAppBackgroundRunnable
     * @param onAppForegroundRunnable
     * @param checkIntervalMillis
     */
    public void executeActionOnAppStateChange(Runnable onAppBackgroundRunnable, Runnable onAppForegroundRunnable, long checkIntervalMillis) {
        if(this.applicationStateService != null) {
            this.applicationStateService.executeDelayed(onAppBackgroundRunnable, onAppForegroundRunnable, checkIntervalMillis);
        }
        else {
            Log.e(LOG_TAG, "Application background check service is not bound!");
        }
    }
    
    /**
	 * This sets the list of allowed package names of external applications whose activities appearance should not
	 * be considered as an application being in background.
	 * @param allowedExternalApps
	 */
	public void setAllowedExternalApps(List<String> allowedExternalApps) {
		// The list is stored even while unbound, so it is applied on connect as well as
		// immediately when the service is already bound.
		this.allowedExternalApps = allowedExternalApps;
		if(this.applicationStateService != null) {
			this.applicationStateService.setAllowedExternalApps(allowedExternalApps);
		}
	}
    
    /**
     * 
     * @return whether the application is shutting down
     */
    public boolean isShuttingDown() {
        return ApplicationState.SHUTTING_DOWN == this.state;
    }
    
    /**
     * Shuts down the application.
     */
    public void shutDownApp() {
        // The state is set before finishing, so activities resumed after this call see
        // isShuttingDown and finish themselves.
        this.state = ApplicationState.SHUTTING_DOWN;
        getCurrentActiveActivity().finish();
    }
    
    /**
     * Defines the current state of the application
     * @param state
     */
    public void setApplicationState(ApplicationState state) {
    	this.state = state;
    }
    
    /**
     * Gets the application state
     * @return the current application state
     */
    public ApplicationState getApplicationState() {
    	return this.state;
	}
    
    private ServiceConnection checkBackgroundServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only holds for the LocalBinder of a service in this process. Any other
            // binder type throws ClassCastException here.
            ApplicationStateService.LocalBinder binder = (ApplicationStateService.LocalBinder)service;
            if(binder != null) {
                applicationStateService = binder.getService();
                if(applicationStateService != null) {
                	applicationStateService.setAllowedExternalApps(allowedExternalApps);
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes later calls log an error instead of using the lost
            // service.
            applicationStateService = null;
        }
    };

}
