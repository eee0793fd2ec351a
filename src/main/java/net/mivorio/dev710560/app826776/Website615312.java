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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website615312 extends MivorioActivity {

    private final class AppWebChromeClient extends WebChromeClient {
        /**
         * Grants twice the estimated database size whenever the quota is exceeded.
         */
        @Override
        public final void onExceededDatabaseQuota(final String url,
                                                  final String databaseIdentifier,
                                                  final long currentQuota,
                                                  final long estimatedQuota,
                                                  final long totalUsedQuota,
                                                  final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate and ignores currentQuota and totalUsedQuota, so an
            // estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedQuota * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Geolocation disabled?
            if (!geolocationEnabled) {
                // The third argument is false, so the WebView keeps no decision and will prompt
                // again on the next request.
                callback.invoke(origin, false, false);
                return;
            }

            // Geolocation enabled.
            if ((ContextCompat.checkSelfPermission(Website615312.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Website615312.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED)) {
                // We already have permissions to use the location APIs so just return true.
                callback.invoke(origin, true, false);
                return;
            }

            // Save request info for when results from the permission request dialog are available.
            geoCallback = callback;
            geoOrigin = origin;

            // Request location permissions (request code 1).
            if (!(ActivityCompat.shouldShowRequestPermissionRationale(Website615312.this, locationPermissions[0])) &&
                    !(ActivityCompat.shouldShowRequestPermissionRationale(Website615312.this, locationPermissions[1]))) {
                // onRequestPermissionsResult() will be called with the result.
                ActivityCompat.requestPermissions(Website615312.this, locationPermissions, 1);
                return;
            }

            // Provide an additional rationale to the user before asking again.

            // Listener for location permission dialog buttons.
            final DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // On the positive button, request access to the location APIs.
                            ActivityCompat.requestPermissions(Website615312.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // On the negative button, signal that permission was not granted to use location APIs.
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                    }
                }
            };

            // Cancelling the dialog is equivalent to denying the request.
            final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };

            String dialogMessage = getString(R.string.location_permission_request);

            // Show the dialog.
            new android.support.v7.app.AlertDialog.Builder(Website615312.this)
                    .setMessage(dialogMessage)
                    .setPositiveButton(android.R.string.ok, dialogButtonListener)
                    .setNegativeButton(android.R.string.cancel, dialogButtonListener)
                    .setOnCancelListener(dialogCancelListener)
                    .create()
                    .show();
        }
    }

    private final class AppWebViewClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Launches an external activity for a link that we handle based on its URL scheme.
         * @param intentAction The intent action to launch.
         * @param uri The URI to open in an external activity.
         * @param errorResId The resource id for a string to display in a toast message
         *                   if the activity could not be launched. If errorResId is 0,
         *                   no toast will be displayed.
         * @return True if the activity was launched, false otherwise.
         */
        private boolean launchActivity(final String intentAction, final Uri uri, final int errorResId) {
            // lastUrl is recorded before launching, so it changes even if the launch fails.
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
            } catch (final Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Launches an external activity with an intent built for the given URI and scheme.
         * @param uri The URI to open in an external activity.
         * @param scheme The scheme of the URI.
         * @return True if the activity was launched, false otherwise.
         */
        private boolean launchIntent(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Handle a url.
         * @param uri The uri generated from the url that we want to navigate to.
         * @return True to consume the event and not follow the link; false to follow the link.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            // The scheme is null for a URI without one. The constant-first equals calls below then
            // simply fail to match.
            final String scheme = uri.getScheme();
            final String uriString = uri.toString();

            // Custom URI scheme.
            if (UriChecker.isCustomScheme(uri)) {
                if (!IntentHelper.openCustomUri(Website615312.this, uri)) {
                    final String msg = getString(R.string.failed_to_open_url, UriChecker.getDisplayString(uri));
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Phone.
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchActivity(Intent.ACTION_DIAL, IntentFactory.withFlags(UriChecker.sanitizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // SMS, unless unhandled schemes are opened externally anyway.
            if (!externalSchemeHandling) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchIntent(IntentFactory.withFlags(uri, 5432), scheme);
                    return true;
                }
            }

            // Email.
            if ("mailto".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Maps.
            if ("geo".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Market.
            if ("market".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            // YouTube.
            if ("vnd.youtube".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Unhandled scheme.

            if (externalSchemeHandling) {

                // If the url cannot be opened we don't want to crash the app, so show a message instead.

                Uri externalUri = null;
                String uriToOpen = null;
                // These are declared outside the try so that the catch can tell whether encoding
                // succeeded before the failure.
                try {
                    // Let the WebView load this link itself.
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    uriToOpen = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), uriToOpen);
                    } catch (final ActivityNotFoundException ae) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriToOpen;
                    return true;
                } catch (final Exception ignored) {
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        final String msg = getString(R.string.failed_to_open_url,
                                UriChecker.formatForDisplay(UriChecker.getDisplayString(uri)));
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    }
                    // A non-null externalUri means encoding succeeded and opening failed with
                    // something other than ActivityNotFoundException, so the message shows the
                    // encoded form.
                    if (externalUri != null) {
                        final String msg = getString(R.string.failed_to_open_url, UriChecker.getDisplayString(externalUri));
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        lastUrl = uriToOpen;
                        return true;
                    } else {
                        final String msg = getString(R.string.failed_to_open_url, UriChecker.getDisplayString(uri));
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                }

            } else {

                // Only this exact directory URL is allowed through, not files beneath it.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    // Allow assets/webkit to load.
                    return false;
                }

                // An about:blank navigation after an app scheme link re-runs the handling of the last url;
                // otherwise the last url is loaded again.
                if ("about:blank".equalsIgnoreCase(uriString)) {
                    final Uri lastUri = Uri.parse(lastUrl);
                    boolean isAppScheme = false;
                    if (lastUri != null) {
                        final String lastScheme = lastUri.getScheme();
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            isAppScheme = true;
                        }
                    }
                    if (isAppScheme) {
                        handleUrl(view, lastUri);
                        return true;
                    }
                    view.loadUrl(lastUrl);
                    return true;
                }

            }

            // Anything not matched above, such as http, loads in the WebView.
            lastUrl = uriString;
            return false;
        }

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // pageLoading lets onCreateOptionsMenu restart the indicator when the menu is built
            // during a load.
            pageLoading = false;
            // Stop the refresh indicator after page load.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favIcon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Android 7.0 and later
            return handleUrl(view, request.getUrl());
        }

        /**
         * A null or empty URL is consumed without loading, and lastUrl takes that value.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Android 6.0 and earlier
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            final Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }

    // Show progress indicator while page is loading.
    private boolean pageLoading = false;
    MenuItem refreshItem;

    WebView webView = null;

    // Open links with unhandled schemes outside the WebView.
    private boolean externalSchemeHandling = false;

    /**
     * -1 marks an id not yet looked up, so onCreate fetches it only once per instance.
     */
    int appId = -1;
    private boolean geolocationEnabled = false;
    private int lastRequestCode = -1;

    // Enables or disables zoom.
    private boolean zoomEnabled = true;

    private static MivorioActivity.FeatureChecker compatHelper = new MivorioActivity.FeatureChecker();

    // Geolocation.
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Order matters: index 0 is the fine permission and index 1 the coarse one. Both must be
     * granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Uses reflection to invoke onPause(), onResume(), etc. on the WebView
     * used by this activity.
     * @param methodName The name of the method to call on the WebView.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                final Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (final NoSuchMethodException ignored) {
            } catch (final IllegalAccessException ignored) {
            } catch (final InvocationTargetException ignored) {
                // Do nothing.
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * @return The title sent to analytics for this page.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website615312_activity_title);
    }

    /**
     * @return The type of page this is.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return The parent class name array, stored in the global resources as a string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the "material" feature is supported.
        return compatHelper.isFeatureEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (appId == -1) {
            appId = AppConfig.getAppId(this);
        }

        // Set activity title.
        setToolbarTitle(R.string.Website615312_activity_title);

        // Synchronize WebView cookies.
        CookieSyncManager.createInstance(this);

        // Set up the WebView.
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());
        // The WebView setting and the chrome client check both read geolocationEnabled, which is
        // fixed before onCreate.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // HTML5 Web Storage
        webView.getSettings().setDatabaseEnabled(true);
        // Web database files go under this app's private data directory, for example
        // /data/data/<package>/databases/.
        final String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode and third-party cookies are only available from API 21.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Set zoom preference.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays active for pinch gestures while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // The overview and wide viewport settings follow the same zoom preference.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads the WebView can't display to another app.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent,
                                              final String contentDisposition, final String mimeType,
                                              final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The MIME type reported by the server picks the target app. Without a match, the
                // raw URL is opened instead.
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    // No app for this mime type; open the url instead.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, hence the null check below.
        String navigationPage = "";
        final Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("net.mivorio.dev710560.app826776.NAVIGATION_PAGE");
        }

        // Load the requested page, the saved state, or the default content.
        if ((navigationPage != null) && (!navigationPage.equals(""))) {
            final String url = "file:///android_asset/Website615312" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website615312_webview_content));
        }

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu from XML.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Save reference to refresh item.
        refreshItem = menu.findItem(R.id.refresh);
        // The menu may be created after onPageStarted has already run, so the indicator is started
        // here too.
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Go back through the page history with the back button.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection.
        final int id = item.getItemId();

        if (id == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        // Try to invoke the geolocation callback if we have one.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Results from permission dialog.
        boolean granted = false;
        // An empty result array counts as denied. Otherwise every permission must be granted.
        if (grantResults.length > 0) {
            // Check to see if all of the permissions were granted.
            granted = true;
            for (final int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        // Invoke the callback with the user's choice.
        geoCallback.invoke(geoOrigin, granted, false);
        // The fields are cleared so that a later result with code 1 cannot invoke the same
        // callback twice.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * The WebView history saved here is restored in onCreate only when no navigation page is
     * requested.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
