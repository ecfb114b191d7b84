package com.albedor.android.girders.plus.mbridge.ui.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Helpers for handing URLs over to the system's browser application.
 */
public final class WebViewUtils {

	private static final String LOG_TAG = "WebViewUtils";

	private WebViewUtils() {
		// just to prevent instantiation
	}

	/**
	 * Opens the URL in the external browser. The new task flag lets any context, not only an
	 * activity, start it.
	 *
	 * @param context
	 *            the context to start the browser from
	 * @param url
	 *            the URL to open
	 */
	public static void openUrlInExternalBrowser(Context context, String url) {
		Log.i(LOG_TAG, "Opening '" + url + "' in external browser");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens a link of the promotion banner in the external browser.
	 *
	 * @param context
	 *            the context to start the browser from
	 * @param url
	 *            the URL to open
	 */
	public static void openBannerUrlInExternalBrowser(Context context, String url) {
		openUrlInExternalBrowser(context, url);
	}
}
