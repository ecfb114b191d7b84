package com.albedor.android.girders.offline.decorator;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.message.BasicHeader;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.google.common.cache.Cache;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.cache.CacheFactory;
import com.albedor.android.girders.core.cache.DiskCache;
import com.albedor.android.girders.core.cache.ExpirableLocalBundleCache;
import com.albedor.android.girders.core.cache.ExpirableResource;
import com.albedor.android.girders.core.cache.LocalBundleCache;
import com.albedor.android.girders.core.cache.TwoLevelCache;
import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.albedor.android.girders.core.network.http.AbstractRequestExecutor;
import com.albedor.android.girders.core.network.http.GetRequestExecutor;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.core.network.http.PostRequestExecutor;
import com.albedor.android.girders.core.network.http.RequestConfiguration;
import com.albedor.android.girders.core.network.http.decorator.HttpDecorator;
import com.albedor.android.girders.core.network.http.decorator.HttpJsonSupport;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.OfflineResourceNotFound;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.HttpModelUtil;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.android.girders.core.serialization.SerializationException;
import com.albedor.android.girders.core.serialization.json.JsonSerializationException;
import com.albedor.android.girders.offline.OfflineResource;
import com.albedor.android.girders.offline.OfflineResourcesManifest;
import com.albedor.android.girders.offline.OfflineResourcesUtils;
import com.albedor.android.girders.offline.UpdatePolicy;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * An {@link Http} implementation providing support for offline resources
 * <p/>
 * <p/>
 * Decorator for 'Http' interface.
 * This offline resources decorator can handle http calls for resources downloaded for offline use
 * specified via offline resources manifest
 * <p/>
 * Note: error handling from the downloading of resources is minimal, see respective methods documentation
 *
 * @see OfflineResourcesManifest
 * @see OfflineResource
 */
public class HttpOfflineResourcesSupport extends HttpDecorator implements ThreadSafe {

    /**
     * LOG_TAG
     */
    private static final String LOG_TAG = "HttpOfflineResSup";

    /**
     * Name of the refreshed offline resource broadcasted by {@link LocalBroadcastManager}
     * within the broadcasted intent.
     */
    public static final String BROADCAST_RESOURCE_NAME = "broadcast.refreshed.name";

    /**
     * Name of the refreshed offline resource request id broadcasted by {@link LocalBroadcastManager}
     * within the broadcasted intent.
     */
    public static final String BROADCAST_RESOURCE_REQUEST_ID = "broadcast.resource.request.id";

    /**
     * Tag used by {@link LocalBroadcastManager} when broadcasting resource refreshed message.
     */
    public static final String BROADCAST_RESOURCE_REFRESHED = "broadcast.resource.refreshed";

    /**
     * Tag used by {@link LocalBroadcastManager} when broadcasting resource not refreshed message.
     */
    public static final String BROADCAST_RESOURCE_NOT_REFRESHED = "broadcast.resource.not.refreshed";

    /**
     * Tag used by {@link LocalBroadcastManager} when broadcasting resource refresh failure message.
     */
    public static final String BROADCAST_RESOURCE_FAILURE = "broadcast.resource.failure";

    /**
     * Cache Caching the manifest and downloaded resources
     */
    private final Cache<String, ExpirableResource<byte[]>> cache;

    /**
     * Local {@link LocalBundleCache} used with default cache
     */
    private ExpirableLocalBundleCache<String> expirableLocalBundleCache;

    /**
     * Offline resources added to every loaded manifest in addition to its own resources
     */
    private List<OfflineResource> additionalOfflineResources = new CopyOnWriteArrayList<OfflineResource>();

    /**
     * URI of the offline resources manifest, taken from the configuration
     */
    private final String manifestURI;

    /**
     * Charset used for creating {@link String} from {@link byte[]}
     */
    private final String charset;

    /**
     * Constructs <code>HttpOfflineResourcesSupport</code> decorator for the given <code>config</code>
     * and <code>cache</code>.
     * Provided <code>cache</code> is used to cache the download of manifest and resources, this way we get a persistent
     * cache. <code>Cache</code> needs to be thread safe. If <code>cache</code> is <code>null</code> the default
     * cache is used.
     */
    HttpOfflineResourcesSupport(Http decorated, HttpConfiguration config, Cache<String, ExpirableResource<byte[]>> cache) {
        super(decorated);
        // With a caller-supplied cache, expirableLocalBundleCache stays null unless it is set
        // through setExpirableLocalBundleCache, so addPreBundledMapping would throw.
        this.cache = cache == null ? this.getDefaultCache(config) : cache;
        this.manifestURI = config.getManifestURI();
        this.charset = config.getCharset();
    }

    /**
     * Constructs <code>HttpOfflineResourcesSupport</code> decorator for the given <code>config</code>.
     * <code>cache</code> is created by calling {@link CacheFactory#newTwoLevelCache(Cache, Cache)} with two level
     * expirable bundle and disk cache.
     */
    public HttpOfflineResourcesSupport(Http decorated, HttpConfiguration config) {
        this(decorated, config, null);
    }

    /**
     * Get the default cache. This automatically creates a {@link TwoLevelCache} from
     * <li/>
     * 1) {@link DiskCache} stored in {@link HttpConfiguration#getDiskCacheStorageFileDir()}, reserved for the size
     * {@link HttpConfiguration#getDiskCacheMaxStorageInBytes()}
     * <li/>
     * 2) {@link ExpirableLocalBundleCache} configured with {@link HttpConfiguration}
     */
    private Cache<String, ExpirableResource<byte[]>> getDefaultCache(HttpConfiguration config) {
        try {
            // Building the default cache also stores the bundle cache in a field, which is how
            // addPreBundledMapping reaches it later.
            this.expirableLocalBundleCache = this.getLocalBundleCache(config);
            return CacheFactory.newTwoLevelCache(this.getDiskCache(config), this.expirableLocalBundleCache);
        } catch (Exception ex) {
            // Any failure while building the default cache aborts construction of the decorator
            // with an unchecked exception.
            throw new RuntimeException("Cannot initialize default cache, plase check the config", ex);
        }
    }

    /**
     * Get {@link DiskCache} used as disk cache
     */
    private Cache<String, ExpirableResource<byte[]>> getDiskCache(HttpConfiguration configuration) throws PackageManager.NameNotFoundException, IOException {
        DiskCache diskCache = new DiskCache(configuration.getDiskCacheStorageFileDir(), configuration.getDiskCacheMaxStorageInBytes());
        return diskCache;
    }

    /**
     * Get {@link ExpirableLocalBundleCache} used for storing pre-bundled data
     */
    private ExpirableLocalBundleCache<String> getLocalBundleCache(HttpConfiguration configuration) throws IOException {
        String manifestUri = configuration.getManifestURI();
        // Bundled files are mapped relative to the base url derived from the manifest url.
        String baseUri = OfflineResourcesUtils.findBaseUrl(manifestUri);
        String bundledResourcesPath = configuration.getBundledResourcesPath();
        String localMappingFilename = configuration.getLocalMappingFile();
        LocalBundleCache<String> bundleCache = new LocalBundleCache<String>(bundledResourcesPath, baseUri, localMappingFilename);
        ExpirableLocalBundleCache<String> expirableLocalBundleCache = new ExpirableLocalBundleCache<String>(bundleCache);
        return expirableLocalBundleCache;
    }

    /**
     * Loads the manifest for the <code>manifestURI</code> defined in <code>HttpConfiguration</code> used to
     * configure this <code>Http</code> instance from cache/assets. If it cannot be found or parsed there,
     * an empty manifest is returned.
     * <p/>
     * This method will never return <code>null</code>.
     *
     * @return <code>OfflineResourcesManifest</code> loaded from cache/assets, or an empty manifest.
     */
    public OfflineResourcesManifest getOfflineResourcesManifest() {
        return getOfflineResourcesManifest(manifestURI);
    }

    /**
     * Gets the manifest to be used for a request to <code>url</code>. If <code>url</code> is the
     * <code>manifestURI</code> the manifest is loaded from cache/assets, otherwise it is requested from
     * <code>manifestURI</code>. The manifest is parsed on every call.
     * <p/>
     * This method will never return <code>null</code>.
     *
     * @return Empty <code>OfflineResourcesManifest</code> is returned if manifest cannot be fetched or parsed.
     */
    public OfflineResourcesManifest getOfflineResourcesManifest(String url) throws OfflineResourceNotFound {
        // Starting from an empty manifest means any failure below still returns a non-null
        // manifest, holding only the additional resources.
        OfflineResourcesManifest offlineResourcesManifest = new OfflineResourcesManifest(manifestURI);

        boolean wasResourceFetched = false;
        try {
            Response response = this.fetchOfflineResourcesManifestContent(url);
            wasResourceFetched = true;
            offlineResourcesManifest = loadOfflineResourcesManifestFromResponse(response);
        } catch (Exception e) {
            // wasResourceFetched tells a fetch failure from a parse failure, for the log message
            // only.
            Log.e(LOG_TAG, wasResourceFetched ? "Error parsing offline resources manifest" : "Error getting offline resources manifest", e);
            // The cache entry for the manifest is dropped on failure, also when a resource was
            // requested.
            this.cache.invalidate(manifestURI);
        }

        this.addAdditionalOffineResourcesIntoManifest(offlineResourcesManifest);

        return offlineResourcesManifest;
    }

    /**
     * Fetches the Response containing manifest JSON data.
     */
    private Response fetchOfflineResourcesManifestContent(String url) throws ServiceInitializationException,
            HttpCommunicationException, HttpTimeoutException, HttpErrorException, SerializationException,
            IOException, URISyntaxException {

        Response response;
        // The manifest itself is served only from the cache or bundled assets, never from the
        // network by this branch.
        if (isManifest(url)) {
            Log.i(LOG_TAG, "Loading manifest '" + url + "' from cache or assets");
            ExpirableResource<byte[]> cachedExpirableResource = this.cache.getIfPresent(url);
            if (cachedExpirableResource == null) {
                Log.e(LOG_TAG, "Bundled offline resources manifest not found '" + url + "'");
                // The entry is invalidated before throwing, so the cache holds no entry for the
                // manifest url after a miss.
                this.cache.invalidate(url);
                throw new OfflineResourceNotFound(url);
            }

            response = new Response();
            response.setResponseData(cachedExpirableResource.getValue());
        } else {
            Log.i(LOG_TAG, "Fetching manifest for '" + url + "' with update check for manifest started");
            Request request = new Request(new URI(manifestURI));
            // This goes through this class's own get. The inner executeRequest then asks for the
            // manifest with url equal to manifestURI, which takes the cache branch above, so the
            // recursion stops one level down.
            response = this.get(request);
        }
        return response;
    }

    /**
     * Makes OfflineResourcesManifest object from given {@link Response} or {@link JSONObject}
     *
     * @param response {@link Response} with JSON data or {@link JSONObject}
     */
    private OfflineResourcesManifest loadOfflineResourcesManifestFromResponse(Object response)
            throws JsonSerializationException {
        JSONObject jsonObject;

        OfflineResourcesManifest offlineResourcesManifest = new OfflineResourcesManifest(manifestURI);

        if (response instanceof JSONObject) {
            jsonObject = (JSONObject) response;
        } else {
            // The manifest bytes are decoded with the configured charset before JSON parsing.
            Response jsonData = HttpJsonSupport.deserializeResponseIntoJson((Response) response, this.charset);
            jsonObject = (JSONObject) jsonData.getResponseObject();
        }

        offlineResourcesManifest.loadFromJson(jsonObject);

        this.addAdditionalOffineResourcesIntoManifest(offlineResourcesManifest);
        return offlineResourcesManifest;
    }

    /**
     * @param url Requested resource url
     * @return <code>OfflineResource</code> for the <code>url</code> or <code>null</code> if the <code>url</code>
     * is not offline resource
     */
    public OfflineResource getOfflineResource(String url, OfflineResourcesManifest offlineResourcesManifest) {
        OfflineResource offlineResouce = null;
        // The manifest url counts as an offline resource even when the manifest does not list it.
        if (isOfflineResource(url, offlineResourcesManifest)) {
            offlineResouce = offlineResourcesManifest.findOfflineResouce(url);
        }
        return offlineResouce;
    }

    /**
     * @param url of Request object
     * @return <code>true</code> if <code>url</code> is manifest uri or it exists in
     * <code>offlineResourcesManifest</code>.
     */
    private boolean isOfflineResource(String url, OfflineResourcesManifest offlineResourcesManifest) {
        return isManifest(url) || offlineResourcesManifest.isOfflineResource(url);
    }

    private boolean isManifest(String url) {
        return manifestURI.equals(url);
    }

    /**
     * @return cached resource for <code>url</code> from cache/assets
     * @throws OfflineResourceNotFound if the resource is not cached
     */
    public ExpirableResource<byte[]> getCachedResource(String url) throws OfflineResourceNotFound {
        ExpirableResource<byte[]> cachedExpirableResource = this.cache.getIfPresent(url);

        if (cachedExpirableResource == null) {
            Log.i(LOG_TAG, "Cached version of '" + url + "' NOT found in cache or assets bundle");
            throw new OfflineResourceNotFound(url);
        }

        return cachedExpirableResource;
    }

    /**
     * Performs <code>GET</code> request for the provided <code>request</code>. Offline resources are served
     * from cache/assets, all other requests are executed normally.
     *
     * @see {@link Http#get(Request)}
     */
    @Override
    public Response get(Request request) throws ServiceInitializationException,
            HttpCommunicationException, HttpTimeoutException, HttpErrorException,
            SerializationException, IOException {

        AbstractRequestExecutor getRequestExecutor = new GetRequestExecutor(getDecorated());
        return executeRequest(request, getRequestExecutor);
    }

    /**
     * Performs <code>POST</code> request for the provided <code>request</code>. Offline resources are served
     * from cache/assets, all other requests are executed normally.
     *
     * @see {@link Http#post(Request)}
     */
    @Override
    public Response post(Request request) throws HttpTimeoutException,
            HttpCommunicationException, ServiceInitializationException,
            HttpErrorException, SerializationException,
            IOException {

        AbstractRequestExecutor postRequestExecutor = new PostRequestExecutor(getDecorated());
        return executeRequest(request, postRequestExecutor);
    }

    /**
     * Executes given request using provided {@link AbstractRequestExecutor}.
     * <li/>
     * Note:  {@link OfflineResourcesManifest} is fetched and parsed for every request.
     */
    private Response executeRequest(Request request, AbstractRequestExecutor requestExecutor) throws ServiceInitializationException, HttpCommunicationException, HttpTimeoutException, HttpErrorException, SerializationException, IOException {
        Response response;
        String requestId = request.getId();

        // A request that switches the decorator off still gets its response wrapped with the
        // request id, like the offline path.
        if (this.isDecoratorDisabledInRequest(request)) {
            response = requestExecutor.executeRequest(request);
            response = HttpModelUtil.createResponseWithRequestId(requestId, response);
        } else {
            String url = request.getUri().toString();
            Log.i(LOG_TAG, String.format("%s '%s', called by request with id: %s ",
                    requestExecutor.getRequestType(), url, requestId));

            // The manifest is fetched and parsed again for every request that does not switch the
            // decorator off.
            OfflineResourcesManifest offlineResourcesManifest = this.getOfflineResourcesManifest(url);
            OfflineResource offlineResource = this.getOfflineResource(url, offlineResourcesManifest);

            if (offlineResource != null) {
                response = getResource(offlineResourcesManifest, offlineResource,
                        request.getHeaders(), requestId);
            } else {
                // execute requests for not offline resource
                response = requestExecutor.executeRequest(request);
            }
            // wrap response in request id decorator for compatibility with request interface
            response = HttpModelUtil.createResponseWithRequestId(requestId, response);
        }

        return response;
    }

    /**
     * Fetches resource to be shown to user. Cached version of resource is always returned if found in cache
     * or assets bundle. If resource is not cached then update check is started in background and
     * {@link com.albedor.android.girders.core.network.http.exception.OfflineResourceNotFound} is thrown.
     * When update is started a {@link LocalBroadcastManager} is used to broadcast whether the resource is updated
     * or not.
     *
     * @return cached <code>Response</code> of the resource
     * @throws com.albedor.android.girders.core.network.http.exception.OfflineResourceNotFound if resource is not cached and is not bundled with the app.
     */
    private Response getResource(OfflineResourcesManifest offlineResourcesManifest,
                                 OfflineResource offlineResource,
                                 Map<String,String> headers,
                                 String requestId) {

        String url = offlineResource.getUrl();

        Log.i(LOG_TAG, "Getting cached version for '" + url + "', called by request with id: " + requestId);

        // On a cache miss, the caller still gets OfflineResourceNotFound. A non-manual background
        // update is started first with no cached copy, so it sends no conditional headers, and a
        // later request may find the downloaded copy.
        ExpirableResource<byte[]> cachedExpirableResource = null;
        try {
            cachedExpirableResource = this.getCachedResource(url);
        } catch (OfflineResourceNotFound e) {
            this.startUpdateInBackground(offlineResourcesManifest, offlineResource, null, headers, false, requestId);
            throw e;
        }

        // The cached copy is returned even when an update is started. The fresh data only reaches
        // later requests, after the broadcast.
        if (shouldCheckForUpdate(offlineResource, cachedExpirableResource, false)) {
            this.startUpdateInBackground(offlineResourcesManifest, offlineResource, cachedExpirableResource, headers, false, requestId);
        } else {
            Log.i(LOG_TAG, "Up-to-date cached version of '" + url + "' found in cache, update check will NOT be started, called by request with id: " + requestId);
            this.broadcastResourceNotRefreshed(url, requestId);
        }

        byte[] data = cachedExpirableResource.getValue();

        // the content type stored in the cache is used; if missing it is derived from the url
        String mimeType = cachedExpirableResource.getContentType();

        return createOfflineResourceResponse(url, data, mimeType, headers);
    }

    /**
     * Creates simple HTTP 200 OK successful response with the provided <code>url</code>, <code>data</code>, <code>mimeType</code> and <code>headers</code>.
     */
    private Response createOfflineResourceResponse(String url, byte[] data, String mimeType, Map<String, String> headers) {
        Response response = new Response();
        response.setStatusCode(HttpStatus.SC_OK);
        response.setStatusReasonPhrase("OK");
        response.setResponseData(data);
        // The response carries the request's headers, not headers stored with the cached resource.
        response.setHeaders(headers);

        // The content type comes from the cache entry. Only when that is null is it guessed from
        // the url extension.
        response.setContentType(mimeType == null ? getMimeType(url) : mimeType);
        return response;
    }

    /**
     * Checks if update check should be started for the resource.
     * <p/>
     * To determine if update should be started following is checked:
     * <p/>
     * 1) Checks whether the cached version is fresh or has expired. The {@code check_frequency} value
     * from <code>OfflineResource.getCheckFrequency()</code> is used, which can be one of:
     * {@code 0} - never expires unless check is manual, {@code >=1} number of minutes
     * <p/>
     * 2) If cached version has expired, then {@code etag} and {@code last_modified}
     * can be used to check whether there is newer version on the server.
     *
     * @return <code>true</code> if cache has expired and {@code etag}/{@code last_modified} has changed and
     * <code>autoUpdate</code> is set to {@link UpdatePolicy.AutoUpdate#per_resource} or {@link UpdatePolicy.AutoUpdate#full}
     * or <code>manual</code> is set to <code>true</code>, <code>false</code> in all other cases.
     */
    public boolean shouldCheckForUpdate(OfflineResource offlineResource, ExpirableResource<byte[]> cachedExpirableResource, boolean isManual) {
        boolean update = false;
        String url = offlineResource.getUrl();

        // The three checks are done in order: expired by time, changed against the manifest, then
        // auto-update allowed. Each later check is reached only when the earlier one is true.
        if (isResourceExpired(offlineResource, cachedExpirableResource, isManual)) {
            Log.i(LOG_TAG, "Expired cached version of '" + url + "' found in cache, autoUpdate=" +
                    offlineResource.getAutoUpdate().toString() + (isManual ? ", manual check" : ""));

            if (isResourceChangedInManifest(offlineResource, cachedExpirableResource)) {
                if (isAutoUpdateEnabledForResource(offlineResource, isManual)) {
                    update = true;
                    Log.i(LOG_TAG, "Expired cached version of '" + url + "' will be updated becase of autoUpdate=" +
                            offlineResource.getAutoUpdate().toString() + (isManual ? " and manual check" : ""));
                } else {
                    Log.i(LOG_TAG, "Expired cached version of '" + url + "' will NOT be updated becase of autoUpdate=" +
                            offlineResource.getAutoUpdate().toString());
                }
            } else {
                Log.i(LOG_TAG, "Expired cached version of '" + url + "' is has same etag and/or last modified as in manifest");
            }

        } else {
            Log.i(LOG_TAG, "Up-to date cached version of '" + url + "' found in cache");
        }
        return update;
    }

    /**
     * Checks if  cache has expired. The {@code check_frequency} value (in minutes)
     * from <code>OfflineResource.getCheckFrequency()</code> is used.
     *
     * @param isManual used as result if {@code check_frequency} is {@code 0}.
     * @return <code>true</code> if the the resource has expired according to {@code check_frequency} set in
     * {@code OfflineResource}, or if {@code check_frequency} is {@code 0} and the update is manual.
     */
    private boolean isResourceExpired(OfflineResource offlineResource, ExpirableResource<byte[]> cachedExpirableResource, boolean isManual) {
        Date lastModifiedDate = new Date(cachedExpirableResource.getLastModified());
        Date expiredDate = null;
        long currentDate = System.currentTimeMillis();
        boolean isExpired;

        // getCheckFrequency() is in minutes here; only after the multiplication below does this
        // variable hold milliseconds. For example, a frequency of 30 becomes 30 * 60 * 1000 =
        // 1,800,000 ms, so a copy cached at 10:00 expires at 10:30. A frequency of 0 means the
        // copy never expires by time and counts as expired only on manual checks.
        long checkFreqInMiliSec = offlineResource.getCheckFrequency();
        if (checkFreqInMiliSec != 0) {
            checkFreqInMiliSec = checkFreqInMiliSec * 60 * 1000;
            expiredDate = new Date(lastModifiedDate.getTime() + checkFreqInMiliSec);
            isExpired = cachedExpirableResource.isExpired(currentDate, checkFreqInMiliSec);
        } else {
            isExpired = isManual;
        }

        Log.i(LOG_TAG, "Cached version for '" + offlineResource.getUrl() + "'" +
                " was modified: " + lastModifiedDate +
                ", expires: " + (expiredDate == null ? "never" : expiredDate) + ", " +
                (isExpired ? "is expired now" : "is not yet expired") +
                ", now: " + new Date(currentDate));

        return isExpired;
    }

    /**
     * Checks if the values from manifest ( {@code Last-Modified}/{@code Etag}) differ from the ones we have in cache
     */
    private boolean isResourceChangedInManifest(OfflineResource offlineResource, ExpirableResource<byte[]> cachedExpirableResource) {
        // by default we assume resource is changed and needs update
        boolean responseHasChanged = true;

        String etagFromResponse = offlineResource.getEtag();
        String lastModifiedFromResponse = offlineResource.getLastModified();
        // if either etag or lastModified is present, then check whether values are different than in the cached response
        // it is sufficient that only one of them is different, to decide that response has changed on server

        if (etagFromResponse != null || lastModifiedFromResponse != null) {
            String etagFromCachedResponse = cachedExpirableResource.getServerEtag();
            String lastModifiedFromCachedResponse = cachedExpirableResource.getServerLastModified();
            // An empty cached etag or last-modified is turned into null so it compares equal to a
            // manifest value that is absent. For example, a manifest with etag "abc" and no
            // last_modified, against a cached entry with etag "abc" and last-modified "", counts
            // as unchanged.
            if ("".equals(etagFromCachedResponse)) {
                etagFromCachedResponse = null;
            }
            if ("".equals(lastModifiedFromCachedResponse)) {
                lastModifiedFromCachedResponse = null;
            }
            // A manifest without an etag skips the etag comparison. The last-modified values are
            // always compared, so a manifest with only an etag still counts as changed if the
            // cache holds a last-modified value. If the manifest has neither value, the block is
            // skipped and the resource always counts as changed.
            boolean isEtagValueSameAsInCache = etagFromResponse == null || TextUtils.equals(etagFromResponse, etagFromCachedResponse);
            boolean isLastModifiedValueSameAsInCache = TextUtils.equals(lastModifiedFromResponse, lastModifiedFromCachedResponse);
            responseHasChanged = !isEtagValueSameAsInCache || !isLastModifiedValueSameAsInCache;
        }

        return responseHasChanged;
    }

    /**
     * Checks if <code>autoUpdate</code> is enabled for the check by checking the values from manifest and
     * the manual flag.
     */
    private boolean isAutoUpdateEnabledForResource(OfflineResource offlineResource, boolean isManual) {
        boolean isAutoUpdateEnabled = false;
        // A manual check updates regardless of the manifest's autoUpdate. A non-manual check
        // requires per_resource or full, so off never updates.
        if (isManual) {
            isAutoUpdateEnabled = true;
        } else {
            UpdatePolicy.AutoUpdate autoUpdate = offlineResource.getAutoUpdate();
            isAutoUpdateEnabled = autoUpdate == UpdatePolicy.AutoUpdate.per_resource || autoUpdate == UpdatePolicy.AutoUpdate.full;
        }
        return isAutoUpdateEnabled;
    }

    /**
     * Start update check in a separate thread according to <code>autoUpdate</code> property of the
     * <code>offlineResource</code>
     * @see #startUpdate(OfflineResourcesManifest, OfflineResource, ExpirableResource, Map, String)
     */
    public void startUpdateInBackground(final OfflineResourcesManifest offlineResourcesManifest,
                                        final OfflineResource offlineResource,
                                        final ExpirableResource<byte[]> cachedExpirableResource,
                                        final Map<String,String> headers,
                                        final String requestId) {
        // Public entry points always pass isManual = true. Only requests served through
        // executeRequest use false.
        startUpdateInBackground(offlineResourcesManifest, offlineResource, cachedExpirableResource, headers, true, requestId);
    }

    /**
     * Start update check in a separate thread according to <code>autoUpdate</code> property of the
     * <code>offlineResource</code>
     * @param isManual if <code>true</code> the update is manual.
     *
     * @see #startUpdate(OfflineResourcesManifest, OfflineResource, ExpirableResource, Map, String)
     */
    private void startUpdateInBackground(final OfflineResourcesManifest offlineResourcesManifest,
                                         final OfflineResource offlineResource,
                                         final ExpirableResource<byte[]> cachedExpirableResource,
                                         final Map<String,String> headers,
                                         final boolean isManual,
                                         final String requestId) {
        Log.i(LOG_TAG, "Starting update check for resource '" + offlineResource.getUrl() + " ' in background");
        // The update runs on the global dispatcher. Its result is reported only through the local
        // broadcasts, never to this caller.
        Dispatch.getGlobalDispatcher().execute(new Callable<Void>() {
            @Override
            public Void call() {
                startUpdate(offlineResourcesManifest, offlineResource, cachedExpirableResource, headers, isManual, requestId);
                return null;
            }
        });
    }

    /**
     * Start update check according to <code>autoUpdate</code> property of the <code>offlineResource</code>:
     * only this resource for {@link UpdatePolicy.AutoUpdate#per_resource}, all resources needing update for
     * {@link UpdatePolicy.AutoUpdate#full}, nothing for {@link UpdatePolicy.AutoUpdate#off}.
     * This methods blocks until the update has been completed.
     */
    public void startUpdate(final OfflineResourcesManifest offlineResourcesManifest,
                            final OfflineResource offlineResource,
                            final ExpirableResource<byte[]> cachedExpirableResource,
                            final Map<String,String> headers,
                            final String requestId) {
        startUpdate(offlineResourcesManifest, offlineResource, cachedExpirableResource, headers, true, requestId);
    }

    /**
     * Start update check according to <code>autoUpdate</code> property of the <code>offlineResource</code>.
     * This methods blocks until the update has been completed.
     *
     * @param isManual if <code>true</code> the update is manual.
     *
     * @see #startUpdate(OfflineResourcesManifest, OfflineResource, ExpirableResource, Map, String)
     */
    private void startUpdate(OfflineResourcesManifest offlineResourcesManifest,
                             OfflineResource offlineResource,
                             ExpirableResource<byte[]> cachedExpirableResource,
                             Map<String,String> headers,
                             boolean isManual,
                             String requestId) {
        // autoUpdate must not be null, since toString() is called on it in the log line below.
        UpdatePolicy.AutoUpdate autoUpdate = offlineResource.getAutoUpdate();
        String url = offlineResource.getUrl();
        Log.i(LOG_TAG, "Checking what kind of update should be started for '" + url + "' with autoUpdate=" + autoUpdate.toString());
        // Any autoUpdate value other than the three cases below starts nothing.
        switch (autoUpdate) {
            // update only the current resource
            case per_resource:
                Log.i(LOG_TAG, "Starting update check for '" + url + "'");
                this.updateResource(offlineResourcesManifest, offlineResource, cachedExpirableResource, headers, requestId);
                break;

            // update all resources of the manifest that need update
            case full:
                Log.i(LOG_TAG, "Starting full update check for '" + url + "' and other resources");
                // A full update is triggered by this one resource but may download every resource
                // of the manifest, one after another on this thread.
                this.startFullUpdate(offlineResourcesManifest, headers, isManual, requestId);
                break;

            // If autoUpdate is disabled then do nothing
            case off:
                Log.i(LOG_TAG, "Update check for '" + url + "' NOT started because of autoUpdate=\"off\" in manifest");
                break;
        }
    }


    /**
     * Start full update check for all resources in <code>offlineResourcesManifest</code> in a separate
     * thread.
     *
     * @see #startFullUpdate(OfflineResourcesManifest, Map, String)
     */
    public void startFullUpdateInBackground(final OfflineResourcesManifest offlineResourcesManifest, final Map<String,String> headers, final String requestId) {
        startFullUpdateInBackground(offlineResourcesManifest, headers, true, requestId);
    }

    /**
     * Start full update check for all resources in <code>offlineResourcesManifest</code> in a separate
     * thread.
     *
     * @param isManual if <code>true</code> the update is manual.
     * @see #startFullUpdate(OfflineResourcesManifest, Map, String)
     */
    private void startFullUpdateInBackground(final OfflineResourcesManifest offlineResourcesManifest, final Map<String,String> headers, final boolean isManual, final String requestId) {
        Log.i(LOG_TAG, "Starting full update check in background");
        Dispatch.getGlobalDispatcher().execute(new Callable<Void>() {
            @Override
            public Void call() {
                startFullUpdate(offlineResourcesManifest, headers, isManual, requestId);
                return null;
            }
        });
    }

    /**
     * Start full update check for all resources in <code>offlineResourcesManifest</code> that need update.
     * This methods blocks until all updates have been completed. Potentially long running
     * task so run this from utility thread for example.
     *
     * @see #getResourcesNeedingUpdate(OfflineResourcesManifest)
     */
    public void startFullUpdate(final OfflineResourcesManifest offlineResourcesManifest, final Map<String,String> headers, final String requestId) {
        startFullUpdate(offlineResourcesManifest, headers, true, requestId);
    }

    /**
     * Start full update check for all resources in <code>offlineResourcesManifest</code> that need update.
     * This methods blocks until all updates have been completed. Potentially long running
     * task so run this from utility thread for example.
     *
     * @param isManual if <code>true</code> the update is manual.
     * @see #getResourcesNeedingUpdate(OfflineResourcesManifest)
     */
    private void startFullUpdate(OfflineResourcesManifest offlineResourcesManifest, Map<String,String> headers, boolean isManual, String requestId) {
        // first get resources that need update
        List<OfflineResource> resourcesNeedingUpdate = this.getResourcesNeedingUpdate(offlineResourcesManifest, isManual);
        Log.i(LOG_TAG, "Full update check started, " + resourcesNeedingUpdate.size() + " will be updated");

        int counter = 0;
        // Resources are updated sequentially. A resource missing from the cache is still
        // downloaded, just without conditional headers.
        for (OfflineResource offlineResource : resourcesNeedingUpdate) {
            counter++;
            String url = offlineResource.getUrl();
            ExpirableResource<byte[]> cachedExpirableResource = null;
            try {
                cachedExpirableResource = this.getCachedResource(url);
            } catch (OfflineResourceNotFound e) {
                Log.e(LOG_TAG, "Bundled version for '" + url + "' not found, but update will be started anyway");
            }
            Log.i(LOG_TAG, "Updating resource " + counter);
            // updateResource is called here without checking autoUpdate. Selection was already
            // done by getResourcesNeedingUpdate.
            this.updateResource(offlineResourcesManifest, offlineResource, cachedExpirableResource, headers, requestId);
            Log.i(LOG_TAG, "Resource " + counter + " updated");
        }
        Log.i(LOG_TAG, "Updated all " + resourcesNeedingUpdate.size() + " resources");
    }

    /**
     * @return list of all {@code OfflineResource}s from <code>offlineResourcesManifest</code> that needs
     * check for update.
     */
    public List<OfflineResource> getResourcesNeedingUpdate(OfflineResourcesManifest offlineResourcesManifest) {
        // The public overload treats the check as manual, so resources with check frequency 0
        // count as expired.
        return getResourcesNeedingUpdate(offlineResourcesManifest, true);
    }

    /**
     * @return list of all {@code OfflineResource}s from <code>offlineResourcesManifest</code> that needs
     * check for update: resources not found in cache and those for which
     * {@link #shouldCheckForUpdate(OfflineResource, ExpirableResource, boolean)} returns <code>true</code>.
     *
     * @param isManual passed on to the update check of each cached resource.
     */
    private List<OfflineResource> getResourcesNeedingUpdate(OfflineResourcesManifest offlineResourcesManifest, boolean isManual) {
        List<OfflineResource> resourcesToUpdate = new ArrayList<OfflineResource>();

        Collection<OfflineResource> allResources = offlineResourcesManifest.getAllResources();
        for (OfflineResource offlineResource : allResources) {
            String url = offlineResource.getUrl();
            // A resource that is neither cached nor bundled is always included, even if its
            // autoUpdate is off.
            try {
                ExpirableResource<byte[]> cachedExpirableResource = this.getCachedResource(url);
                if (this.shouldCheckForUpdate(offlineResource, cachedExpirableResource, isManual)) {
                    resourcesToUpdate.add(offlineResource);
                }
            } catch (OfflineResourceNotFound e) {
                // if resource is not in cache and is not bundled with the app, we need update it
                resourcesToUpdate.add(offlineResource);
                Log.e(LOG_TAG, "Bundled version for '" + url + "' not found");
            }
        }
        return resourcesToUpdate;
    }

    /**
     * Sends a request to update given <code>offlineResource</code> in the <code>cache</code>. If a cached
     * version exists, its {@code Last-Modified} and {@code ETag} values are sent as caching headers.
     * <p/>
     * When update is completed a broadcast is sent using {@link LocalBroadcastManager}.
     * @see #broadcastResourceNotRefreshed(String, String)
     * @see #broadcastResourceFailure(String, String)
     * @see #broadcastResourceRefreshed(String, String)
     */
    private void updateResource(OfflineResourcesManifest offlineResourcesManifest, OfflineResource offlineResource, ExpirableResource<byte[]> cachedExpirableResource, Map<String,String> headers, String requestId) {
        String url = offlineResource.getUrl();
        Log.i(LOG_TAG, "Update check started for '" + url + "'");

        try {
            Map<String,String> allHeaders = this.addOptimizationHeaders(cachedExpirableResource, headers);

            Request request = new Request(requestId, new URI(url));
            request.setHeaders(allHeaders);
            // This calls the inherited get, not this class's override. The update request
            // therefore does not go through executeRequest, where it would be answered from the
            // cache instead of reaching the server.
            Response response = super.get(request);
            response = HttpModelUtil.createResponseWithRequestId(request.getId(), response);

            if (response == null) {
                this.broadcastResourceFailure(url, requestId);
                Log.w(LOG_TAG, "Error while trying to refresh the offline resource " + url + " , called by request with id: " + requestId);
            } else {
                int status = response.getStatusCode();

                Header[] headersArray = null;
                byte[] data = response.getResponseData();
                Object responseObject = response.getResponseObject();
                // When the wrapped response object is a raw HttpResponse, its status line, headers
                // and entity override the values read from the Response above. toByteArray reads
                // the entity stream, so it can be read only once here.
                if (responseObject instanceof HttpResponse) {
                    HttpResponse httpResponse = (HttpResponse)responseObject;
                    StatusLine statusLine = httpResponse.getStatusLine();
                    if (statusLine != null) {
                        status = statusLine.getStatusCode();
                    }
                    headersArray = httpResponse.getAllHeaders();
                    HttpEntity httpEntity = httpResponse.getEntity();
                    data = EntityUtils.toByteArray(httpEntity);
                } else {
                    // Without a raw HttpResponse, headers are taken from the innermost response
                    // below any chain of ResponseWithId wrappers. headersArray stays null if there
                    // is no wrapper or the innermost response has no headers.
                    if (response instanceof ResponseWithId) {
                        // unwrap nested ResponseWithId instances to get to the innermost one
                        ResponseWithId responseWithRequestId = (ResponseWithId)response;
                        while (responseWithRequestId != null){
                            Response wrappedResponse = responseWithRequestId.getWrappedResponse();
                            if (wrappedResponse instanceof ResponseWithId){
                                responseWithRequestId = (ResponseWithId)wrappedResponse;
                            } else {
                                break;
                            }
                        }
                        if (responseWithRequestId != null) {
                            Response httpResponse = responseWithRequestId.getWrappedResponse();
                            if (httpResponse != null && httpResponse.getHeaders() != null) {
                                // Each map entry becomes exactly one header, so the array is
                                // filled completely, with no null slots.
                                headersArray = new Header[httpResponse.getHeaders().size()];
                                Iterator<Map.Entry<String,String>> it = httpResponse.getHeaders().entrySet().iterator();
                                int i = 0;
                                while (it.hasNext()) {
                                    Map.Entry<String,String> headerEntry = it.next();
                                    headersArray[i++] = new BasicHeader(headerEntry.getKey(), headerEntry.getValue());
                                }
                            }
                        }
                    }
                }

                if (status == HttpStatus.SC_OK || status == HttpStatus.SC_NOT_MODIFIED) {
                    Log.i(LOG_TAG, "Recived " + status + " status code for '" + url + "', called by request with id: " + requestId);
                } else {
                    Log.e(LOG_TAG, "Recived error " + status + " status code for '" + url + "', called by request with id: " + requestId);
                }

                // A 304 keeps the cached bytes but restamps them with the current time. Without
                // this, the expiry is measured from the old timestamp and the copy would be found
                // expired again on every request.
                if (status == HttpStatus.SC_NOT_MODIFIED) {
                    Log.i(LOG_TAG, "Server responded with 304, resource '" + url + "' is not modified on server sice we last checked, called by request with id: " + requestId);
                    // if data has not changed we store the cached value again together with the coresponding headers
                    // otherwise the expiration time of the data will not be reset which leads to a always expired cached version
                    this.storeNotModifiedResponse(offlineResource, cachedExpirableResource, headersArray);
                    this.broadcastResourceNotRefreshed(url, requestId);
                } else if (status == HttpStatus.SC_OK && data != null) {
                    this.storeModifiedResponse(offlineResource, data, headersArray);
                    this.broadcastResourceRefreshed(url, requestId);
                } else {
                    Log.w(LOG_TAG, "Error while trying to download offline resource '" + url + "', status code " + status + " recived, called by request with id: " + requestId);
                    this.broadcastResourceFailure(url, requestId);
                }
            }
        } catch (Exception e) {
            this.broadcastResourceFailure(url, requestId);
            Log.w(LOG_TAG, "Error while trying to download offline resource '" + url + "', called by request with id: " + requestId, e);
        }
    }

    /**
     * Update the cache entry for with the downloaded <code>data</code>.
     */
    public void storeModifiedResponse(OfflineResource offlineResource, byte[] data, Header[] headersArray) {
        String url = offlineResource.getUrl();
        // modified response, so the cache entry is simply recreated
        ExpirableResource<byte[]> res = new ExpirableResource<byte[]>(
                data,
                System.currentTimeMillis(),
                ExpirableResource.parseHeaders(headersArray));
        // A modified response replaces the entry, with its timestamp set to now and headers parsed
        // from this server response, so expiry restarts.
        this.cache.put(url, res);
        Log.d(LOG_TAG, "Stored in cache '" + url + "', Last modified: " + res.getServerLastModified() +
                ", Etag: " + res.getServerEtag() + ", ContentType: " + res.getContentType());
    }

    /**
     * Update the cache entry for with the given about-to-be expired cacheExpirableResource to give it new lease of life.
     */
    public void storeNotModifiedResponse(OfflineResource offlineResource, ExpirableResource<byte[]> cachedExpirableResource, Header[] headersArray) {
        String url = offlineResource.getUrl();
        // The old bytes and old headers are kept, and only the timestamp is set to now. The
        // headersArray argument is not used.
        ExpirableResource<byte[]> res = new ExpirableResource<byte[]>(
                cachedExpirableResource.getValue(),
                System.currentTimeMillis(),
                cachedExpirableResource.getHeaders());
        this.cache.put(url, res);
        Log.d(LOG_TAG, "Stored NOT modified in cache '" + url + "', Last modified: " + res.getServerLastModified() +
                ", Etag: " + res.getServerEtag() + ", ContentType: " + res.getContentType());
    }

    /**
     * Add optimization headers for <code>request</code>.
     * <p/>
     * The headers are added using:
     * {@code If-Modified-Since} header and value of {@code Last-Modified} header from last server response
     * {@code If-None-Match} header and value of {@code ETag} header from last server response
     */
    private Map<String, String> addOptimizationHeaders(ExpirableResource<byte[]> cached, Map<String, String> headers) {
        // The conditional headers go into a copy of headers, never into the caller's own map. A
        // new map is created when headers is null and at least one value is non-empty, so null is
        // returned if there is neither.
        Map<String, String> allHeaders = headers == null ? null : new HashMap<String, String>(headers);
        if (cached != null) {
            String lastModified = cached.getServerLastModified();
            String etag = cached.getServerEtag();
            if (!TextUtils.isEmpty(lastModified)) {
                if (allHeaders == null) {
                    allHeaders = new HashMap<String, String>();
                }

                allHeaders.put("If-Modified-Since", lastModified);
            }
            if (!TextUtils.isEmpty(etag)) {
                if (allHeaders == null) {
                    allHeaders = new HashMap<String, String>();
                }

                allHeaders.put("If-None-Match", etag);
            }
        }
        return allHeaders;
    }

    /**
     * Broadcast using {@code LocalBroadcastManager} that resource at <code>url</code> was not refreshed
     * with the intent identified by {@link #BROADCAST_RESOURCE_NOT_REFRESHED}
     * and using the {@code bundle} with the key {@link #BROADCAST_RESOURCE_NAME}.
     */
    private void broadcastResourceNotRefreshed(String url, String requestId) {
        Intent intent = new Intent(BROADCAST_RESOURCE_NOT_REFRESHED);
        intent.putExtra(BROADCAST_RESOURCE_NAME, url);
        intent.putExtra(BROADCAST_RESOURCE_REQUEST_ID, requestId);
        LocalBroadcastManager.getInstance(GirdersApp.getInstance()).sendBroadcast(intent);
        Log.d(LOG_TAG, "Broadcasted BROADCAST_RESOURCE_NOT_REFRESHED for '" + url + "', called by request with id: " + requestId);
    }

    /**
     * Broadcast using {@code LocalBroadcastManager} that updating resource at <code>url</code> has failed
     * with the intent identified by {@link #BROADCAST_RESOURCE_FAILURE} and using the {@code bundle}
     * with the key {@link #BROADCAST_RESOURCE_NAME}.
     */
    private void broadcastResourceFailure(String url, String requestId) {
        Intent intent = new Intent(BROADCAST_RESOURCE_FAILURE);
        intent.putExtra(BROADCAST_RESOURCE_NAME, url);
        intent.putExtra(BROADCAST_RESOURCE_REQUEST_ID, requestId);
        LocalBroadcastManager.getInstance(GirdersApp.getInstance()).sendBroadcast(intent);
        Log.d(LOG_TAG, "Broadcasted BROADCAST_RESOURCE_FAILURE for '" + url + "', called by request with id: " + requestId);
    }

    /**
     * Broadcast using {@code LocalBroadcastManager} that resource at <code>url</code> was refreshed
     * (i.e. it returned new content from server) with the intent identified by {@link #BROADCAST_RESOURCE_REFRESHED}
     * and using the {@code bundle} with the key {@link #BROADCAST_RESOURCE_NAME}.
     */
    private void broadcastResourceRefreshed(String url, String requestId) {
        Intent intent = new Intent(BROADCAST_RESOURCE_REFRESHED);
        intent.putExtra(BROADCAST_RESOURCE_NAME, url);
        intent.putExtra(BROADCAST_RESOURCE_REQUEST_ID, requestId);
        LocalBroadcastManager.getInstance(GirdersApp.getInstance()).sendBroadcast(intent);
        Log.d(LOG_TAG, "Broadcasted BROADCAST_RESOURCE_REFRESHED for '" + url + "', called by request with id: " + requestId);
    }

    /**
     * @return current cache
     */
    public Cache<String, ExpirableResource<byte[]>> getCache() {
        return this.cache;
    }

    /**
     * Try to close cache if it is closable
     */
    private void tryCloseCache() {
        // Only DiskCache and TwoLevelCache are closed. Other cache types are left as they are.
        if (cache instanceof DiskCache) {
            ((DiskCache) cache).close();
        } else if (cache instanceof TwoLevelCache) {
            ((TwoLevelCache) cache).tryClose();
        }
    }

    @Override
    public void cleanUp() {
        // The decorated Http is cleaned up before the cache is closed.
        super.cleanUp();
        this.tryCloseCache();
    }

    @Override
    public boolean isDecoratorDisabledInRequest(Request request) {
        RequestConfiguration requestConfiguration = request.getRequestConfiguration();
        // A request without a configuration keeps offline support on. Only an explicit false
        // switches it off.
        return requestConfiguration != null && requestConfiguration.getEnableOfflineResourcesSupport() == false;
    }


    /**
     * Determines the mime type for the extension of <code>fileUrl</code>.
     *
     * @param fileUrl for which to create mime type
     * @return <code>fileUrl</code> extension mapped to mime type, if the mime type can't be determined this method
     * returns the extension itself.
     */
    private static String getMimeType(String fileUrl) {
        String contentType;
        String ext = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        // if no extension is found by MimeTypeMap, take the part after the last dot
        // in the <code>fileUrl</code> if it is at most 3 chars long
        if ("".equals(ext) && fileUrl != null) {
            int lastDotIdx = fileUrl.lastIndexOf('.');
            int length = fileUrl.length();
            if (lastDotIdx > 0 && lastDotIdx < length && length - lastDotIdx <= 4) {
                ext = fileUrl.substring(lastDotIdx + 1);
            }
        }

        if (ext != null) {
            ext = ext.toLowerCase();
        }

        // if mime type can be determined from extension set it, otherwise set the
        // extension itself
        contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // When MimeTypeMap knows no type, the extension itself is returned as the content type.
        if (contentType == null) {
            contentType = ext;
        }
        return contentType;
    }

    /**
     * Add additional offline resource which is not predefined in offline manifest.
     * It is added to every manifest loaded afterwards.
     */
    public void addAdditionalOfflineResource(OfflineResource additionalOfflineResource) {
        this.additionalOfflineResources.add(additionalOfflineResource);
    }

    private void addAdditionalOffineResourcesIntoManifest(OfflineResourcesManifest manifest) {
        // Only manifests loaded after a resource was added contain it. Manifests already returned
        // are not changed.
        for(OfflineResource res : additionalOfflineResources) {
            manifest.addOfflineResource(res);
        }
    }

    /**
     * Add pre-bundled mapping between urlPart and localPath.
     * This method is used in order to add more urlPart -> localPath mappings after configuration is done.
     */
    public void addPreBundledMapping(String urlPart, String localPath) {

        // This works only when the bundle cache exists, which is the default cache or one set
        // through setExpirableLocalBundleCache.
        if(this.expirableLocalBundleCache == null) {
            throw new RuntimeException("expirableLocalBundleCache must not be null to use addPreBundledMapping()");
        }

        this.expirableLocalBundleCache.addLocalMapping(urlPart, localPath);
    }

    protected void setExpirableLocalBundleCache(ExpirableLocalBundleCache<String> expirableLocalBundleCache) {
        this.expirableLocalBundleCache = expirableLocalBundleCache;
    }
}
