package com.albedor.android.girders.plus.mbridge.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebView;

import com.albedor.android.girders.core.DeviceUtils;
import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.offline.OfflineResourcesUtils;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.navigation.handlers.HttpUriHandler;
import com.albedor.android.girders.plus.mbridge.navigation.handlers.MailtoUriHandler;
import com.albedor.android.girders.plus.mbridge.navigation.handlers.SafariUriHandler;
import com.albedor.android.girders.plus.mbridge.navigation.handlers.TelUriHandler;
import com.albedor.android.girders.plus.mbridge.navigation.handlers.UrnUriHandler;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationItemLoader;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationManifest;
import com.albedor.android.girders.plus.mbridge.ui.webview.WebViewActivity;
import com.typesafe.config.Config;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The NavigationCenter manages the application navigation scoped services and configuration for the plus
 * framework.
 * 
 */
public final class NavigationCenter {

  public static final String BROADCAST_UPDATE_NAVIGATION = "mb.nav.updateNavigation";

  public static final String BROADCAST_LOGIN_REDIRECT = "mb.nav.loginRedirect";

  private String lastOpenedUri;

  private Bundle lastOpenedExtras;

  private String lastOpenedTitle;

  /** The Constant LOG_TAG. */
  private static final String LOG_TAG = "NavigationCenter";

  private Http http;

  private List<IUriHandler> handlers;

  private NavigationManifest navigationManifest;

  private Map<String, NavigationItemLoader> navigationItemLoaders = new HashMap<String, NavigationItemLoader>();

  /**
   * The banner is shown until setDisplayPromotionBanner(false) is called.
   */
  private boolean displayPromotionBanner = true;

  /**
   * Public constructor.
   */
  public NavigationCenter() {
    // A failure here is only logged. http stays null, and a later download fails inside the caught
    // block of loadNavigationInBackground.
    try {
      http = GirdersPlusApp.getInstance().getHttpStack();
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error initializng http client", e);
    }
    Config configuration = ConfigurationFactory.load();
    // initialize list with handlers
    handlers = new ArrayList<IUriHandler>();
    // Order matters: the first handler that returns true wins. HttpUriHandler accepts every URI,
    // so it must stay last, and any handler appended after it would never be reached.
    handlers.add(new MailtoUriHandler());
    handlers.add(new TelUriHandler());
    handlers.add(new SafariUriHandler());
    String urnNamespace = configuration.getString("plus.mbridge.urnNamespace");
    // An empty namespace falls back to "mbridge", which gives the prefix "urn:mbridge:".
    if (urnNamespace == null || "".equals(urnNamespace)) {
      urnNamespace = "mbridge";
    }
    handlers.add(new UrnUriHandler(urnNamespace));
    handlers.add(new HttpUriHandler());
  }

  /**
   * Loads the navigation from the given activity. The navigation is loaded in a background thread, and when it has
   * finished, an Intent is broadcasted to notify listeners that the navigation may be available.
   * 
   * @param activity
   *          the activity from which to load the navigation
   */
  public void loadNavigation(final Activity activity) {
    // Returns at once. The download and parse run on the global dispatcher, not on the caller's
    // thread.
    Dispatch.getGlobalDispatcher().execute(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        loadNavigationInBackground(activity);
        return null;
      }
    });
  }

  private void loadNavigationInBackground(Activity activity) {
    Log.i(LOG_TAG, "Loading navigation");
    // load navigation file
    String navUrl = ConfigurationFactory.load().getString("plus.mbridge.navigationFile");
    // The base URL is passed to the parser together with the manifest text.
    String manifestBaseUrl = OfflineResourcesUtils.findBaseUrl(navUrl);
    String responseString = null;
    // the JSON manifest is decoded as UTF-8
    String jsonCharset = "UTF-8";
    try {
      Log.i(LOG_TAG, "Sending request for navigation manifest, '" + navUrl + "'");
      Request request = new Request(new URI(navUrl));
      Response response = this.http.get(request);
      if (response != null) {
        responseString = new String(response.getResponseData(), jsonCharset);
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error downloading navigation manifest", e);
    }
    // If the download or the parse fails, the previous manifest, possibly null, stays in place.
    if (responseString != null) {
      String language = activity.getString(R.string.locale);
      String density = DeviceUtils.getScreenDensity(activity);
      try {
        this.navigationManifest =
                NavigationManifest.parseFromJson(manifestBaseUrl, responseString, language, density,
                        navigationItemLoaders);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error parsing navigation manifest", e);
      }
    }

    // The broadcast is sent whether or not loading succeeded. Listeners must check
    // getNavigationManifest() themselves.
    Intent resultIntent = new Intent();
    resultIntent.setAction(BROADCAST_UPDATE_NAVIGATION);
    // LocalBroadcastManager delivers only to receivers registered in this process.
    LocalBroadcastManager.getInstance(GirdersPlusApp.getInstance()).sendBroadcast(resultIntent);
  }

  /**
   * Gets the {@link NavigationManifest} currently loaded.
   * 
   * @return navigation manifest
   */
  public NavigationManifest getNavigationManifest() {
    return navigationManifest;
  }

  /**
   * Navigates to a URI by the (first) URI handler which can handle it. The handlers are iterated in list order;
   * handlers added via {@link #registerHandler(IUriHandler)} come first. If the extras name an activity class, that
   * activity is started instead and false is returned.
   * 
   * @param webView
   *          the instance of webView where the action come from
   * @param uri
   *          the URI to open
   * @return true if the URI was handled, false otherwise
   */
  public boolean handleUri(Context context, WebView webView, String uri, Bundle extra) {
    Log.i(LOG_TAG, "Opening uri '" + uri + "'");
    // A class name in the extras bypasses every handler. lastOpened* is left unchanged, and false
    // is returned even when the activity starts. An unknown class opens nothing.
    if (extra != null && extra.containsKey("mb.webview.className")) {
      try {
        Intent intent = new Intent(context, Class.forName(extra.getString("mb.webview.className")));
        intent.putExtras(extra);
        context.startActivity(intent);
      } catch (ClassNotFoundException e) {
        Log.w(LOG_TAG, "Cannot find class", e);
      }
      return false;
    }
    for (IUriHandler handler : handlers) {
      if (handler.openUri(context, webView, http, uri, extra)) {
        Log.i(LOG_TAG, "Handler '" + handler.getClass().getSimpleName() + "' handled uri '" + uri + "'");
        // Only a URI that a handler accepted is recorded for refresh().
        lastOpenedUri = uri;
        if (extra != null) {
          // The copy keeps later changes to the caller's bundle out of the replay.
          lastOpenedExtras = new Bundle(extra);
        } else {
          lastOpenedExtras = new Bundle();
        }
        return true;
      }
    }
    Log.i(LOG_TAG, "No handler handled uri '" + uri + "', handling is left to the caller");
    return false;
  }

  public void refresh(Context context, WebView webView) {
    // Replays the last accepted URI. Until handleUri has returned true once, lastOpenedUri is
    // null, and the first handler's startsWith on it throws.
    handleUri(context, webView, lastOpenedUri, lastOpenedExtras);
  }

  /**
   * Intends to start the WebView activity associated to the application.
   * 
   * @param context
   *          The application or activity context.
   * @param url
   *          The url to load.
   * @param extra
   *          The set of parameters to be provided to the started activity.
   */
  public static void startWebViewActivity(Context context, String url, Bundle extra) {
    startWebViewActivity(context, url, null, null, null, extra);
  }

  /**
   * Starts the WebView activity with the given html text instead of a url.
   * 
   * @param context
   *          The application or activity context.
   * @param html
   *          The html to load.
   * @param htmlCharset
   *          The html charset.
   * @param htmlContentType
   *          The html contentType.
   * @param extra
   *          The set of parameters to be provided to the started activity.
   */
  public static void startWebViewActivty(Context context, String html, String htmlCharset, String htmlContentType,
          Bundle extra) {
    // The same as the url variant, with the url left null.
    startWebViewActivity(context, null, html, htmlCharset, htmlContentType, extra);
  }

  /**
   * Start a new DefaultWebView activity. All the properties except context are optional.
   * 
   * @param context
   *          The context used to start the DefaultWebView activity.
   * @param url
   *          The url to load.
   * @param html
   *          The html to load instead of a url.
   * @param htmlCharset
   *          The html charset (only needed if html is not null).
   * @param htmlContentType
   *          The html contentType (only needed if html is not null).
   * @param extra
   *          The set of parameters to be provided to the started DefaultWebView activity.
   */
  public static void startWebViewActivity(Context context, String url, String html, String htmlCharset,
          String htmlContentType, Bundle extra) {
    Log.i(LOG_TAG, "Starting new DefaultWebViewActivity");
    Intent intent = new Intent(context, WebViewActivity.class);
    if (extra != null) {
      // The extras go in first, so the four mb.webview keys below overwrite any same-named
      // entries, even with null values.
      intent.putExtras(extra);
    }
    intent.putExtra("mb.webview.url", url);
    intent.putExtra("mb.webview.html", html);
    intent.putExtra("mb.webview.htmlCharset", htmlCharset);
    intent.putExtra("mb.webview.htmlMime", htmlContentType);
    context.startActivity(intent);
  }

  /**
   * Registers a UriHandler at the first position in the list of handlers.
   * 
   * @param handler
   *          the IUriHandler to register
   */
  public void registerHandler(IUriHandler handler) {
    // Prepends the handler, so the most recently registered one is tried before all others,
    // including the built-ins.
    handlers.add(0, handler);
  }

  /**
   * Registers a {@link NavigationItemLoader}.
   * 
   * If a {@link NavigationItemLoader} for this type of navigation item has already been registered, the previous one
   * will be overwritten.
   * 
   * @param type
   *          the type of navigation items handled by this loader
   * @param loader
   *          the loader which will load navigation items of this type
   */
  public void registerNavigationItemLoader(String type, NavigationItemLoader loader) {
    // The map is handed to the manifest parser during loading. A loader registered after that
    // parse does not affect it.
    navigationItemLoaders.put(type, loader);
  }

  /**
   * Determines if the application promotion banner should be displayed in the webview fragment.
   * 
   * @return true if the banner is displayed or false otherwise.
   */
  public boolean getDisplayPromotionBanner() {
    return displayPromotionBanner;
  }

  /**
   * Allows to disable the display of the application promotion banner in the webview fragment.
   * 
   * @param displayPromotionBanner
   *          true to display the banner or false otherwise.
   */
  public void setDisplayPromotionBanner(boolean displayPromotionBanner) {
    this.displayPromotionBanner = displayPromotionBanner;
  }

  /**
   * Gets the title to use in the next activity opened.
   * 
   * @return the title
   */
  public String getLastOpenedTitle() {
    return lastOpenedTitle;
  }

  /**
   * Sets title to use in the next activity opened.
   * 
   * @param lastOpenedTitle
   *          the title
   */
  public void setLastOpenedTitle(String lastOpenedTitle) {
    this.lastOpenedTitle = lastOpenedTitle;
  }

}
