package ch.albedor.polizeigraubunden;

import android.content.Context;

import com.albedor.android.epolice.handlers.LocatemeHandler;
import com.albedor.android.epolice.handlers.MapsHandler;
import com.albedor.android.epolice.model.EmergencyNumberNavigationItemLoader;
import com.albedor.android.girders.plus.GirdersPlusApp;

/**
 * Application class that registers this app's URI handlers and navigation item loaders with the
 * framework navigation.
 */
public class EpoliceApp extends GirdersPlusApp {

	/**
     * Getter for the instance.
     * 
     * @return the instance for this app.
     */
    public static EpoliceApp getInstance() {

        // The cast holds only while this class is the running application object.
        return (EpoliceApp) GirdersPlusApp.getInstance();
    }

	
	@Override
	public void implementSecurityFixes() {
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // At this point, the navigation is available and you may register additional instances.
        getNavigation().registerHandler(new MapsHandler());
        getNavigation().registerHandler(new LocatemeHandler());
        // The key must equal the fully qualified name of EmergencyNumbersActivity; renaming or
        // moving that class breaks the link without a compile error.
        getNavigation().registerNavigationItemLoader("com.albedor.android.epolice.ui.EmergencyNumbersActivity", new EmergencyNumberNavigationItemLoader());
	}
	
	/**
     * Provides the context of this app.
     * 
     * @return the context.
     */
    public static Context getContext() {
        return getInstance();
    }
}
