/*
 * Builds the home screen from the navigation manifest, shows its items as a list or a grid, and
 * opens the tapped item's content through the navigation center. Each resume registers a local
 * broadcast receiver and refreshes the screen, and each pause unregisters it, so update broadcasts
 * are handled only while the activity is resumed. A refresh uses the manifest only when its loaded
 * language matches the app's locale string. Otherwise it replaces the layout with a progress bar
 * and asks the navigation center to load navigation, and a later update broadcast runs the refresh
 * again.
 */
package com.albedor.android.girders.plus.mbridge.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationItem;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationManifest;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationViewType;
import com.albedor.android.girders.plus.mbridge.ui.AbstractStandardActivity;

import java.util.List;

public class HomeActivity extends AbstractStandardActivity implements AdapterView.OnItemClickListener{

    private static final String LOG_TAG = "HomeActivity";

    /**
     * Assigned only in loadNavigationItems, so onItemClick relies on a refresh having already run,
     * which onResume does each time.
     */
    private NavigationCenter navigationCenter;
    private NavigationManifest navigationManifest;

    /**
     * Copied from the manifest only when its language matches, so a refresh that falls back to the
     * progress bar keeps the previous values.
     */
    private List<NavigationItem> navigationItems;
    private NavigationViewType navigationViewType;
    private int gridColumns;
    private AbsListView navigationView;
    
    /**
     * The same instance is registered in onResume and unregistered in onPause.
     */
    private NavigationUpdateReceiver navigationUpdateReceiver;

    @Override
    public String getHeaderTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_activity;
    }

    @Override
    public int getMenuId() {
        return super.getMenuId();
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        navigationUpdateReceiver = new NavigationUpdateReceiver();
        // Hide the header home button
        View lv = findViewById(R.id.header_home_button_layout);
        if (lv != null) {
            lv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item's settings become bundle extras for the navigation center, and the subheader is
        // always hidden.
        NavigationItem nav = (NavigationItem) parent.getItemAtPosition(position);
        Bundle bundle = new Bundle();
        bundle.putBoolean("mb.webview.showHeader", nav.isHeaderVisible());
        bundle.putString("mb.webview.subheaderTitle", nav.getTitle());
        bundle.putBoolean("mb.webview.showSubheader", false);
        bundle.putBoolean("mb.webview.showProgress", nav.isProgressViewVisible());
        // An empty class name counts as absent and is left out of the bundle.
        if (nav.getClassName() != null && nav.getClassName().length() > 0) {
            bundle.putString("mb.webview.className", nav.getClassName());
        }

        if (nav.getAdditionalData() != null) {
            bundle.putSerializable("mb.webview.additionalData", nav.getAdditionalData());
        }

        // The item's content is the URI to handle, and the second argument is passed as null.
        navigationCenter.handleUri(this, null, nav.getContent(), bundle);
        navigationCenter.setLastOpenedTitle(nav.getTitle());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Registered before the refresh, so a broadcast sent once loading is requested can reach
        // this receiver.
        LocalBroadcastManager.getInstance(getApplicationContext())
                             .registerReceiver(navigationUpdateReceiver, new IntentFilter("mb.nav.updateNavigation"));
        updateNavigation();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(navigationUpdateReceiver);
    }

    public void updateNavigation() {
        Log.i(LOG_TAG, "Updating navigation UI");
        if (loadNavigationItems()) {
            updateView();
        } else {
            Log.i(LOG_TAG, "Navigation not loaded yet, show progress indicatior");
            ViewGroup vgMainLayout = (ViewGroup) findViewById(R.id.home_activity_layout);
            // The progress bar replaces everything in the main layout. Inflating with attach set
            // to true returns the main layout itself, so the bar is looked up in that whole tree.
            vgMainLayout.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup lv = (ViewGroup) inflater.inflate(R.layout.progress_bar, vgMainLayout, true);
            lv.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);            

            // Loading is requested on every failed refresh, including each resume and each update
            // broadcast that still finds no matching manifest.
            navigationCenter.loadNavigation(this);
        }
    }

    private boolean loadNavigationItems() {
        boolean navigationLoaded = false;
        navigationCenter = GirdersPlusApp.getInstance().getNavigation();
        navigationManifest = navigationCenter.getNavigationManifest();
        // A null manifest means nothing has been loaded yet.
        if (navigationManifest != null) {
            String locale = GirdersPlusApp.getInstance().getString(R.string.locale);
            // Example: with locale string "en" and a manifest loaded for "fr", the items are
            // ignored and the caller shows the progress bar.
            if (locale.equals(navigationManifest.getLoadedLang())) {
                // We are sure the correct file for the current locale is loaded.
                navigationItems = navigationManifest.getItems();
                navigationViewType = navigationManifest.getNavigationViewType();
                gridColumns = navigationManifest.getGridColumns();
 
                navigationLoaded = true;
            }
        }
        return navigationLoaded;
    }
    
    private void updateView() {
        ViewGroup vgMainLayout = (ViewGroup) findViewById(R.id.home_activity_layout);
        int viewId = R.id.navigation_list;
        int viewLayout = R.layout.navigation_list;
        // Any type other than GRID, including null, falls back to the list layout.
        if (NavigationViewType.GRID.equals(navigationViewType)) {
            viewId = R.id.navigation_grid;
            viewLayout = R.layout.navigation_grid;
        }
        
        // Check if view container needs to be inflated
        navigationView = (AbsListView) vgMainLayout.findViewById(viewId);
        // The container is inflated only when the needed list or grid is missing, for example
        // after the progress bar replaced it or after the view type switched.
        if (navigationView == null) {
            // Create container for list or grid
            ViewGroup lv = (ViewGroup) getLayoutInflater().inflate(viewLayout, vgMainLayout, false);
            // The old contents, such as the progress bar or the other view type, are dropped
            // before the new container is added.
            vgMainLayout.removeAllViews();
            vgMainLayout.addView(lv);
            // reinitialize views references for list or grid
            navigationView = (AbsListView) vgMainLayout.findViewById(viewId);
        }

        // A new adapter is built on every refresh, so the items and column count follow the latest
        // manifest fields.
        if (NavigationViewType.GRID.equals(navigationViewType)) {
            GridView gridView = (GridView) navigationView;
            gridView.setNumColumns(gridColumns);
            // The grid adapter shows only downloaded bitmap icons, while the list adapter also
            // accepts named drawables.
            ListAdapter adapter = new NavigationGridItemAdapter(this, navigationItems, R.layout.navigation_grid_item);
            gridView.setAdapter(adapter);
        } else {
            ListView listView = (ListView) navigationView;
            ListAdapter adapter = new NavigationListItemAdapter(this, navigationItems, R.layout.navigation_list_item);
            listView.setAdapter(adapter);
        }

        // this click listener works for both GridView & ListView
        navigationView.setOnItemClickListener(this);
    }

    public class NavigationUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("mb.nav.updateNavigation")) {
                Log.i(LOG_TAG, "====== UPDATE NAVIGATION BROADCAST RECIEVED ======");
                // The refresh may still find no matching manifest and request loading again.
                HomeActivity.this.updateNavigation();
            }
        }
    }
}
