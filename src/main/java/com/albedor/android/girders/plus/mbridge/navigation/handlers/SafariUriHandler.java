package com.albedor.android.girders.plus.mbridge.navigation.handlers;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.plus.mbridge.navigation.IUriHandler;
import com.albedor.android.girders.plus.mbridge.ui.webview.WebViewUtils;

/**
 * Handler for safari: and safaris: URIs, which will be replaced by http:// and https:// and then dispatched to the
 * system's browser application.
 * 
 * 
 */
public class SafariUriHandler implements IUriHandler {

  /**
   * @see com.albedor.android.girders.plus.mbridge.navigation.IUriHandler#openUri(android.content.Context,
   *      android.webkit.WebView, com.albedor.android.girders.core.network.http.Http, java.lang.String,
   *      android.os.Bundle)
   */
  @Override
  public boolean openUri(Context context, WebView webView, Http http, String uri, Bundle extra) {
    boolean handled = false;
    if (uri.startsWith("safari:")) {
      WebViewUtils.openUrlInExternalBrowser(context, uri.replaceFirst("safari", "http"));
      handled = true;
    } else if (uri.startsWith("safaris:")) {
      WebViewUtils.openUrlInExternalBrowser(context, uri.replaceFirst("safaris", "https"));
      handled = true;
    }
    return handled;
  }

}
