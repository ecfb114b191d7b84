package com.albedor.android.girders.core.serialization.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for reading optional values out of JSON objects and for searching arrays of JSON
 * objects.
 */
public final class JsonUtils {

    private JsonUtils() {
        // just to prevent instantiation
    }

    /**
     * Gets an optional string.
     *
     * @param jsonObject the object to read from
     * @param key the key
     * @return the string value, or null if the key is absent or null
     */
    public static String getOptionalString(JSONObject jsonObject, String key) {
        if (jsonObject.isNull(key)) {
            return null;
        }
        return jsonObject.optString(key, null);
    }

    /**
     * Gets an optional integer.
     *
     * @param jsonObject the object to read from
     * @param key the key
     * @param defaultValue the value returned if the key is absent
     * @return the integer value, or defaultValue
     */
    public static int getOptionalInteger(JSONObject jsonObject, String key, int defaultValue) {
        return jsonObject.optInt(key, defaultValue);
    }

    /**
     * Gets an optional boolean.
     *
     * @param jsonObject the object to read from
     * @param key the key
     * @param defaultValue the value returned if the key is absent
     * @return the boolean value, or defaultValue
     */
    public static boolean getOptionalBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
        return jsonObject.optBoolean(key, defaultValue);
    }

    /**
     * Gets an optional array.
     *
     * @param jsonObject the object to read from
     * @param key the key
     * @return the array, or null if the key is absent or not an array
     */
    public static JSONArray getOptionalArray(JSONObject jsonObject, String key) {
        return jsonObject.optJSONArray(key);
    }

    /**
     * Finds the first object in the array that holds an array under key and returns that array.
     * Example: [{"icon":[...]}] with key "icon" gives the "icon" array.
     *
     * @param array an array of JSON objects
     * @param key the key of the wanted array
     * @return the array, or null if no object holds one under key
     */
    public static JSONArray searchArrayInArray(JSONArray array, String key) {
        for (int i = 0, len = array.length(); i < len; i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null && object.optJSONArray(key) != null) {
                return object.optJSONArray(key);
            }
        }
        return null;
    }

    /**
     * Finds the first object in the array whose key equals value and returns its resultKey array.
     * Example: [{"platform":"android","configuration":[...]}] with "platform", "android",
     * "configuration" gives the "configuration" array.
     *
     * @param array an array of JSON objects
     * @param key the key to compare
     * @param value the value the key must have
     * @param resultKey the key of the wanted array
     * @return the array, or null if no object matches or the match holds no such array
     */
    public static JSONArray searchArrayInArray(JSONArray array, String key, String value, String resultKey) {
        JSONObject object = searchObjectInArray(array, key, value);
        return object == null ? null : object.optJSONArray(resultKey);
    }

    /**
     * Finds the first object in the array whose key equals value and returns its resultKey string.
     * Example: [{"language":"en","value":"Home"}] with "language", "en", "value" gives "Home".
     *
     * @param array an array of JSON objects
     * @param key the key to compare
     * @param value the value the key must have
     * @param resultKey the key of the wanted string
     * @return the string, or null if no object matches or the match holds no such string
     */
    public static String searchStringInArray(JSONArray array, String key, String value, String resultKey) {
        JSONObject object = searchObjectInArray(array, key, value);
        return object == null ? null : getOptionalString(object, resultKey);
    }

    /**
     * @return the first object in the array whose key equals value, or null
     */
    private static JSONObject searchObjectInArray(JSONArray array, String key, String value) {
        for (int i = 0, len = array.length(); i < len; i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null && value != null && value.equals(getOptionalString(object, key))) {
                return object;
            }
        }
        return null;
    }
}
