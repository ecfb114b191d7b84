package com.albedor.android.girders.plus.mbridge.navigation.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.plus.mbridge.navigation.IUriHandler;

/**
 * URI Handler for tel links: the number is handed to the phone app's dialer.
 * 
 */
public class TelUriHandler implements IUriHandler {

  /**
   * @see com.albedor.android.girders.plus.mbridge.navigation.IUriHandler#openUri(android.content.Context,
   *      android.webkit.WebView, com.albedor.android.girders.core.network.http.Http, java.lang.String,
   *      android.os.Bundle)
   */
  @Override
  public boolean openUri(Context context, WebView webView, Http http, String uri, Bundle extra) {
    boolean handled = false;
    // The prefix check is case-sensitive. ACTION_DIAL only fills in the number; the user starts
    // the call.
    if (uri.startsWith("tel:")) {
      Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
      context.startActivity(intent);
      handled = true;
    }
    return handled;
  }

}
