/*
 * Hosts one WebView that shows bundled HTML content, sends each link either to the WebView or to
 * another app based on its scheme, and handles location prompts, load errors, refresh and back
 * navigation. onCreate configures the WebView and installs ChromeClient and NavigationClient
 * before the first load. ChromeClient answers geolocation prompts and storage quota requests.
 * NavigationClient tracks currentUrl and lastUrl, toggles pageLoading and the refresh item, and
 * shows a retry dialog when a load fails. A geolocation prompt that needs runtime permission parks
 * its callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers
 * it under request code 1.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html137535 extends AndromoActivity {

    /**
     * Both location permissions are requested together, and onRequestPermissionsResult counts the
     * request as granted only if every entry in its result array is granted.
     */
    static private String locationPermissions[] = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Shared by all instances and used only by isParentReachable to check whether the "material"
     * theme is enabled.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    WebView webView;
    /**
     * -1 means not fetched yet, so onCreate asks AdSlotProvider for the value only once per
     * instance.
     */
    int defaultTitleId = -1;

    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so every use checks it for
     * null first.
     */
    MenuItem refreshItem;
    /**
     * Holds the last non-blank URL a page load started for. Refresh and the retry dialog reload
     * it, and showOfflineDialog compares against it to decide which errors to react to.
     */
    private String currentUrl;
    private int requestCode = -1;
    /**
     * When true, sms and smsto links skip the messaging branch, and any scheme not matched earlier
     * goes to maybeLaunchIntent; the asset and about:blank branches then become unreachable.
     */
    private boolean customSchemeHandling = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
     * still show the busy refresh state.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the permission flow in
     * ChromeClient; while false, every page prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four of the zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback while a permission request or rationale dialog is
     * outstanding; a second prompt that arrives before the first is answered overwrites it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a no-argument WebView method by reflection, ignoring any failure.
     */
    private void invokeWebViewMethod(String methodName){
        if (webView != null) {
            try {
                // The method is looked up by name at run time, so a name the WebView class lacks
                // ends in a caught NoSuchMethodException instead of a crash.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Answers location prompts from pages and grows web database quotas on demand.
     */
    private final class ChromeClient extends WebChromeClient {
        /**
         * There are three outcomes: with the feature off, the prompt is denied at once; with both
         * permissions held, it is granted at once; otherwise the callback is stored and answered
         * later. The final false argument tells the WebView not to remember the decision.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html137535.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html137535.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }  else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // The rationale dialog appears only when Android reports a prior denial of
                    // either permission. Request code 1 is the one onRequestPermissionsResult
                    // matches.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html137535.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html137535.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No user education needed, just request permissions
                        ActivityCompat.requestPermissions(Html137535.this, locationPermissions, 1);
                    } else {
                        // User education is helpful, bring up a dialog with condiational request
                        // when choice made.
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive only asks the system, and the answer arrives in
                                // onRequestPermissionsResult. Negative denies the page directly.
                                // Any other button value does nothing.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html137535.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new AlertDialog.Builder(Html137535.this).
                                setMessage(msg).
                                setPositiveButton(android.R.string.ok, listener).
                                setNegativeButton(android.R.string.cancel, listener).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Dismissing the dialog with back or an outside touch
                                        // denies the prompt just as Cancel does, so the page still
                                        // gets an answer.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                }).create().show();
                    }
                }
            } else {
                // Denied without asking the system, because geolocation is turned off for this
                // screen.
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize,
                                            final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size whatever the current quota is; for example, an
            // estimated 5 MB database is allowed 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Records navigation state and decides, URL by URL, whether the WebView loads a link or
     * another app handles it.
     */
    private final class NavigationClient extends WebViewClient {
        /**
         * Holds the most recent URL that was loaded or dispatched, starting empty; the about:blank
         * branch uses it to reload or re-dispatch.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Update state
            pageLoading = false;
            // Collapsing the action view ends the busy state that updateRefreshItem started.
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to storage after every finished page, not only when the periodic
            // sync runs.
            CookieSyncManager.getInstance().sync();

            // Clear history for blank pages
            if (url.equals("about:blank")) {

                // Clearing history here makes canGoBack false, so after an error blanks the page
                // the back key leaves the activity instead of stepping through old pages.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Remember the url for refresh and retry
            if (!url.equals("about:blank")) {

                // showOfflineDialog loads about:blank, so skipping it keeps currentUrl on the
                // failed page that Retry and refresh need.
                currentUrl = url;
            }

            // Update state
            pageLoading = true;
            updateRefreshItem();
        }

        /**
         * Both error callbacks, the legacy one and the request-based one, pass the failing URL to
         * showOfflineDialog, which ignores any URL other than currentUrl.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // An empty or null URL is swallowed: returning true stops the WebView from loading it,
            // and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUriLoading(view, uri);
        }

        /**
         * Sends the request URI to the same routing as the string overload, but without that
         * overload's null and empty check.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUriLoading(view, uri);
        }

        /**
         * Returns true when the app has taken the URI and the WebView must not load it, and false
         * to let the WebView load it. The first matching check wins, in this order: special app
         * URIs, tel, sms/smsto (only when custom handling is off), mailto, geo, market,
         * vnd.youtube, custom handling, the webkit asset URL, then about:blank. For example, a
         * mailto link starts an ACTION_VIEW intent and returns true.
         */
        private boolean handleUriLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UrlHelper.isSpecialUri(uri)) {
                // Links handled by the app itself

                if (!DeviceCapabilities.handleSpecialUri(Html137535.this, uri)) {
                    // A failure only shows a toast; the URI is still recorded and reported as
                    // handled, so the WebView never tries to load it.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Telephone number
                Uri telUri = IntentBuilder.rewriteUri(UrlHelper.getPhoneUri(uri), 5432);
                // The launch result is ignored, so true is returned even when no dialer exists and
                // only the toast is shown.
                launchActivityForAction(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Messaging by SMS
                Uri smsUri = IntentBuilder.rewriteUri(uri, 5432);
                launchMessagingIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Email
                Uri mailUri = IntentBuilder.rewriteUri(uri, 5418);
                launchActivityForAction(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Map location
                Uri geoUri = IntentBuilder.rewriteUri(uri, 5418);
                launchActivityForAction(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Play store link
                Uri marketUri = IntentBuilder.rewriteUri(uri, 5432);
                launchActivityForAction(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Youtube player
                Uri videoUri = IntentBuilder.rewriteUri(uri, 5383);
                launchActivityForAction(Intent.ACTION_VIEW, videoUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (customSchemeHandling) {
                // Use an external app for any scheme the webview does not load itself
                if (maybeLaunchIntent(view, uri, url)) {
                    // A false result, which maybeLaunchIntent gives for web URIs, drops through to
                    // the final lines so that the WebView loads the link.
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Leave this url to the webview
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Handle about:blank by going back to the last url

                // Check if lastUrl is of recognized scheme other than web+http
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null){
                    String lastScheme = lastUri.getScheme();
                    boolean lastSchemeRecognized =
                            "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);

                    // For example, a lastUrl holding a tel URI goes back through the tel branch
                    // and reopens the dialer instead of being loaded as a page.
                    if (lastSchemeRecognized) {
                        handleUriLoading(view, lastUri);
                        return true;
                    }
                }

                // Any other lastUrl, a web URL or the empty starting value, is loaded in place of
                // about:blank.
                view.loadUrl(lastUrl);
                return true;
            }


            // Reached only by URIs the WebView will load, including web URIs that
            // maybeLaunchIntent declined.
            lastUrl = url;
            return false;
        }

        /**
         * Web URIs return false and stay in the WebView. Any other URI is swapped for the fallback
         * from IntentBuilder and opened through DeviceCapabilities; a missing app gives a toast
         * but still counts as handled. Every path through the catch block returns true.
         */
        private boolean maybeLaunchIntent(WebView view, Uri uri, String url) {
            Uri fallback = null;
            String fallbackUrl = null;

            try {
                if (UrlHelper.isWebUri(uri)) {
                    lastUrl = url;
                    return false;
                }

                fallback = IntentBuilder.getFallbackUri(uri);
                fallbackUrl = fallback.toString();

                try {
                    // Only ActivityNotFoundException is caught here. Any other exception reaches
                    // the outer catch with fallback already set, so that toast names the fallback
                    // URL.
                    DeviceCapabilities.openUrl(view.getContext(), fallbackUrl);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }

                lastUrl = fallbackUrl;
                return true;
            } catch (Exception ex) {
                if (UrlHelper.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.shortenUrl(UrlHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (fallback != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(fallback)), Toast.LENGTH_SHORT).show();
                    lastUrl = fallbackUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            }
        }

        /**
         * Records the URI as lastUrl before trying, so a later about:blank can re-dispatch it. Any
         * exception from startActivity shows the given message unless its id is 0, and then
         * returns false.
         */
        private boolean launchActivityForAction(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like launchActivityForAction, but DeviceCapabilities builds the intent for the
         * given scheme, and every failure shows the generic no-app toast.
         */
        private boolean launchMessagingIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = DeviceCapabilities.createMessagingIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Matching against currentUrl filters out failures of subresources such as images or
         * scripts, whose URLs differ. Loading about:blank leaves currentUrl unchanged, and
         * onPageFinished clears history. Retry reloads currentUrl, while Cancel leaves the blank
         * page showing.
         */
        private void showOfflineDialog(final WebView view, String failingUrl){
            // Only react to errors of the page currently being loaded
            if(currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replace the webview with a blank page until user requests to retry
                view.loadUrl("about:blank");

                // Ask the user to retry
                AlertDialog.Builder builder = new AlertDialog.Builder(Html137535.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (currentUrl != null) {

                            // Reload the current page
                            view.loadUrl(currentUrl);
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        }
    }

    /**
     * Expanding the action view shows the busy state. onPageStarted calls this, and so does
     * onCreateOptionsMenu when a load is already running; onPageFinished collapses it again.
     */
    protected final void updateRefreshItem() {
        // Show refresh item in loading state
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Html137535_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Parent navigation is offered only while the "material" theme is enabled.
        return themeHelper.isThemeEnabled(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetch the default title id
        if (defaultTitleId == -1) {
            // -1 marks a title id that has not been fetched yet.
            defaultTitleId = AdSlotProvider.getDefaultTitleId(this);
        }

        // Set the toolbar title
        setToolbarTitle(R.string.Html137535_activity_title);

        // The sync manager must exist before getInstance is called in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl below, so events from the first page reach
        // them.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new NavigationClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from its package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixed content and third party cookies on Lollipop and later
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7){
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives four of the five zoom and viewport settings together. On-screen zoom buttons
        // stay hidden, so only pinch zoom is available.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // With on-screen zoom buttons hidden, pinch zoom is the only way to zoom, and then only
        // while zoomEnabled is true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // First tries any app that can view the URL with the reported MIME type. Only when none
        // exists is the URL handed to DeviceCapabilities.openUrl; the return inside the try skips
        // that fallback after a successful launch.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(downloadIntent);
                    return;
                } catch (ActivityNotFoundException ex) { }

                // No app found to view the download, open the url instead
                DeviceCapabilities.openUrl(webView.getContext(), url);
            }
        });

        String navUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            navUrl = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.NAVIGATION_PAGE");
        }

        if (navUrl != null && !navUrl.equals("")) {
        	navUrl = "file:///android_asset/Html137535" + navUrl;
        	webView.loadUrl(navUrl);
        } else if (savedInstanceState != null) {
            // Restore WebView state
            webView.restoreState(savedInstanceState);
        } else {
        	// Used when there is neither an extra nor saved state; when an extra is present, saved
        	// state is ignored.
        	webView.loadUrl(getString(R.string.Html137535_webview_content));
        }

        // Create ads
        AdLoader.loadAds(this,
                ((LinearLayout)findViewById(R.id.contentAdLayout)), AdConfig.AdSize.BANNER);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that page start and finish can switch the refresh item's busy state.
        refreshItem = menu.findItem(R.id.refresh);

        // If a page is loading, adjust the refresh item state so it shows
        // busy icon
        if (pageLoading){
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad(){
        // Loads banner ads into the same layout that onCreate uses.
        super.onDelayedAdLoad();

        // Create ads
        AdLoader.loadAds(this,
                ((LinearLayout)findViewById(R.id.contentAdLayout)), AdConfig.AdSize.BANNER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button to navigate back in web pages if there is any history rather than
        // navigating back to parent activity
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back steps through WebView history first, and only with no history left does the key
            // reach the base class.
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar items based on which item was selected
        switch (item.getItemId()) {
            case R.id.refresh:
            	// Reload the current page
                if (webView != null) {
                    if (currentUrl != null) {
                        // Loading currentUrl, rather than calling reload, retries a failed page
                        // even after the error replaced it with about:blank; reload is used only
                        // before any non-blank page has started.
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }

                return true;
        }

        // Pass along to superclass if there are unhandled commands
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops periodic cookie syncing; onResume undoes
        // both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 with a pending prompt; other results go to the base class.
        if (requestCode == 1 &&
                pendingGeoCallback != null &&
                pendingGeoOrigin != null) {
            // If request is cancelled, the result arrays are empty.
            boolean granted = grantResults.length > 0;
            // Granted only if the array is non-empty and every entry is granted. For example,
            // [GRANTED, DENIED] gives false, and an empty array from a cancelled request also
            // gives false.
            if (grantResults.length > 0) {
                for (int result : grantResults){
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        // All permissions must be granted
                        granted = false;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing the pending fields sends any later stray result to the base class.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            // Invoke the base class implementavtion
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView through reflection, reversing what onPause did.
        invokeWebViewMethod("onResume");

        // Resume syncing cookies
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // The saved state is restored by onCreate only when no navigation extra is supplied.
        super.onSaveInstanceState(outState);
        // Save the webview state so it can be restored later
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() { super.onStop(); }

    @Override
    protected void setContentView() {
        // Supplies the layout holding the R.id.webView1 and R.id.contentAdLayout views that
        // onCreate looks up.
        this.setContentView(R.layout.webview_main);
    }
}
