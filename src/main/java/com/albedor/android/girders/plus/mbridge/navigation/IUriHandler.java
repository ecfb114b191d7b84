package com.albedor.android.girders.plus.mbridge.navigation;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.albedor.android.girders.core.network.http.Http;

/**
 * Interface for URI handlers.
 * 
 * Each URI handler must open URIs in a certain app defined way and generally deal with URIs.
 * 
 */
public interface IUriHandler {

  /**
   * Opens a URI in a certain way.
   * 
   * @param webView
   *          the instance of webView where the action come from
   * @param uri
   *          the URI to open
   * @return true if the URI was handled, false otherwise
   */
  boolean openUri(Context context, WebView webView, Http http, String uri, Bundle extra);

}
