package com.albedor.android.girders.plus.mbridge.navigation.handlers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.mbridge.navigation.IUriHandler;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationItem;
import com.albedor.android.girders.plus.mbridge.navigation.model.NavigationManifest;

import java.util.Iterator;
import java.util.List;

/**
 * The URN handler.
 * 
 */
public class UrnUriHandler implements IUriHandler {

  /** The Constant LOG_TAG. */
  private static final String LOG_TAG = "UrnUriHandler";

  /** The urn and application namespace. */
  private String urnAndAppNamespace;

  /**
   * Public constructor.
   * 
   * @param applicationNamespace
   *          the application namespace
   */
  public UrnUriHandler(String applicationNamespace) {
    // With namespace "mbridge", the prefix is "urn:mbridge:".
    urnAndAppNamespace = "urn:" + applicationNamespace + ":";
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.albedor.android.girders.plus.mbridge.navigation.IUriHandler#openUri(android.content.Context,
   *      android.webkit.WebView, com.albedor.android.girders.core.network.http.Http, java.lang.String,
   *      android.os.Bundle)
   */
  @Override
  public boolean openUri(Context context, WebView webView, Http http, String uri, Bundle extra) {
    boolean result = false;

    // Unlike the other handlers, a null URI is tolerated here. The prefix match is case-sensitive.
    if ((uri != null) && uri.startsWith(urnAndAppNamespace)) {
      Log.i(LOG_TAG, "Handling urn request '" + uri + "'");

      String rightPart = null;
      try {
        // Gets the right part of the provided uri (i.e. avoid urn
        // namespaces, and application namespaces).

        rightPart = uri.substring(urnAndAppNamespace.length());

      } catch (IndexOutOfBoundsException ex) {
        Log.d(LOG_TAG, "Failed to create right part of uri.", ex);
      }

      // Case in which the URN string to handle is associated to a navigation item.
      if ((rightPart != null) && rightPart.startsWith("nav:")) {

        // 4 is the length of "nav:". For example, "urn:mbridge:nav:home" gives the id "home". An
        // empty id is not handled.
        String navigationId = rightPart.substring(4);
        if (navigationId.length() > 0) {

          GirdersPlusApp application = GirdersPlusApp.getInstance();
          final NavigationCenter navigationCenter = application.getNavigation();
          if (navigationCenter != null) {

            NavigationManifest manifest = navigationCenter.getNavigationManifest();
            // Before loading has finished, the manifest is null and the URN falls through to later
            // handlers.
            List<NavigationItem> items = manifest != null ? manifest.getItems() : null;

            // Find the navigation item with the provided identifier and
            // open its associated uri.
            if (items != null) {

              NavigationItem targetItem = null;
              Iterator<NavigationItem> iterator = items.iterator();
              // The search stops at the first match, so with duplicate ids the earliest item wins.
              while (iterator.hasNext() && targetItem == null) {
                NavigationItem item = iterator.next();
                String itemId = item.getId();

                if (navigationId.equals(itemId)) {
                  targetItem = item;
                }
              }

              // If no item matches, false is returned and HttpUriHandler, which is next in the
              // chain, receives the URN.
              if (targetItem != null) {
                result = true;
                Bundle extraData = new Bundle();
                extraData.putBoolean("mb.webview.showHeader", targetItem.isHeaderVisible());
                extraData.putBoolean("mb.webview.showProgress", targetItem.isProgressViewVisible());
                // The item content goes through the whole handler chain again, so it may itself be
                // another URN. The null WebView forces a new activity for http content. The
                // caller's extras are replaced by the two flags.
                navigationCenter.handleUri(context, null, targetItem.getContent(), extraData);
              }
            }
          }
        }
      }
    }

    return result;
  }
}
