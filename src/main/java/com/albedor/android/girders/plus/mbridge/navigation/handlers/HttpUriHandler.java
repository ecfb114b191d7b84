/*
 * Claims every URI it is given: it loads the URI into the calling WebView when asked to stay in
 * the same view, and otherwise starts a new web view activity through NavigationCenter.
 * NavigationCenter adds it last, so it only sees URIs the other handlers declined.
 */
package com.albedor.android.girders.plus.mbridge.navigation.handlers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.plus.mbridge.navigation.IUriHandler;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;

/**
 * URI handler for http.
 * 
 * 
 */
public class HttpUriHandler implements IUriHandler {

  private static final String LOG_TAG = "HttpUriHandler";

  /**
   * @see com.albedor.android.girders.plus.mbridge.navigation.IUriHandler#openUri(android.content.Context,
   *      android.webkit.WebView, com.albedor.android.girders.core.network.http.Http, java.lang.String,
   *      android.os.Bundle)
   */
  @Override
  public boolean openUri(Context context, WebView webView, Http http, String uri, Bundle extra) {
    // The flag is matched anywhere in the string. A null webView, as passed by UrnUriHandler,
    // always opens a new activity.
    if (webView != null && uri.contains("stayInSameView=true")) {
      webView.loadUrl(uri);
    } else {
      Log.i(LOG_TAG, "Starting new webview activity with url '" + uri + "'");
      NavigationCenter.startWebViewActivity(context, uri, extra);
    }
    // Always true, which ends NavigationCenter's handler loop here.
    return true;
  }

}
