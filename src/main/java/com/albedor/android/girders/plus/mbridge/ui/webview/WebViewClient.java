package com.albedor.android.girders.plus.mbridge.ui.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.navigation.NavigationCenter;
import com.typesafe.config.Config;

import java.util.List;
import java.util.Map;

public class WebViewClient extends android.webkit.WebViewClient {

	/**
	 * Constant to identify this component's log entries.
	 */
	private static final String LOG_TAG = "WebViewClient";
	
	/**
	 * Indicates if a page is loading 
	 * - this is used to prevent double processing of clicked links
	 */
	private boolean pageLoading = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.i(LOG_TAG, "onPageStarted: " + url);

		View root = view.getRootView();
		// should we show the progress bar
		View progressBar = root.findViewById(R.id.progress_bar);
		if (progressBar != null) {
			// progress bar should be shown in the header instead od the subheader
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar = root.findViewById(R.id.subheader_progress_bar);
			
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		
		pageLoading = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		Log.i(LOG_TAG, "onPageFinished: " + url);

		View root = view.getRootView();
		// hide the subheader percent bar if visible
		View progressBar = root.findViewById(R.id.subheader_progress_bar);
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar = root.findViewById(R.id.progress_bar);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
		view.invalidate();
		// show share component if page is shareable
		GirdersPlusApp.getInstance().getShareComponent().checkUrl(url);

		pageLoading = false;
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
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {

		Log.i(LOG_TAG, "shouldOverrideUrlLoading: " + url + ", pageLoading=" + pageLoading);


		// check if we are in the overriding loading state,
		// to prevent creation of duplicate activities.
		if (pageLoading) {
			return false;
		}
		// handle the URI
		NavigationCenter navigationCenter = GirdersPlusApp.getInstance().getNavigation();
		Context context = webView.getContext();
		return navigationCenter.handleUri(context, webView, url, null);

	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		Log.i(LOG_TAG, "onReceivedHttpAuthRequest: host=" + host + ", realm=" + realm);
		try {
			// load the config
			Config config = ConfigurationFactory.load();
			// should we apply the credentials otherwise do not set the
			// authentication.
			if (config.getBoolean("core.http.offline.http.enableHttpAuthentication")) {
				// go through the authentications, and set up the credentials
				List<Map<String, String>> authentications = (List<Map<String, String>>) (List) config.getAnyRefList("core.http.offline.http.authentications");
				String username = null;
				String password = null;
				// take the first authorization for this host, and for this realm if it names one
				for (Map<String, String> authenticationConfig : authentications) {
					String configuredRealm = authenticationConfig.get("realm");
					if (username == null && host.equals(authenticationConfig.get("host")) && (configuredRealm == null || configuredRealm.equals(realm))) {
						username = authenticationConfig.get("username");
						password = authenticationConfig.get("password");
					}
				}
				if (username != null) {
					handler.proceed(username, password);
				} else {
					handler.cancel();
				}
			} else {
				handler.cancel();
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Error setting HTTP authentication for the WebView", e);
			handler.cancel();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.i(LOG_TAG, "onReceivedError: " + failingUrl + ", got " + errorCode + " " + description);
	}

}
