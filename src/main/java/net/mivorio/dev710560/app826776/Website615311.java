/*
 * Shows one web page inside a WebView. onCreate sets up storage, zoom, cookies and downloads, then
 * loads a bundled asset page named by an intent extra, the saved history, or a default URL from
 * resources. A WebViewClient subclass decides each navigation: custom schemes and tel, sms,
 * mailto, geo, market and vnd.youtube links are sent to other apps through intents, and when
 * external handling is on, most other links leave the WebView as well. A WebChromeClient subclass
 * answers geolocation prompts from pages and keeps the WebView's callback in two fields until the
 * runtime permission result arrives. The loading flag and the refresh item are shared by the page
 * callbacks and menu creation, so the refresh action view matches whichever of the two happens
 * first.
 */
package net.mivorio.dev710560.app826776;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website615311
		extends MivorioActivity
{
	/**
	 * Request code for the location permission request; onRequestPermissionsResult only resumes a
	 * pending geolocation callback for this code.
	 */
	private static final int REQ_CODE_LOCATION = 1;
	/**
	 * Fine and coarse location are requested together, and the prompt handler grants access only
	 * when both are held.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static MivorioActivity.FeatureChecker navHelper = new MivorioActivity.FeatureChecker();
	WebView webView;
	/**
	 * -1 means no theme has been read yet; onCreate fills it from AppConfig only in that case.
	 */
	int colorTheme = -1;
	MenuItem refreshItem;
	private int lastRequestCode = -1;
	/**
	 * When true, sms links skip their own branch, and ordinary links are opened outside the
	 * WebView unless UriChecker says they belong in it.
	 */
	private boolean externalUrlHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built after a load has started
	 * can still expand the refresh item.
	 */
	private boolean loading = false;
	/**
	 * While false, each page geolocation prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation callback and its origin between the permission request and
	 * its result; both must be non-null for the result to reach the page, and both are cleared
	 * after use.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static boolean isWithinAssetFolder(String url)
	{
		String path = Uri.parse(url).getPath();
		if (path == null)
			return false;
		for (String segment : path.split("[/\\\\]"))
		{
			if ("..".equals(segment))
				return false;
		}
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on
	 * webView. If the method is missing or the call fails, the error is caught and nothing
	 * happens. Before webView is assigned, the method does nothing.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView == null)
			return;
		try
		{
			Method m = WebView.class.getMethod(methodName);
			m.invoke(webView);
		}
		catch (NoSuchMethodException e) { }
		catch (IllegalAccessException iae) { }
		catch (InvocationTargetException ite) { }
	}

	/**
	 * refreshItem is null until the options menu exists, which is why onCreateOptionsMenu calls
	 * this again when a load is already under way.
	 */
	protected final void startRefreshing()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website615311_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{

		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen can be reached only when navHelper reports the "material" feature as
		// enabled.
		return navHelper.isFeatureEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (this.colorTheme == -1)
			this.colorTheme = AppConfig.getColorTheme(this);
		setToolbarTitle(R.string.Website615311_activity_title);
		// Must run before onPause, onResume and onPageFinished call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		this.webView = findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new WebChromeHandler());
		if (this.geolocationEnabled)
			this.webView.getSettings().setGeolocationEnabled(true);
		this.webView.setWebViewClient(new WebPageClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own databases directory.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// From Lollipop on, HTTP content on HTTPS pages is blocked and third-party cookies are
			// accepted for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// The single zoomEnabled flag drives pinch zoom, overview mode and wide viewport together;
		// the on-screen zoom buttons stay hidden either way.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// A download is handed to an app that can view the URL with its MIME type; if none exists,
		// the plain URL goes to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.setDataAndType(Uri.parse(url), mimetype);
                  try {
                      startActivity(intent);
                  } catch (ActivityNotFoundException e) {
                      IntentHelper.openUrl(webView.getContext(), url);
                  }
			}
		});
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
			navigationPage = intent.getStringExtra("net.mivorio.dev710560.app826776.NAVIGATION_PAGE");
		if ((navigationPage == null) || (navigationPage.equals("")))
		{
			if (savedInstanceState != null)
			{
				this.webView.restoreState(savedInstanceState);
			}
			else
			{
				this.webView.loadUrl(getString(R.string.Website615311_webview_content));
			}
		}
		else
		{
			String url = "file:///android_asset/Website615311" + navigationPage;
			// A path with a ".." segment falls back to the default page instead.
			if (isWithinAssetFolder(url))
				this.webView.loadUrl(url);
			else
				this.webView.loadUrl(getString(R.string.Website615311_webview_content));
		}
		// onDelayedAdLoad repeats this call into the same layout.
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// Keeps the item for the page callbacks, and expands it at once if a page began loading
		// before the menu was built.
		this.refreshItem = menu.findItem(R.id.refresh);

		if (this.loading)
		{
			startRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key first steps back through WebView history; the activity handles it only when
		// there is no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (this.webView != null) {
				this.webView.reload();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume undoes both in the reverse order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Stays false when grantResults is empty, as with an interrupted request, so the page is
		// told access was denied.
		boolean allGranted = false;
		// Results for other request codes, or with no pending callback, go to the superclass
		// unchanged.
		if ((requestCode != REQ_CODE_LOCATION) || (pendingGeoCallback == null) || (pendingGeoOrigin == null))
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		if (grantResults.length > 0)
		{
			allGranted = true;
			for (int grantResult : grantResults)
			{
				if (grantResult == PackageManager.PERMISSION_GRANTED)
					continue;
				allGranted = false;
				break;
			}
		}
		// The third argument (retain) is false, so the WebView asks again on the next request; the
		// fields are then cleared so a later result cannot reuse this callback.
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the WebView history in the same bundle that onCreate later passes to
		// restoreState.
		this.webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	private final class WebChromeHandler
			extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedQuota, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each time the quota is exceeded, it grants twice the estimate; for example, an
			// estimate of 5 MB becomes 10 MB.
			quotaUpdater.updateQuota(estimatedQuota * 2L);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// If both permissions are already held, access is granted at once without asking.
			if ((ContextCompat.checkSelfPermission(Website615311.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(Website615311.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
			{
				callback.invoke(origin, true, false);
				return;
			}
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			// If no rationale is needed, permission is requested directly. Otherwise a dialog
			// explains first: OK requests permission, while Cancel or backing out denies. Either
			// way the callback stays pending until the outcome is known.
			if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website615311.this, Manifest.permission.ACCESS_FINE_LOCATION))
					&& (!ActivityCompat.shouldShowRequestPermissionRationale(Website615311.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
			{
				ActivityCompat.requestPermissions(Website615311.this, locationPermissions, REQ_CODE_LOCATION);
				return;
			}
			String message = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener onAlertDialogClick = new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Website615311.this, locationPermissions, REQ_CODE_LOCATION);
							break;
					}
				}
			};
			DialogInterface.OnCancelListener onAlertDialogCancel = new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};
			new android.support.v7.app.AlertDialog.Builder(Website615311.this).setMessage(message).setPositiveButton(android.R.string.ok, onAlertDialogClick).setNegativeButton(android.R.string.cancel, onAlertDialogClick).setOnCancelListener(onAlertDialogCancel).create().show();
		}
	}

	private final class WebPageClient
			extends WebViewClient
	{
		/**
		 * The last URL that was handled or handed off; the about:blank branch uses it to replay or
		 * reload that navigation.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// When a page finishes, loading is cleared, the refresh item collapses and cookies are
			// flushed to storage.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loading = true;
			startRefreshing();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * API 24+ overload; the String overload below also covers older platforms and treats a
		 * null or empty URL as consumed.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
		{

			return handleUrl(webView, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView webView, String url)
		{
			if ((url == null) || (url.equals("")))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(webView, Uri.parse(url));
		}

		/**
		 * Records the URI, builds the intent through IntentHelper and starts it; any failure shows
		 * a toast and returns false.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast
						.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		}

		/**
		 * Returns true when the navigation is consumed and false to let the WebView load it.
		 * Checks run in order: custom schemes, tel, sms, mailto, geo, market, vnd.youtube, the
		 * external-handling branch, the webkit asset URL, about:blank, and finally loading in
		 * place.
		 */
		private boolean handleUrl(WebView webView, Uri uri) {
			String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UriChecker.isCustomScheme(uri)) {
				if (!IntentHelper.openCustomUri(Website615311.this, uri)) {
					Toast
							.makeText(
									getApplicationContext(),
									getString(R.string.failed_to_open_url, UriChecker.getDisplayString(uri)),
									Toast.LENGTH_SHORT
							)
							.show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// tel links are passed through sanitizePhoneUri and opened in the dialer, so no call
			// is placed directly.
			if ("tel".equals(scheme)) {
				launchAction(
						Intent.ACTION_DIAL,
						IntentFactory.withFlags(UriChecker.sanitizePhoneUri(uri), 5432),
						R.string.dialer_not_available
				);
				return true;
			}

			if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.withFlags(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchAction(
						Intent.ACTION_VIEW,
						IntentFactory.withFlags(uri, 5418),
						R.string.no_email_clients_configured
				);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchAction(
						Intent.ACTION_VIEW,
						IntentFactory.withFlags(uri, 5418),
						R.string.no_app_found_to_open_map_location
				);
				return true;
			}

			if ("market".equals(scheme)) {
				launchAction(
						Intent.ACTION_VIEW,
						IntentFactory.withFlags(uri, 5432),
						R.string.no_app_found_to_open_market_link
				);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchAction(
						Intent.ACTION_VIEW,
						IntentFactory.withFlags(uri, 5383),
						R.string.no_app_found_to_open_url
				);
				return true;
			}

			// If UriChecker says the link belongs in the WebView, it loads here. Otherwise the
			// link is converted to an external URI and opened; any exception during conversion or
			// opening falls through to the toasts below.
			if (externalUrlHandling) {
				Uri resultUri = null;
				String newUrl = null;
				try {
					if (UriChecker.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					resultUri = IntentFactory.toExternalUri(uri);
					newUrl = resultUri.toString();
					try {
						IntentHelper.openUrl(webView.getContext(), newUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}

					lastUrl = newUrl;
					return true;
				} catch (Exception ex) {
				}

				// Opening externally failed: report which URL could not be opened
				if (UriChecker.shouldLoadInWebView(uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayString(uri))),
							Toast.LENGTH_SHORT
					).show();
				} else {
					// A non-null resultUri means the conversion worked but a later step threw, so
					// the converted form is reported.
					if (resultUri != null) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecker.getDisplayString(resultUri)),
								Toast.LENGTH_SHORT
						).show();
						lastUrl = newUrl;
						return true;
					}
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecker.getDisplayString(uri)),
							Toast.LENGTH_SHORT
					).show();
				}
				lastUrl = url;
				return true;
			}

			// The WebView's internal webkit asset URL loads normally.
			if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			// Instead of showing a blank page, it re-dispatches the last URL through handleUrl
			// when that URL had an app-handled scheme, and reloads it in the WebView otherwise.
			if ("about:blank".equalsIgnoreCase(url))
			{
				Uri lastUri = Uri.parse(lastUrl);
				boolean launchedIntent = false;
				if (lastUri != null)
				{
				 String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme))
						launchedIntent = true;
				}
				if (launchedIntent)
				{
					handleUrl(webView, lastUri);
					return true;
				}
				webView.loadUrl(lastUrl);
				return true;
			}
			lastUrl = url;
			return false;
		}

		/**
		 * Records the URI, then starts the given action on it; if that fails, it shows
		 * errorMessage, unless it is 0, and returns false.
		 */
		private boolean launchAction(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast
							.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT)
							.show();
				}
				return false;
			}
		}
	}
}
