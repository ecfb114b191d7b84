package com.albedor.android.girders.plus.mbridge.ui.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.ui.UiUtils;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationItem;
import com.albedor.android.girders.plus.mbridge.util.PlusUtil;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Abstract adapter responsible for creating views for {@link NavigationItem}. Method to populate the view is implemented
 * in {@link #getView(int, View, ViewGroup)}, concrete implementations should not override it.
 * 
 * Concrete implementations must implement {@link #setBitmapOrDrawable(NavigationItemHolder, NavigationItem)} and may
 * override {@link #inflateView(ViewGroup)}.
 * @see NavigationListItemAdapter
 * @see NavigationGridItemAdapter
 */
public abstract class AbstractNavigationItemAdapter extends ArrayAdapter<NavigationItem> {

    private static final String LOG_TAG = "NavItemAdapter";
    private final int mLayoutId;
    private int imageResourceId;
    private int textResourceId;

    /**
     * Common constructor for subclasses.
     * 
     * @param context
     *            android context
     * @param items
     *            array list of navigation items that are needed for the view to be built
     * @param layoutId
     *            layout id of the view that is built
     * @param imageResourceId id of image resource in view to be inflated
     * @param textResourceId id of text resource in view to be inflated
     */
    public AbstractNavigationItemAdapter(Context context, List<NavigationItem> items, int layoutId, int imageResourceId, int textResourceId) {
        super(context, layoutId, items);
        this.mLayoutId = layoutId;
        this.imageResourceId = imageResourceId;
        this.textResourceId = textResourceId;
    }

    /**
     * Gets and populates the requested view if necessary. Always call this method to get the view. Do not override this
     * method but instead override {@link #inflateView(ViewGroup)} and {@link #setBitmapOrDrawable(NavigationItemHolder, NavigationItem)}.
     * 
     *  @see ArrayAdapter#getView(int, View, ViewGroup)    
     * @return populated view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view already carries, as its tag, the holder created when it was first
        // inflated here. The cast below relies on every view passed back having come from this
        // method.
        View rootView = convertView;
        NavigationItemHolder holder;
        if (rootView == null) {
            rootView = inflateView(parent);
            holder = createHolder(rootView);
            rootView.setTag(holder);
        } else {
            holder = (NavigationItemHolder) rootView.getTag();
        }

        // Title and icon are set on every call, not only after inflation, because a recycled view
        // still shows the previous item's content.
        NavigationItem item = getNavigationItem(position, holder);
        setBitmapOrDrawable(holder, item);
        return rootView;
    }

    /**
     * Populates view with {@link NavigationItem} information (navigation item title).
     *  @param position
     *            position in array list to get item
     * @param holder
     *            holder of view that is already built.
     * @return the navigation item at the given position
     */
    protected NavigationItem getNavigationItem(int position, NavigationItemHolder holder) {
        // Besides returning the item, this sets the title text. An override must keep doing so, or
        // recycled rows show stale titles.
        NavigationItem item = getItem(position);
        holder.getTxtTitle().setText(item.getTitle());
        return item;
    }

    /**
     * Inflates the view with layout resource. This method should be called once upon view creation.
     * 
     * @param parent
     * @return view to be shown in the list/grid.
     */
    protected View inflateView(ViewGroup parent) {
        // The adapter's context must be an Activity; any other Context fails this cast.
        Activity activity = (Activity) getContext();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Not attached to parent, because the AdapterView adds the returned view itself. Passing
        // parent still lets the layout params be resolved.
        View view = inflater.inflate(mLayoutId, parent, false);
        return view;
    }

    /**
     * Creates a view holder for the built view. This method should be called once upon view creation.
     * 
     * @param view
     *            built view
     * @return view holder containing pointers to main view sub-elements
     */
    protected NavigationItemHolder createHolder(View view) {
        NavigationItemHolder holder = new NavigationItemHolder();
        // If the layout lacks either ID, findViewById returns null and populating the row later
        // throws a NullPointerException.
        holder.setImgIcon((ImageView) view.findViewById(imageResourceId));
        holder.setTxtTitle((TextView) view.findViewById(textResourceId));
        return holder;
    }

    /**
     * Sets bitmap to view. If no icon can be obtained for the provided item, the image is cleared. This method is
     * intended to be used by child classes.
     * 
     * @param holder
     *            view holder containing pointers to main view sub-elements
     * @param navigationItem
     *            item used to fill up view
     */
    protected void setBitmap(NavigationItemHolder holder, final NavigationItem navigationItem) {
        // Try to get cached icon if present
        Bitmap iconBitmap = navigationItem.getIconBitmapCache();
        // The download runs on the global dispatcher, off the UI thread; the rows are bound again
        // once the icon is cached. Only a successfully decoded bitmap is cached on the item, so a
        // failed or empty result is requested again the next time the row is bound.
        if (iconBitmap == null) {
            final String iconUrl = navigationItem.getIcon();
            if (iconUrl != null) {
                Dispatch.getGlobalDispatcher().execute(new Callable<Void>() {
                    @Override
                    public Void call() {
                        Http http;
                        try {
                            Log.i(LOG_TAG, "Sending request for item icon with url '" + iconUrl + "'");
                            http = GirdersPlusApp.getInstance().getHttpStack();
                            Request r = new Request(new URI(iconUrl));
                            InputStream is = PlusUtil.getInputStreamFromResource(http.get(r));
                            Bitmap downloadedBitmap = UiUtils.loadBitmap(is);
                            if (downloadedBitmap != null) {
                                // Cache the icon so we don't need to do subsequent requests for this navigation item.
                                navigationItem.setIconBitmapCache(downloadedBitmap);
                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any failure here, such as a malformed URI, a network error or a decode
                            // error, is logged and swallowed. The image stays cleared.
                            Log.e(LOG_TAG, "Error getting icon for navigation item", e);
                        }
                        return null;
                    }
                });
            }
        }
        // Applied even when null, so a recycled view never keeps the icon of the item it showed
        // before.
        holder.getImgIcon().setImageBitmap(iconBitmap);
    }

    /**
     * Template method to be implemented by child classes handling the inflation of their icon (Bitmap or drawable).
     * 
     * @param holder
     *            view holder containing pointers to main view sub-elements
     * @param navigationItem
     *            item used to fill up view
     */
    protected abstract void setBitmapOrDrawable(NavigationItemHolder holder, NavigationItem navigationItem);

    /**
     * Holds a view and the appropriate sub-elements.
     */
    protected static class NavigationItemHolder {
        private ImageView imgIcon;
        private TextView txtTitle;

        public ImageView getImgIcon() {
            return imgIcon;
        }

        public void setImgIcon(ImageView imgIcon) {
            this.imgIcon = imgIcon;
        }

        public TextView getTxtTitle() {
            return txtTitle;
        }

        public void setTxtTitle(TextView txtTitle) {
            this.txtTitle = txtTitle;
        }
    }
}
