package com.albedor.android.girders.plus.mbridge.ui.home;

import android.content.Context;

import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationItem;

import java.util.List;

/**
 * Adapter responsible for creating views for the navigation grid.
 * @see AbstractNavigationItemAdapter#getView(int, View, ViewGroup)
 */
public class NavigationGridItemAdapter extends AbstractNavigationItemAdapter {

    private static final String LOG_TAG = "NavigationGridItemAdapter";

    /**
     * The given layout must contain R.id.grid_item_image and R.id.grid_item_textview.
     */
    public NavigationGridItemAdapter(Context context, List<NavigationItem> navigationItems, int layoutId) {
        super(context, navigationItems, layoutId, R.id.grid_item_image, R.id.grid_item_textview);
    }

    @Override
    protected void setBitmapOrDrawable(NavigationItemHolder holder, NavigationItem navigationItem) {
        // Grid always uses the Bitmap icon (cached or loaded from server)
        setBitmap(holder, navigationItem);
    }

}
