/*
 * Shows bundled or configured HTML pages in a WebView inside a toolbar activity. A custom
 * WebViewClient decides which links the view loads itself and which it hands to other apps through
 * intents, such as dial, messaging, mail, map, market and video links. A WebChromeClient answers
 * page geolocation prompts; it parks the callback and origin in fields until
 * onRequestPermissionsResult delivers the user's answer. The view client and the activity share
 * currentUrl, loading and refreshItem: a page start records the URL and expands the refresh
 * action, a page finish collapses it, and both the refresh item and the retry button in the
 * connection dialog reload currentUrl. Lifecycle callbacks pause and resume the WebView and cookie
 * syncing, and save or restore its navigation state.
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

/**
 * Depends on the layout set in setContentView containing webView1 and contentAdLayout, because
 * onCreate looks both up by id.
 */
public class HtmlArchiveActivity extends AndromoActivity {
   private final class HtmlChromeClient extends WebChromeClient {
      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the size the page estimates it needs. For example, an estimate of 5 MB
         // gives a 10 MB quota, which leaves room for growth.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         // With geolocation turned off, the page is refused at once and no system permission is
         // ever requested.
         if (geolocationEnabled) {
            // Both fine and coarse location must already be held for an immediate grant. If either
            // one is missing, the user is asked.
            if (ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

               // These are kept so the dialog listeners and onRequestPermissionsResult can answer
               // the page later, after this method has returned.
               pendingGeoCallback = callback;
               pendingGeoOrigin = origin;

               // An explanation dialog appears only when Android reports that the user refused
               // before. Otherwise the system prompt is shown directly, in the else branch.
               if (ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                       || ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                  AlertDialog.Builder builder = new AlertDialog.Builder(HtmlArchiveActivity.this);

                  final String message = getString(R.string.location_permission_request);

                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              // Request code 1 must match the check in onRequestPermissionsResult,
                              // or the parked callback is never answered.
                              ActivityCompat.requestPermissions(HtmlArchiveActivity.this, locationPermissions, 1);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              // Denies access. The final false means WebView does not remember the
                              // decision, so the page can ask again.
                              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                              break;
                        }
                     }
                  };

                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside tap also denies access, so
                        // the page's request still gets an answer.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                     }
                  };

                  builder
                          .setMessage(message)
                          .setPositiveButton(android.R.string.ok, clickListener)
                          .setNegativeButton(android.R.string.cancel, clickListener)
                          .setOnCancelListener(cancelListener)
                          .create()
                          .show();

               } else {
                  ActivityCompat.requestPermissions(HtmlArchiveActivity.this, locationPermissions, 1);
               }
            } else {
               // Both permissions are already held, so access is granted for this request only and
               // is not retained.
               callback.invoke(origin, true, false);
            }
         } else {
            callback.invoke(origin, false, false);
         }
      }
   }

   private final class HtmlViewClient extends WebViewClient {
      /**
       * Holds the URL last loaded or handed to another app. It starts empty and is used to recover
       * when an about:blank navigation arrives.
       */
      String lastUrl = "";

      /**
       * Returns true only if an activity started. The callers in handleUrl ignore this result.
       */
      private boolean launchMessagingIntent(Uri uri, String protocol) {
         lastUrl = uri.toString();
         try {
            // Any exception thrown while building or starting the intent ends in a toast rather
            // than a crash.
            startActivity(DeviceCapabilities.createMessagingIntent(uri, protocol));
            return true;
         } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Passing 0 as errorToast suppresses the failure toast.
       */
      private boolean launchIntentAction(String action, Uri uri, int errorToast) {
         lastUrl = uri.toString();
         try {
            startActivity(new Intent(action, uri));
            return true;
         } catch (Exception e) {
            if (errorToast != 0) {
               Toast.makeText(getApplicationContext(), errorToast, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }

      /**
       * Returns true when the WebView must not load the URI itself, because it was handed off or
       * replaced, and false to let it load normally. The order of checks matters: special URIs
       * come first, then the fixed schemes, then externalHandling, then the in-view fallbacks.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String protocol = uri.getScheme();
         String urlStr = uri.toString();

         // Special URIs go to DeviceCapabilities whatever the other flags say. A toast reports
         // failure, but true is still returned.
         if (UrlHelper.isSpecialUri(uri)) {
            if (!DeviceCapabilities.handleSpecialUri(HtmlArchiveActivity.this, uri)) {
               Toast.makeText(
                       getApplicationContext(),
                       getString(
                               R.string.failed_to_open_url,
                               UrlHelper.getDisplayUrl(uri)),
                       Toast.LENGTH_SHORT
               ).show();
            }

            lastUrl = uri.toString();
            return true;

         } else if ("tel".equals(protocol)) {
            // Phone links always open the dialer and never load in the view, even when no dialer
            // exists.
            launchIntentAction(Intent.ACTION_DIAL, IntentBuilder.rewriteUri(UrlHelper.getPhoneUri(uri), 5432), R.string.dialer_not_available);
            return true;

         } else if (externalHandling == false && ("sms".equals(protocol) || "smsto".equals(protocol))) {
            // Messaging links are only handled here when externalHandling is off. When it is on,
            // they fall through to the external branch below.
            launchMessagingIntent(
                    IntentBuilder.rewriteUri(uri, 5432),
                    protocol
            );
            return true;

         } else if ("mailto".equals(protocol)) {
            // Mail links open in any app that views mailto. When none exists, a toast says no
            // email client is set up.
            launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.rewriteUri(uri, 5418), R.string.no_email_clients_configured);
            return true;

         } else if ("geo".equals(protocol)) {
            // Map locations are offered to any app that views geo URIs.
            launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.rewriteUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;

         } else if ("market".equals(protocol)) {
            // Store links go to whichever app handles market URIs.
            launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.rewriteUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;

         } else if ("vnd.youtube".equals(protocol)) {
            // Video links go to an app that views vnd.youtube URIs.
            launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.rewriteUri(uri, 5383), R.string.no_app_found_to_open_url);
            return true;

         }  else if (externalHandling) {
            // These stay null until the fallback is built, so the catch block can tell how far the
            // code got.
            Uri redirectedUri = null;
            String redirectedUrl = null;

            try {
               // Ordinary web URIs still load inside the WebView even while external handling is
               // on.
               if (UrlHelper.isWebUri(uri)) {
                  lastUrl = urlStr;
                  return false;
               }

               // A URI that is not a web URI is swapped for its fallback and opened outside the
               // app.
               redirectedUri = IntentBuilder.getFallbackUri(uri);
               redirectedUrl = redirectedUri.toString();

               try {
                  DeviceCapabilities.openUrl(view.getContext(), redirectedUrl);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }

               lastUrl = redirectedUrl;
               return true;

            } catch (Exception e) {
               // The toast names the fallback if one was built before the failure, and the
               // original URI if not.
               if (UrlHelper.isWebUri(uri)) {
                  Toast.makeText(
                          getApplicationContext(),
                          getString(R.string.failed_to_open_url, UrlHelper.shortenUrl(UrlHelper.getDisplayUrl(uri))),
                          Toast.LENGTH_SHORT
                  ).show();
               } else if (redirectedUri != null) {
                  Toast.makeText(
                          getApplicationContext(),
                          getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(redirectedUri)),
                          Toast.LENGTH_SHORT
                  ).show();

                  lastUrl = redirectedUrl;
                  return true;
               } else {
                  Toast.makeText(
                          getApplicationContext(),
                          getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)),
                          Toast.LENGTH_SHORT
                  ).show();
               }

               lastUrl = urlStr;
               return true;
            }

         } else {
            // This asset URL loads in the view and deliberately leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(urlStr)) {
               return false;

            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
               // An about:blank that arrives after a handoff is mapped back to lastUrl. For
               // example, if lastUrl is "tel:123", the scheme is recognised and handleUrl opens
               // the dialer again. If lastUrl is a web page, that page is reloaded instead of the
               // blank page.
               Uri lastUri = Uri.parse(lastUrl);

               if (lastUri != null) {
                  String scheme = lastUri.getScheme();
                  boolean lastSchemeRecognized = false;

                  // This list is checked by scheme only and does not consult
                  // UrlHelper.isSpecialUri.
                  if ("andromo".equals(scheme)
                          || "tel".equals(scheme)
                          || "mailto".equals(scheme)
                          || "geo".equals(scheme)
                          || "market".equals(scheme)
                          || "vnd.youtube".equals(scheme)
                          || "sms".equals(scheme)
                          || "smsto".equals(scheme)
                          ) {
                     lastSchemeRecognized = true;
                  }

                  if (lastSchemeRecognized) {
                     handleUrl(view, lastUri);
                     return true;
                  }
               }

               // Returning true after loadUrl stops the blank page from replacing lastUrl.
               view.loadUrl(lastUrl);
               return true;

            } else {
               // Any other URL loads in the view and becomes the recovery target for a later
               // about:blank.
               lastUrl = urlStr;
               return false;
            }
         }
      }

      /**
       * An empty override, so nothing extra happens per resource.
       */
      @Override
      public final void onLoadResource(WebView view, String url) {
      }

      private void showLoadFailedDialog(final WebView view, String url) {
         if (currentUrl != null && currentUrl.equals(url)) {
            // The error page is replaced with a blank page. onPageStarted skips about:blank, so
            // currentUrl is kept for Retry, and onPageFinished clears history so back does not
            // land on the blank page.
            view.loadUrl("about:blank");

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HtmlArchiveActivity.this);

            // set title
            alertDialogBuilder.setTitle("No Internet connection");

            // set dialog message
            alertDialogBuilder
                    .setMessage("Please check your connection and try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                          if (currentUrl != null) {
                             view.loadUrl(currentUrl);
                          }
                       }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                          dialog.dismiss();
                       }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
         }
      }

      @Override
      public final void onPageFinished(WebView view, String url) {
         // The load has ended, so the spinner action expanded in onPageStarted is collapsed.
         loading = false;

         if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
         }

         // Writes cookies from memory to storage after each page.
         CookieSyncManager.getInstance().sync();

         if (url.equals("about:blank")) {
            view.clearHistory();
         }
      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // about:blank is never recorded, so the refresh item and Retry always target a real page.
         if (!url.equals("about:blank")) {
            currentUrl = url;
         }

         loading = true;
         updateRefreshItem();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Handles errors on the older callback path. The same dialog logic is used by both error
         // paths.
         showLoadFailedDialog(view, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         // Handles errors on the newer request-based path. The URL is converted to a string so the
         // check against currentUrl matches the older path.
         showLoadFailedDialog(view, request.getUrl().toString());
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         // Passes every request through unchanged.
         return super.shouldInterceptRequest(view, url);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // Used on newer Android versions; both overloads end up in handleUrl.
         return handleUrl(view, request.getUrl());
      }

      @SuppressWarnings("deprecation")
      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is consumed so the WebView never tries to load it.
         if (url == null || url.equals("")) {
            lastUrl = url;
            return true;
         }

         Uri uri = Uri.parse(url);

         return handleUrl(view, uri);
      }
   }

   /**
    * Static, so all instances share one helper.
    */
   private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

   /**
    * Calls a public no-argument WebView method by name through reflection. It does nothing when
    * webView is null, and a missing or failing method is ignored.
    */
   private void invokeWebViewMethod(String methodName) {
      if (webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(webView);

         } catch (NoSuchMethodException e) {
            // Do nothing

         } catch (IllegalAccessException e) {
            // Do nothing

         } catch (InvocationTargetException e) {
            // Do nothing
         }
      }
   }

   /**
    * Lists the same two permissions that the chrome client checks, and both are requested
    * together.
    */
   private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

   /**
    * Set once in onCreate; -1 means it has not been fetched yet.
    */
   int defaultTitleId = -1;

   MenuItem refreshItem;

   /**
    * The last real page started. The refresh item and the Retry button reload it.
    */
   private String currentUrl;

   private int lastErrorCode = -1;

   /**
    * Selects which branch handleUrl uses for messaging links and for non-web links.
    */
   private boolean externalHandling = false;
   private boolean loading = false;
   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;

   /**
    * Filled by the chrome client while a permission answer is pending, and cleared once
    * onRequestPermissionsResult answers.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;

   WebView webView;

   @SuppressWarnings("deprecation")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // -1 marks the title id as not yet fetched, so it is looked up only once.
      if (defaultTitleId == -1) {
         defaultTitleId = AdSlotProvider.getDefaultTitleId(this);
      }

      setToolbarTitle(R.string.Html139588_activity_title);

      // Must run before the getInstance calls in onPause, onResume and onPageFinished.
      CookieSyncManager.createInstance(this);
      webView = ((WebView) findViewById(R.id.webView1));

      webView.setWebChromeClient(new HtmlChromeClient());

      // The WebView geolocation setting follows the same flag that the chrome client checks.
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }

      webView.setWebViewClient(new HtmlViewClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Keeps web database files under this app's own data directory.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // Lets secure pages load some insecure content, and allows cookies from third-party sites
         // inside this WebView.
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }

      if (Build.VERSION.SDK_INT > 7) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // zoomEnabled drives the other four zoom and viewport settings together. On-screen zoom buttons stay
      // hidden, so zooming is by gesture only.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);

      webView.getSettings().setDisplayZoomControls(false);

      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // Downloads are handed to any app that can view the MIME type. If none exists,
      // DeviceCapabilities opens the URL instead.
      webView.setDownloadListener(new DownloadListener() {
         @Override
         public void onDownloadStart(String url, String userAgent,
                                     String contentDisposition, String mimetype,
                                     long contentLength) {
            Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
            downloadIntent.setDataAndType(Uri.parse(url), mimetype);
            try {
               startActivity(downloadIntent);

            } catch (ActivityNotFoundException e) {
               DeviceCapabilities.openUrl(webView.getContext(), url);
            }
         }
      });

      String page = "";
      Intent intent = getIntent();
      if (intent != null) {
         page = intent.getStringExtra("com.WelbeNex.hitampink.InsuranceCompanies.NAVIGATION_PAGE");
      }
      if (page != null && !page.equals("")) {
         String url = "file:///android_asset/Html139588" + page;
         webView.loadUrl(url);

      } else if (savedInstanceState != null) {
         webView.restoreState(savedInstanceState);

      } else {
         webView.loadUrl(getString(R.string.Html139588_webview_content));
      }

      // Places an ad in the content area under the WebView.
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.DEFAULT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.webview_options_menu, menu);

      // The menu can be created after a page has started loading, so the spinner is expanded here
      // to catch up.
      refreshItem = menu.findItem(R.id.refresh);
      if (loading) {
         updateRefreshItem();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Loads the content-area ad again after the base class runs its delayed ad step.
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.DEFAULT);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back steps through the page history first and only leaves the activity when there is
      // nothing left to go back to.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
         webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.refresh:
            // Prefers currentUrl, because after a failure the view holds about:blank and reload()
            // would only reload the blank page.
            if (webView != null) {
               if (currentUrl != null) {
                  webView.loadUrl(currentUrl);
               } else {
                  webView.reload();
               }
            }
            break;

         default:
            return super.onOptionsItemSelected(item);
      }

      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Pauses the WebView and then stops cookie syncing. onResume reverses both steps.
      invokeWebViewMethod("onPause");

      CookieSyncManager.getInstance().stopSync();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Answers only the location request made with code 1 while a callback is pending. Anything
      // else goes to the base class.
      if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
         boolean allGranted = false;

         // An empty result array, as when the request is interrupted, counts as a denial.
         if (grantResults.length > 0) {
            allGranted = true;

            for (int result : grantResults) {
               if (result != PackageManager.PERMISSION_GRANTED) {
                  allGranted = false;
                  break;
               }
            }
         }

         pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
         // Clearing the pair keeps a later result from invoking an old callback a second time.
         pendingGeoCallback = null;
         pendingGeoOrigin = null;

      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

      invokeWebViewMethod("onResume");

      CookieSyncManager.getInstance().startSync();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // This saved state is restored in onCreate only when no navigation page extra is present.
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
      // Supplies the layout that holds webView1 and contentAdLayout.
      setContentView(R.layout.webview_main);
   }

   /**
    * Expanding the refresh action shows the loading state. onPageFinished collapses it again.
    */
   protected final void updateRefreshItem() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // Reports the same title string that is shown in the toolbar.
      return getString(R.string.Html139588_activity_title);
   }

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
      // The parent can be reached only when the "material" theme is enabled.
      return themeHelper.isThemeEnabled(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
}
