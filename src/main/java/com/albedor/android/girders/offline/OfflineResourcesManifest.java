package com.albedor.android.girders.offline;

import android.util.Log;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representation of the offline resources manifest file.
 * 
 * The manifest URL which is used to update itself will be also added as an 
 * offline resources. This is important since it expires as well but it is not as
 * a part of the manifest content.
 */
public final class OfflineResourcesManifest {
    
    private static final String LOG_TAG = "OfflineResManifest";
    
    private final String                             manifestUrl;
    /**
     * Keyed by resource URL. A later entry with the same URL replaces an earlier one, so for
     * duplicates in the JSON the last one wins.
     */
    private final Map<String, OfflineResource> resources = new HashMap<String, OfflineResource>();
    private UpdatePolicy                             defaultUpdatePolicy;

    /**
     * Creates a manifest for the given URL.
     *
     * @param manifestUrl the String URL of the manifest itself
     */
    public OfflineResourcesManifest(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }

    /**
     * Parses the passed JSON manifest to load the offline resources.
     *
     * @param offlineResourcesManifestJson Manifest JSON data.
     */
    public void loadFromJson(JSONObject offlineResourcesManifestJson) {
        // With no manifest URL nothing changes, and previously loaded resources stay.
        if (manifestUrl != null) {
            // Cleared before the JSON is checked, so null data empties the resources but keeps the
            // previous defaultUpdatePolicy.
            resources.clear();
            Log.i(LOG_TAG, "Loaded offline resources manifest '" + manifestUrl + "'");
            if (offlineResourcesManifestJson == null) {
                Log.e(LOG_TAG, "Error loading offline resource manifest, no data found for manifest '" + manifestUrl + "'");
            }
            else {
                // Read before the resources, because every resource is built with it as a
                // fallback.
                defaultUpdatePolicy = UpdatePolicy.fromJson(offlineResourcesManifestJson);

                JSONArray offlineResourcesJsonArray = null;
                try {
                    // A missing or non-array "resources" entry throws JSONException. It is treated
                    // as an empty list, and the manifest entry below is still added.
                    offlineResourcesJsonArray = offlineResourcesManifestJson.getJSONArray("resources");
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "No offline resources are defined in the manifest file");
                }
                if (offlineResourcesJsonArray != null) {
                    // URI.create throws IllegalArgumentException for a malformed URL, and nothing
                    // here catches it.
                    URI manifestURI = URI.create(manifestUrl);
                    for (int i = 0, len = offlineResourcesJsonArray.length(); i < len; i++) {
                        // allows unexpected exceptions to be logged but isolates the Offline Resource errors
                        try {
                            // A non-object array entry throws ClassCastException. The catch below
                            // logs it and skips only that entry.
                            JSONObject offlineResourceJson = (JSONObject) offlineResourcesJsonArray.get(i);
                            OfflineResource offlineResource = OfflineResource.fromJson(offlineResourceJson, defaultUpdatePolicy, manifestURI);
                            if (offlineResource != null) {
                                resources.put(offlineResource.getUrl(), offlineResource);
                            }
                        }
                        catch (Exception e) {
                            Log.e(LOG_TAG, "Cannot create offline resource", e);
                        }
                    }
                }

                // The manifest's own entry uses the default check frequency but always
                // per_resource auto-update, whatever the manifest's default says.
                UpdatePolicy manifestUpdatePolicy = new UpdatePolicy(defaultUpdatePolicy.getCheckFrequency(),
                                                                     UpdatePolicy.AutoUpdate.per_resource);
                // Added after the listed resources, so it replaces any listed resource with the
                // manifest's URL.
                OfflineResource manifestOfflineResource = new OfflineResource(manifestUrl, false, null, null, manifestUpdatePolicy, null);
                addOfflineResource(manifestOfflineResource);
            }
        }
        else {
            Log.e(LOG_TAG, "Error loading offline resource manifest, no URI for manifest.");
        }
    }
    
    /**
     * Add the resource in the list of offline resources
     *
     * @param resource 
     */    
    public void addOfflineResource(OfflineResource resource) {
        String url = resource.getUrl();
        Log.d(LOG_TAG, String.format("Registered offline resource for URL [%s]", url));        
        resources.put(url, resource);
    }

    /**
     * @return the URL of this manifest object.
     */
    public String getManifestURI() {
        return manifestUrl;
    }

    /**
     * Returns the default update policy for all the resources in this manifest.
     * 
     * @return UpdatePolicy data, or null if the manifest has not been loaded.
     */
    public UpdatePolicy getDefaultUpdatePolicy() {
        return defaultUpdatePolicy;
    }

    /**
     * Find a Offline resource based on the URL passed.
     *
     * @param url the String URL which is the key parameter to search a resource
     * @return the OfflineResource object found or null if not found
     */
    public OfflineResource findOfflineResouce(String url) {
        return resources.get(url);
    }

    /**
     * Returns all the resources stored in this manifest.
     * 
     * @return all the resources stored in this manifest. If there are no resources, 
     *         the size of the collection is 0. Cannot return null!
     */
    public Collection<OfflineResource> getAllResources() {
        // A live view of the map: a later loadFromJson or addOfflineResource changes its content.
        return resources.values();
    }

    /**
     * Checks whether the given URL is an offline resource (including the manifest URL itself). 
     * 
     * @param url given URL.
     * @return true if it is an offline resouce (including the manifest URL itself), false
     *         otherwise
     */
    public boolean isOfflineResource(String url) {
        // Compares against manifestUrl directly, so the manifest URL counts even before
        // loadFromJson has run.
        return manifestUrl.equals(url) ||
               findOfflineResouce(url) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "OfflineResourcesManifest [" + manifestUrl + "]";
    }
}
