/*
 * Drives the promotion banner web view. It logs load events, and once a page finishes it resizes
 * the banner web view and its holder in the parent activity to the height given at construction.
 * Link taps never load inside the banner: a URL the navigation manifest claims opens in the in-app
 * web view activity and switches the promotion banner off, and any other URL opens in an external
 * browser. HTTP authentication requests are always cancelled.
 */
package com.albedor.android.girders.plus.mbridge.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;

/**
 * {@link android.webkit.WebViewClient} for the promotion banner web view
 */
public class BannerWebViewClient extends android.webkit.WebViewClient {
	private static final String LOG_TAG = "BannerWebViewClient";

	/**
	 * Parent activity
	 */
	private Activity parentActivity;
	/**
	 * Height in pixels, the unit layout params use, given to both the web view and its holder only
	 * once a page has finished loading.
	 */
	private int height;

	/**
	 * Constructor
	 * @param parentActivity parent activity
	 * @param height height applied to the banner once the page is loaded
	 */
	public BannerWebViewClient(Activity parentActivity, int height) {
		this.parentActivity = parentActivity;
		this.height = height;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.i(LOG_TAG, "Banner onPageStarted: " + url);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		Log.i(LOG_TAG, "Banner onPageFinished: " + url);
		// Both views are looked up in the parent activity by id, not taken from the callback
		// argument, and both get the same height.
		ViewGroup holder = (ViewGroup) parentActivity.findViewById(R.id.banner_holder);
		WebView webview = (WebView)parentActivity.findViewById(R.id.banner_webview);
		webview.getLayoutParams().height = height;
		holder.getLayoutParams().height = height;
		webview.invalidate();
		holder.invalidate();
		// Changing layout params alone does not re-measure the views, so layout is requested on
		// the holder's parent to apply the new height.
		holder.getParent().requestLayout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoadResource(WebView view, String url) {
		Log.i(LOG_TAG, "Banner onLoadResource: " + url);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.i(LOG_TAG, "Banner shouldOverrideUrlLoading: " + url);
		Context context = view.getContext();
		if (GirdersPlusApp.getInstance().getNavigation().getNavigationManifest().urlBelongsToNavigation(url)) {
			Log.i(LOG_TAG, "Banner openning in app: " + url);
			NavigationCenter.startWebViewActivity(context, url, new Bundle());
			// Hides the banner once its link has been taken into the app.
			GirdersPlusApp.getInstance().getNavigation().setDisplayPromotionBanner(false);
		} else {
			Log.i(LOG_TAG, "Banner openning in external browser: " + url);
			WebViewUtils.openBannerUrlInExternalBrowser(context, url);
		}
		// The result is true in both branches, so the banner web view itself never navigates away
		// from the banner page.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		Log.e(LOG_TAG, "Banner onReceivedHttpAuthRequest: host=" + host + ", realm=" + realm);
		// No credentials are ever supplied for the banner.
		handler.cancel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.e(LOG_TAG, "onReceivedError: " + failingUrl + ", got " + errorCode + " " + description);
	}

}
