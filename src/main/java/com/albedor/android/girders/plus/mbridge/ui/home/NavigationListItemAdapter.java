package com.albedor.android.girders.plus.mbridge.ui.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationItem;

import java.util.List;

/**
 * Adapter responsible for creating views in navigation list. Uses the list item image view and text view IDs
 * of the given layout.
 * @see AbstractNavigationItemAdapter#getView(int, View, ViewGroup)
 * @see AbstractNavigationItemAdapter#AbstractNavigationItemAdapter(Context, List, int, int, int) for arguments description
 */
public class NavigationListItemAdapter extends AbstractNavigationItemAdapter {

    private static final String LOG_TAG = "NavListItemAdapter";

    public NavigationListItemAdapter(Context context, List<NavigationItem> navigationItems, int layoutId) {
        // The given layout must contain R.id.list_item_image and R.id.list_item_textview.
        super(context, navigationItems, layoutId, R.id.list_item_image, R.id.list_item_textview);
    }

    @Override
    protected void setBitmapOrDrawable(NavigationItemHolder holder, NavigationItem navigationItem) {
        // If icon attribute has a drawable name set, sets the icon on the view.
        if (navigationItem.getDrawableIcon() != null) {
            try {
                Context context = holder.getImgIcon().getContext();
                // getIdentifier returns 0 for an unknown drawable name. getDrawable(0) then throws
                // Resources.NotFoundException, which is caught below and leaves the image view
                // unchanged.
                int id = context.getResources().getIdentifier(navigationItem.getDrawableIcon(), "drawable", context.getPackageName());
                Drawable img = context.getResources().getDrawable(id);
                holder.getImgIcon().setImageDrawable(img);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error setting drawable to navigation item", e);
            }
        } else {
            // Otherwise, get icon from remote server or from cache
            setBitmap(holder, navigationItem);
        }
    }
}
