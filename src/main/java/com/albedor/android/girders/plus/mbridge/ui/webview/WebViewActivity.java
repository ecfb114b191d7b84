package com.albedor.android.girders.plus.mbridge.ui.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.android.girders.core.io.IOUtils;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.offline.OfflineResourcesManifest;
import com.albedor.android.girders.plus.GirdersPlusApp;
import com.albedor.android.girders.plus.R;
import com.albedor.android.girders.plus.mbridge.ui.AbstractStandardActivity;
import com.albedor.android.girders.plus.mbridge.util.PlusUtil;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Calendar;
import java.util.Map;

public class WebViewActivity extends AbstractStandardActivity {
	//activity
	public static final String INTENT_EXTRAS_KEY_SHOW_HEADER = "mb.webview.showHeader";
	public static final String INTENT_EXTRAS_KEY_HEADER_TITLE = "mb.webview.headerTitle";
	public static final String INTENT_EXTRAS_KEY_SHOW_SUBHEADER = "mb.webview.showSubheader";
	public static final String INTENT_EXTRAS_KEY_SUBHEADER_TITLE = "mb.webview.subheaderTitle";
	public static final String INTENT_EXTRAS_KEY_SHOW_PROGRESS = "mb.webview.showProgress";
	public static final String INTENT_EXTRAS_KEY_URL = "mb.webview.url";
	public static final String INTENT_EXTRAS_KEY_HTML = "mb.webview.html";
	public static final String INTENT_EXTRAS_KEY_HTML_MIME_TYPE = "mb.webview.htmlMime";
	public static final String INTENT_EXTRAS_KEY_HTML_CHARSET = "mb.webview.htmlCharset";
	public static final String INTENT_EXTRAS_KEY_OVERRIDE_BACK_KEY = "mb.webview.overrideBackKey";
	public static final String INTENT_EXTRAS_KEY_ADDITIONAL_DATA = "mb.webview.additionalData";
	public static final String INTENT_EXTRAS_KEY_CLASS_NAME = "mb.webview.className";

	public static final String OPEN_URL_IN_SAME_WEBVIEW = "stayInSameView";

	/** android specific tag for logging */
	private static final String LOG_TAG = "WebViewActivity";

	/** the web view, shown in this activity */
	private WebView webView;

	/** the web url to show */
	private String uri;

	/** mime type of HTML */
	private String htmlMimeType;

	/**
	 * character set of HTML
	 */
	private String htmlCharset;

	/** should we override back key behavior, and push the web view back to navigate in history? */
	private boolean overrideBackKey = false;

	/**
	 * flag to indicate that the refresh button was clicked
	 */
	private boolean refreshClicked = false;

	/**
	 * Broadcast receiver for web view refresh listener
	 */
	private BroadcastReceiver pageBroadcastReceiver;

	/**
	 * Http functionality
	 */
	private Http http;

	/** {@inheritDoc} */
	@Override
	public int getLayoutId() {
		return R.layout.webview_activity;
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		http = GirdersPlusApp.getInstance().getHttpStack();

		Log.i(LOG_TAG, "Activity created");
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras == null) {
			finish();
		} else {
			uri = extras.getString(INTENT_EXTRAS_KEY_URL);
			String html = extras.getString(INTENT_EXTRAS_KEY_HTML);

			htmlMimeType = null; // HTML mime type
			htmlCharset = null; // HTML character set

			if (html != null) {
				htmlMimeType = extras.getString(INTENT_EXTRAS_KEY_HTML_MIME_TYPE);
				htmlCharset = extras.getString(INTENT_EXTRAS_KEY_HTML_CHARSET);
			}

			// get the title bar controlling Booleans
			boolean showHeader = extras.getBoolean(INTENT_EXTRAS_KEY_SHOW_HEADER, true);
			String headerTitle = extras.getString(INTENT_EXTRAS_KEY_HEADER_TITLE);

			boolean showSubheader = extras.getBoolean(INTENT_EXTRAS_KEY_SHOW_SUBHEADER, false);
			String subheaderTitle = extras.getString(INTENT_EXTRAS_KEY_SUBHEADER_TITLE);

			// should we override back key behavior and push the web view back to
			// navigate in history.
			overrideBackKey = extras.getBoolean(INTENT_EXTRAS_KEY_OVERRIDE_BACK_KEY, true);

			// create the webview - recycle a previous web view for the same uri
			// if it has not expired
			boolean newWebviewCreated = prepareWebView(uri);

			// overriding the default action bar with header_layout
			if (!showHeader) {
				View headerLayout = findViewById(R.id.header_layout);
				if (headerLayout != null) {
					headerLayout.setVisibility(View.GONE);
				}
			} else {
				// update the header text if available
				if (headerTitle != null) {
					TextView headerTitleView = (TextView) findViewById(R.id.header_title);
					if (headerTitleView != null) {
						headerTitleView.setText(headerTitle);
					}
				}
			}
			// overriding the default action bar with subheader
			if (!showSubheader) {
				View subheaderLayout = findViewById(R.id.subheader_layout);
				if (subheaderLayout != null) {
					subheaderLayout.setVisibility(View.GONE);
				}
			} else {
				// update the sub header text if available
				if (subheaderTitle != null) {
					TextView subheaderTitleView = (TextView) findViewById(R.id.subheader_title);
					if (subheaderTitleView != null) {
						subheaderTitleView.setText(subheaderTitle);
					}
				}
			}

			// should we show the progress bar:
			View progressBar = findViewById(R.id.subheader_progress_bar);
			if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
				// subheader percent bar should be shown - ignore the
				// showProgress extras
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar = findViewById(R.id.progress_bar);
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			View refreshButton = findViewById(R.id.header_refresh_button_layout);

			if (refreshButton != null) {
				if (html != null || GirdersPlusApp.getInstance().getOfflineResourcesManifest().isOfflineResource(uri)) {
					refreshButton.setVisibility(View.GONE);
				} else {
					refreshButton.setVisibility(View.VISIBLE);
				}
			}

			Log.i(LOG_TAG, "New web view created " + newWebviewCreated);

			if (newWebviewCreated) {
				if (html != null) {
					// offline/cached url - load by HTML string
					Log.i(LOG_TAG, "Loading CACHED html url='" + uri + "'");
					if (htmlCharset == null) {
						htmlCharset = ConfigurationFactory.load().getString("plus.htmlCharset");
					}

					webView.loadDataWithBaseURL(uri, html, htmlMimeType, htmlCharset, null);
				} else {
					// real online web site
					Log.i(LOG_TAG, "Loading WEB page '" + uri + "'");

					if (GirdersPlusApp.getInstance().getOfflineResourcesManifest().isOfflineResource(uri)) {
						try {
							registerBroadcastReceiver();

							Request request = new Request(URI.create(uri));
							HttpResponse response = (HttpResponse) http.get(request);

							htmlCharset = EntityUtils.getContentCharSet(response.getEntity());
							if (htmlCharset == null) {
								htmlCharset = ConfigurationFactory.load().getString("plus.htmlCharset");
							}
							htmlMimeType = response.getEntity().getContentType() == null ? null : response.getEntity().getContentType().getValue();
							String offlineHtml = IOUtils.readString(PlusUtil.getInputStreamFromResource(response), htmlCharset);
							webView.loadDataWithBaseURL(uri, offlineHtml, htmlMimeType, htmlCharset, null);
						} catch (Exception e) {
							Log.e(LOG_TAG, "Problem with loading " + uri, e);
						}
					} else {
						webView.loadUrl(uri);
					}
				}
			} else {
				// hide the progress bar when using an existing webview
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}
	}

	private void registerBroadcastReceiver() {
		if (pageBroadcastReceiver == null) {
			Log.i(LOG_TAG, "Registering broadcast listener for webview with address: " + uri);
			pageBroadcastReceiver = new PageUpdateReceiver();
			LocalBroadcastManager.getInstance(GirdersPlusApp.getInstance()).registerReceiver(pageBroadcastReceiver, new IntentFilter("broadcast.resource.refreshed"));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(GirdersPlusApp.getInstance()).unregisterReceiver(pageBroadcastReceiver);
		pageBroadcastReceiver = null;
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		registerBroadcastReceiver();
		GirdersPlusApp.getInstance().getShareComponent().checkUrl(webView.getUrl());
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the web view stays in the application's web view map: release this activity from it,
		// unless another activity has taken the web view over already
		if (webView != null && ((MutableContextWrapper) webView.getContext()).getBaseContext() == this) {
			((ViewGroup) webView.getParent()).removeView(webView);
			unregisterForContextMenu(webView);
			((MutableContextWrapper) webView.getContext()).setBaseContext(getApplicationContext());
		}
	}

	@Override
	public int getMenuId() {
		return R.menu.menu_webview;
	}

	/** {@inheritDoc} */
	@Override
	public void finish() {
		super.finish();
		// stop loading the webview when the activity is closed
		if (webView != null) {
			webView.stopLoading();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
		// process the back key with special care.
		if (overrideBackKey && (keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() && !webView.getUrl().contains(OPEN_URL_IN_SAME_WEBVIEW + "=true")) {
			webView.goBack();
			if (refreshClicked) {
				webView.reload();
				refreshClicked = false;
			}
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean retValue = true;
		if (menuItem.getItemId() == R.id.menu_webview_opt_refresh) {
			onRefreshClick(null);
		} else {
			refreshClicked = false;
			retValue = super.onOptionsItemSelected(menuItem);
		}
		return retValue;
	}

	/**
	 * refresh the webview on top left button click.
	 *
	 * @param v
	 *         clicked view
	 */
	public void onRefreshClick(View v) {
		Log.d(LOG_TAG, "Refreshing the WebView");
		refreshClicked = true;
		webView.reload();
	}




	/**
	 * Enables reusing WebView for the same uris. We keep the objects in the
	 * application's web view map.
	 *
	 * @param uri
	 *         the uri
	 * @return true, if we had to create a new web view.
	 */
	protected boolean prepareWebView(final String uri) {


		boolean newWebView = true;

		// before reuse, we check if the uri is whether offline resource to set
		// cache frequency or it is online resource with default cache frequency
		// from config
		long timeoutInMilliseconds = ConfigurationFactory.load().getLong("plus.mbridge.defaultPageTimeoutInMinutes") * 60L * 1000L;
		OfflineResourcesManifest offlineResourcesManifest = GirdersPlusApp.getInstance().getOfflineResourcesManifest();
		if (offlineResourcesManifest.isOfflineResource(uri)) {
			timeoutInMilliseconds = offlineResourcesManifest.findOfflineResouce(uri).getCheckFrequency() * 60L * 1000L;
		}

		Map<String, Object[]> webViewMap = GirdersPlusApp.getInstance().getWebViewMap();
		if (webViewMap.containsKey(uri)) {
			Object[] tmpObj = webViewMap.get(uri);

			long lastOnline = (Long) tmpObj[1];
			// check if the time expired.
			if (getNow() - lastOnline > timeoutInMilliseconds) {
				webViewMap.remove(uri);
			} else {
				webView = (WebView) tmpObj[0];
				((MutableContextWrapper) webView.getContext()).setBaseContext(this);
				ViewGroup vg = (ViewGroup) webView.getParent();
				if (vg != null) {
					vg.removeView(webView);
				}
				newWebView = false;

			}
		}
		if (newWebView) {
			webView = new WebView(new MutableContextWrapper(this));
			webView.setWebViewClient(new com.albedor.android.girders.plus.mbridge.ui.webview.WebViewClient());
			Object[] args = {webView, getNow()};
			webViewMap.put(uri, args);
			prepareWebView();
		}

		registerForContextMenu(webView);
		// add the web view to the container
		ViewGroup wc = (ViewGroup) findViewById(R.id.web_container);
		wc.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return newWebView;
	}

	/**
	 * Get the current time in milliseconds.
	 *
	 * @return the now
	 */
	private long getNow() {
		return Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Prepare the already created webview.
	 * <ul>
	 * <li>supply scroll bar</li>
	 * <li>set zoom features</li>
	 * <li>js, save form data (not passwords)</li>
	 * </ul>
	 */
	private void prepareWebView() {
		webView.setHorizontalScrollBarEnabled(false);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings wSettings = webView.getSettings();
		wSettings.setJavaScriptEnabled(true);
		wSettings.setUserAgentString("mBridgeAndroid/" + ConfigurationFactory.load().getString("plus.mbridge.buildVersion"));
		wSettings.setSupportZoom(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wSettings.setBuiltInZoomControls(true);

			enableZoomControls(webView, false);
		}

		wSettings.setSavePassword(false);
		wSettings.setSaveFormData(true);
		wSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	}

	/**
	 * Gets the web view.
	 *
	 * @return the web view
	 */
	public WebView getWebView() {
		return webView;
	}

	/**
	 * Enable zoom controls for the current web view
	 *
	 * @param webView
	 *            web view
	 * @param show
	 *            visibility state
	 */
	private void enableZoomControls(WebView webView, boolean show) {

		try {
			Class<?> webviewClass = Class.forName("android.webkit.WebSettings");
			Method m = webviewClass.getMethod("setDisplayZoomControls", boolean.class);
			m.invoke(webView.getSettings(), show);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Error while enabling zoom controls: ", e);
		}
	}

	public class PageUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("broadcast.resource.refreshed")) {
				String updatedOfflineResource = intent.getStringExtra("broadcast.refreshed.name");
				Log.i(LOG_TAG, "Received updated offline resource " + updatedOfflineResource);

				if(updatedOfflineResource.equals(uri)) {
					Log.i(LOG_TAG, "Refreshing " + uri);
					try {
						Request request = new Request(URI.create(uri));
						String offlineHtml = IOUtils.readString(PlusUtil.getInputStreamFromResource(http
								.get(request)),
								"UTF-8");
						webView.loadDataWithBaseURL(uri, offlineHtml, htmlMimeType, htmlCharset, null);
					} catch (Exception e) {
						Log.w(LOG_TAG, "Unable to read the uri " + uri);
					}
				}
			}
		}
	}
}
