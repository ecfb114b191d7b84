package com.albedor.android.girders.plus.mbridge.navigation.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads {@link NavigationItem} out of a JSON navigation manifest. Implementations can be sub classes of
 * {@link DefaultNavigationItemLoader} and extend the loaded properties.
 */
public interface NavigationItemLoader {
    /**
     * The manifest parser calls this before every loadNavigationItem. The values act as fallbacks
     * for fields an element omits.
     */
    public void setDefaults(boolean progressViewVisible, String locale, String baseUrl,
            String screenDensity);

    public NavigationItem loadNavigationItem(JSONObject jsonItem) throws JSONException;
}
