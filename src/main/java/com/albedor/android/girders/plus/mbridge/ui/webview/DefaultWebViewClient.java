/*
 * Logs page, resource, link, error and history events of a web view and otherwise keeps the stock
 * WebView behaviour.
 */
package com.albedor.android.girders.plus.mbridge.ui.webview;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;

/**
 * Default web page client
 */
public class DefaultWebViewClient extends android.webkit.WebViewClient {

	/**
	 * Constant to identify this component's log entries.
	 */
	private static final String LOG_TAG = "MbWebViewClient";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.i(LOG_TAG, "onPageStarted: " + url);


	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		Log.i(LOG_TAG, "onPageFinished: " + url);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoadResource(WebView view, String url) {
		Log.i(LOG_TAG, "onLoadResource: " + url);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.i(LOG_TAG, "shouldOverrideUrlLoading: " + url);
		// Returning false lets the web view load every link itself, so navigation stays in the
		// same view instead of going through app navigation.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Errors are only logged, at info level, with no retry or fallback page.
		Log.i(LOG_TAG, "onReceivedError: " + failingUrl + ", got " + errorCode + " " + description);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		// Reloads and new history entries are logged alike, because isReload is not used.
		Log.i(LOG_TAG, "doUpdateVisitedHistory: " + url);
	}

}
