/*
 * Turns one JSON navigation element into a NavigationItem, resolving title and content URL for the
 * configured locale and choosing an icon for the configured screen density. setDefaults must run
 * first, because locale, base URL and density are read only from the fields it fills. Title and
 * content both go through getLocaleSpecificValue. Relative content and icon URLs are joined to the
 * base URL. Subclasses override the two protected hooks to change the content URL or attach extra
 * data.
 */
package com.albedor.android.girders.plus.mbridge.navigation.model;

import android.util.Log;

import com.albedor.android.girders.core.serialization.json.JsonUtils;
import com.albedor.android.girders.offline.OfflineResourcesUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultNavigationItemLoader implements NavigationItemLoader {

    private static final String LOG_TAG = "DefaultNavItemLoader";

    /**
     * Used for elements without their own progressViewVisible flag; stays true until setDefaults
     * replaces it.
     */
    private boolean progressViewVisible = true;
    private String locale;
    private String baseUrl;
    private String screenDensity;

    public void setDefaults(boolean progressViewVisible, String locale, String baseUrl,
            String screenDensity) {
        this.progressViewVisible = progressViewVisible;
        this.locale = locale;
        this.baseUrl = baseUrl;
        this.screenDensity = screenDensity;
    }

    /**
     * id, title and content are read with throwing getters, so an element lacking any of them
     * fails with JSONException; headerVisible defaults to true when absent.
     */
    public NavigationItem loadNavigationItem(JSONObject jsonItem) throws JSONException {
        String id = jsonItem.getString("id");
        boolean headerVisible = JsonUtils.getOptionalBoolean(jsonItem, "headerVisible", true);
        boolean progressViewVisible =
                JsonUtils.getOptionalBoolean(jsonItem, "progressViewVisible",
                        this.progressViewVisible);
        String defaultIconUrl = JsonUtils.getOptionalString(jsonItem, "icon");
        JSONArray titleArray = jsonItem.getJSONArray("title");
        String title = getLocaleSpecificValue(titleArray, locale, "value");
        String contentUrl = loadContentUri(jsonItem);
        Serializable additionalData = loadAdditionalData(jsonItem);
        JSONArray resources = JsonUtils.getOptionalArray(jsonItem, "resources");
        String className = JsonUtils.getOptionalString(jsonItem, "className");

        // Inside resources, the icon configuration for platform android wins over the one for any;
        // from it, the entry typed with the screen density gives iconUrl and the entry typed
        // drawable gives drawableIcon.
        String iconUrl = null;
        String drawableIcon = null;
        if (resources != null) {
            JSONArray icons = JsonUtils.searchArrayInArray(resources, "icon");
            if (icons != null) {
                JSONArray androidIconsList =
                        JsonUtils.searchArrayInArray(icons, "platform", "android", "configuration");
                if (androidIconsList == null) {
                    // fall back to the icons configured for any platform
                    androidIconsList =
                            JsonUtils.searchArrayInArray(icons, "platform", "any", "configuration");
                }
                if (androidIconsList != null) {
                    iconUrl =
                            JsonUtils.searchStringInArray(androidIconsList, "type", screenDensity,
                                    "href");
                    drawableIcon =
                            JsonUtils.searchStringInArray(androidIconsList, "type", "drawable",
                                    "href");
                }
            }
        }
        // Without a density-matched icon the element's plain icon field is used.
        if (iconUrl == null) {
            iconUrl = defaultIconUrl;
        }
        if (!OfflineResourcesUtils.isAbsolute(iconUrl)) {
            iconUrl = OfflineResourcesUtils.createUrl(baseUrl, iconUrl);
        }
        NavigationItem navItem =
                new NavigationItem(id, headerVisible, title, contentUrl, iconUrl,
                        progressViewVisible, additionalData);
        // className and drawableIcon are not constructor arguments, so they are set afterwards.
        navItem.setClassName(className);
        navItem.setDrawableIcon(drawableIcon);
        return navItem;
    }

    /**
     * Can be overriden by sub classes.
     */
    protected Serializable loadAdditionalData(JSONObject jsonItem) throws JSONException {
        return null;
    }

    /**
     * The content array is required; a relative href is resolved against baseUrl.
     */
    protected String loadContentUri(JSONObject jsonItem) throws JSONException {
        JSONArray contentArray = jsonItem.getJSONArray("content");
        String contentUrl = getLocaleSpecificValue(contentArray, locale, "href");
        if (!OfflineResourcesUtils.isAbsolute(contentUrl)) {
            contentUrl = OfflineResourcesUtils.createUrl(baseUrl, contentUrl);
        }
        return contentUrl;
    }

    /**
     * Returns key from the entry whose language equals locale, otherwise from the first entry that
     * has the key, with a warning. For [{language:de,value:Start},{language:en,value:Home}] and
     * locale fr, the result is Start. Throws JSONException when no entry carries the key,
     * including for an empty array.
     */
    protected static String getLocaleSpecificValue(JSONArray array, String locale, String key)
            throws JSONException {
        String result = JsonUtils.searchStringInArray(array, "language", locale, key);
        if (result == null) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                try {
                    // A non-object entry or one lacking the key throws here, is logged and
                    // skipped, and the loop tries the next entry.
                    JSONObject contentEntry = (JSONObject) array.get(i);
                    result = contentEntry.getString(key);
                    if (result != null) {
                        break;
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, key + " not found");
                }
            }
            Log.w(LOG_TAG, "Locale specific value in '" + array + "' not set for locale '" + locale
                    + "'. Fallback to '" + (result != null ? result : "") + "'");
        }
        if (result == null) {
            throw new JSONException("Locale specfic value not found in '" + array
                    + "' for locale '" + locale + "' and key '" + key + "'");
        }
        return result;
    }

    public boolean isProgressViewVisible() {
        return progressViewVisible;
    }

    public String getLocale() {
        return locale;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getScreenDensity() {
        return screenDensity;
    }
}
