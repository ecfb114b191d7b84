package com.albedor.android.girders.plus.mbridge.ui.webview;

import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

/**
 * Default web chrome client
 *
 */
public class DefaultWebChromeClient extends WebChromeClient {

	/**
	 * Constant to identify this component's log entries.
	 */
	private static final String LOG_TAG = "MbWebChromeClient";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

		// the new quota is set to 1 mb.
		quotaUpdater.updateQuota(1048576L);
		Log.w(LOG_TAG, "ExceededDatabaseQuota on '" + databaseIdentifier + "': curent max allowed:" + totalUsedQuota + ", required:" + estimatedSize + ", total size used: " + totalUsedQuota);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

		// the new quota is set to 1 mb.
		quotaUpdater.updateQuota(1048576L);
		Log.w(LOG_TAG, "ReachedMaxAppCacheSize: used:" + totalUsedQuota + ", required:" + spaceNeeded);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		super.onConsoleMessage(message, lineNumber, sourceID);
		Log.i(LOG_TAG, "JS Console: " + message);
	}

}
