/*
 * Parses a navigation manifest JSON string into a list of NavigationItem plus view settings: LIST
 * or GRID layout, grid column count, progress-view default, an ads server URL and the locale used.
 * Each element goes to the NavigationItemLoader registered for its className, otherwise to a fresh
 * DefaultNavigationItemLoader, and both get the same locale, base URL, density and progress
 * default. urlBelongsToNavigation later tests whether a URL falls under any item's content URL.
 */
package com.albedor.android.girders.plus.mbridge.navigation.model;

import android.text.TextUtils;
import android.util.Log;

import com.albedor.android.girders.core.serialization.json.JsonUtils;
import com.albedor.android.girders.offline.OfflineResourcesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-memory representation of the navigation menu manifest.
 */
public final class NavigationManifest {

    private static final String LOG_TAG = "NavigationManifest";
    /**
     * Elements that failed to parse are missing here, so this can be shorter than the manifest's
     * elements array.
     */
    private List<NavigationItem> items;
    private NavigationViewType navigationViewType;
    private int gridColumns;
    private boolean progressViewVisible;
    private String adsServerUrl;
    private String loadedLang;

    private NavigationManifest(List<NavigationItem> items, int gridColumns,
            NavigationViewType navigationView, boolean progressViewVisible) {
        super();
        this.items = items;
        this.gridColumns = gridColumns;
        this.navigationViewType = navigationView;
        this.progressViewVisible = progressViewVisible;
    }

    public List<NavigationItem> getItems() {
        return items;
    }

    public NavigationViewType getNavigationViewType() {
        return navigationViewType;
    }

    public int getGridColumns() {
        return gridColumns;
    }

    public boolean getProgressViewVisibility() {
        return progressViewVisible;
    }


    /**
     * Parses the navigation manifest from the given JSON string.
     */
    public static NavigationManifest parseFromJson(String baseUrl, String jsonString, String locale,
            String screenDensity, Map<String, NavigationItemLoader> itemLoaderMap)
            throws JSONException {
        // Defaults kept when navigationView or its fields are absent: LIST layout with one column.
        List<NavigationItem> items = new ArrayList<NavigationItem>();
        NavigationViewType navigationView = NavigationViewType.LIST;
        int gridColumns = 1;

        JSONObject navJsonObject =
                new JSONObject(jsonString);

        String adsServerUrl = JsonUtils.getOptionalString(navJsonObject, "adsServerURL");

        JSONObject navigationObject = navJsonObject.optJSONObject("navigationView");
        if (navigationObject != null) {
            navigationView = NavigationViewType.LIST;
            String navType = JsonUtils.getOptionalString(navigationObject, "type");
            // Matching is case-insensitive through toUpperCase, so grid becomes GRID.
            if (!TextUtils.isEmpty(navType)) {
                try {
                    navigationView = NavigationViewType.valueOf(navType.toUpperCase());
                } catch (IllegalArgumentException e) {
                    // An unknown type such as tiles makes valueOf throw; it is logged and the
                    // layout stays LIST.
                    Log.w(LOG_TAG, "Illegal value for navigation type.", e);
                }
            }
            // columns is read only for GRID, so a LIST manifest reports one column.
            if (NavigationViewType.GRID.equals(navigationView)) {
                gridColumns =
                        JsonUtils.getOptionalInteger(navigationObject, "columns", 1);
            }

        }
        boolean progressViewVisible =
                JsonUtils.getOptionalBoolean(navJsonObject, "progressViewVisible", true);

        // Unlike the optional fields above, a missing elements array fails the whole parse with
        // JSONException.
        JSONArray elementsArray =
                navJsonObject.getJSONArray("elements");


        DefaultNavigationItemLoader defaultItemLoader = new DefaultNavigationItemLoader();
        defaultItemLoader.setDefaults(progressViewVisible, locale, baseUrl, screenDensity);
        int length = elementsArray.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject item = (JSONObject) elementsArray.get(i);
                String className =
                        JsonUtils.getOptionalString(item, "className");
                NavigationItemLoader itemLoader;
                // Registered loaders are shared across calls, so their defaults are refreshed for
                // every element; the default loader got them once above.
                if (itemLoaderMap.containsKey(className)) {
                    itemLoader = itemLoaderMap.get(className);
                    itemLoader.setDefaults(progressViewVisible, locale, baseUrl, screenDensity);
                } else {
                    itemLoader = defaultItemLoader;
                }
                items.add(itemLoader.loadNavigationItem(item));
            } catch (Exception e) {
                // A failure in one element, such as a JSONException or a non-object entry, drops
                // only that element and parsing goes on.
                Log.e(LOG_TAG, "Error while parsing item in navigation manifest", e);
            }
        }
        NavigationManifest navigationManifest =
                new NavigationManifest(items, gridColumns, navigationView, progressViewVisible);
        navigationManifest.setAdsServerUrl(adsServerUrl);
        navigationManifest.setLoadedLang(locale);
        return navigationManifest;
    }

    public String getAdsServerUrl() {
        return adsServerUrl;
    }

    public void setAdsServerUrl(String adsServerUrl) {
        this.adsServerUrl = adsServerUrl;
    }

    /**
     * Returns true at the first item whose non-blank content URL yields a base URL contained in
     * url; items with null or blank content are skipped.
     */
    public boolean urlBelongsToNavigation(String url) {
        for (NavigationItem item : items) {
            if (item.getContent() != null && item.getContent().trim().length()>0 &&
                    url.contains(OfflineResourcesUtils.findBaseUrl(item.getContent()))) {
                Log.i(LOG_TAG, "Url is subpage of " + item.getContent());
                return true;
            }
        }
        return false;
    }

    public String getLoadedLang() {
        return loadedLang;
    }

    public void setLoadedLang(String loadedLang) {
        this.loadedLang = loadedLang;
    }
}
