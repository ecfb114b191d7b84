/*
 * Builds the emergency number list from a navigation item's JSON. Each object in the content array
 * becomes an EmergencyNumberItem. Its title is picked from its title array for the current locale,
 * and its number is copied when present.
 */
package com.albedor.android.epolice.model;

import com.albedor.android.girders.plus.mbridge.navigation.model.DefaultNavigationItemLoader;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyNumberNavigationItemLoader extends DefaultNavigationItemLoader {

	@Override
	protected Serializable loadAdditionalData(JSONObject jsonObject) throws JSONException {
		ArrayList<EmergencyNumberItem> emergencyNumbers = new ArrayList<EmergencyNumberItem>();
		JSONArray content = jsonObject.getJSONArray("content");
		for (int i = 0 ; i<content.length(); i++) {
			EmergencyNumberItem item = new EmergencyNumberItem();
			JSONObject object = content.getJSONObject(i);
			JSONArray titles = object.getJSONArray("title");
			item.setTitle(getLocaleSpecificValue(titles, getLocale(), "value"));
			// A missing number is ignored and the item keeps its default number. A missing content
			// or title array still throws to the caller.
			try {
			    item.setNumber(object.getString("number"));
			} catch (JSONException e) {
			    // do nothing
			}
			emergencyNumbers.add(item);
		}
		return emergencyNumbers;
	}
	
	@Override
	protected String loadContentUri(JSONObject jsonObject) throws JSONException {
		return "";
	}

}
