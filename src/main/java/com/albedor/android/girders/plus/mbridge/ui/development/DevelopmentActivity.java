/*
 * Shows the development screen and, when its force-update control is clicked, invalidates every
 * entry in the application's offline resources cache.
 */
package com.albedor.android.girders.plus.mbridge.ui.development;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;

public class DevelopmentActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.development_activity);
    }

    /**
     * The clicked view is not used; only the cache purge matters.
     */
    public void onForceUpdateClick(View view) {
        // Purge the offline resources cache
        GirdersPlusApp.getInstance().getOfflineResourcesSupport().getCache().invalidateAll();
    }
}
