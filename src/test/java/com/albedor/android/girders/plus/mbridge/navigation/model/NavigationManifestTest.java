/*
 * Feeds hand-written JSON to NavigationManifest.parseFromJson with a base URL, the language fr,
 * the density mdpi and the item loaders read from the app's NavigationCenter by reflection. The
 * JSON is written with single quotes and turned into double quotes before parsing. One test checks
 * the view type, the column count, the title fallback, URL resolution, icons and loader-built
 * emergency data. The other expects a JSONException when the elements array is missing.
 */
package com.albedor.android.girders.plus.mbridge.navigation.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.albedor.android.epolice.model.EmergencyNumberItem;
import com.albedor.android.epolice.ui.EmergencyNumbersActivity;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The navigation manifest rules: language fallback, broken elements dropped, grid columns, URLs
 * resolved against the base URL, icons, and the emergency numbers loader the app registers.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationManifestTest {

    private static final String BASE = "http://localhost/content/";

    @Test
    public void parsesItemsWithFallbacksAndDropsBrokenElements() throws Exception {
        // The element with id broken has content but no title, and the assertions expect it to be
        // dropped, leaving two items.
        String json = "{'navigationView': {'type': 'grid', 'columns': 3}, 'elements': ["
                + "{'id': 'a', 'title': [{'language': 'de', 'value': 'Eins'}, {'language': 'en', 'value': 'One'}],"
                + " 'content': [{'language': 'de', 'href': 'pages/a.html'}],"
                + " 'resources': [{'icon': [{'platform': 'android', 'configuration': ["
                + "  {'type': 'drawable', 'href': 'icon_a'}, {'type': 'mdpi', 'href': 'icons/a.png'}]}]}]},"
                + "{'id': 'broken', 'content': [{'href': 'b.html'}]},"
                + "{'id': 'sos', 'className': '" + EmergencyNumbersActivity.class.getName() + "', 'title': [{'value': 'SOS'}],"
                + " 'content': [{'title': [{'value': 'Police'}], 'number': '117'}, {'title': [{'value': 'Post'}]}]}]}";
        // Nothing is given in fr, and the expected Eins rather than One shows the first listed
        // entry is used as the fallback.
        NavigationManifest manifest = NavigationManifest.parseFromJson(BASE, json.replace('\'', '"'), "fr", "mdpi", loaders());

        assertEquals(NavigationViewType.GRID, manifest.getNavigationViewType());
        assertEquals(3, manifest.getGridColumns());
        List<NavigationItem> items = manifest.getItems();
        assertEquals(2, items.size());
        NavigationItem item = items.get(0);
        assertEquals("Eins", item.getTitle());
        // Relative hrefs are resolved against BASE; of the icon configurations, the mdpi one gives
        // the image URL and the drawable one gives a resource name kept unresolved.
        assertEquals(BASE + "pages/a.html", item.getContent());
        assertEquals(BASE + "icons/a.png", item.getIcon());
        assertEquals("icon_a", item.getDrawableIcon());

        @SuppressWarnings("unchecked")
        List<EmergencyNumberItem> numbers = (List<EmergencyNumberItem>) items.get(1).getAdditionalData();
        assertEquals(2, numbers.size());
        assertEquals("117", numbers.get(0).getNumber());
        assertEquals("Post", numbers.get(1).getTitle());
        assertNull(numbers.get(1).getNumber());
    }

    @Test(expected = JSONException.class)
    public void manifestWithoutElementsFails() throws Exception {
        // Has a navigationView but no elements array.
        NavigationManifest.parseFromJson(BASE, "{\"navigationView\": {\"type\": \"list\"}}", "en", "mdpi", loaders());
    }

    /**
     * The loaders as EpoliceApp registered them with the app's navigation.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, NavigationItemLoader> loaders() throws Exception {
        // getDeclaredField finds the field whatever its access, and setAccessible allows reading
        // it; the map comes back as a raw Object, hence the unchecked cast.
        Field field = NavigationCenter.class.getDeclaredField("navigationItemLoaders");
        field.setAccessible(true);
        return (Map<String, NavigationItemLoader>) field.get(GirdersPlusApp.getInstance().getNavigation());
    }
}
