/*
 * Drives both web screens through their WebViewClient. The bundled page loads and Refresh reloads
 * it, and web links stay in the WebView. Other schemes start other apps, or show a toast when
 * nothing can take them. The page's app link opens the other web screen, and a load error opens a
 * dialog whose Retry reloads. Each screen's page links to the other's, so each run also builds the
 * opened screen and checks the page it loaded.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.support.v7.app.AlertDialog;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @Test
    public void html137535() throws Exception {
        checkWebScreen(Html137535.class, "file:///android_asset/Html137535/index.html", "file:///android_asset/Html139588/more.html");
    }

    @Test
    public void htmlArchiveActivity() throws Exception {
        checkWebScreen(HtmlArchiveActivity.class, "file:///android_asset/Html139588/index.html", "file:///android_asset/Html137535/more.html");
    }

    /** Drives the screen of that page, whose app link opens the other web screen on its page. */
    private void checkWebScreen(Class<? extends AndromoActivity> screenClass, String page, String otherPage) throws Exception {
        // setup takes the screen to resumed, by which point its WebView has loaded the bundled
        // page.
        AndromoActivity screen = Robolectric.buildActivity(screenClass).setup().get();
        WebView webView = (WebView) screen.findViewById(R.id.webView1);
        ShadowWebView web = shadowOf(webView);
        WebViewClient client = web.getWebViewClient();

        // The bundled page loads, and Refresh loads it again.
        assertEquals(page, web.getLastLoadedUrl());
        // onPageStarted gets the page and about:blank is loaded next, so the check after Refresh
        // passes only if Refresh loads the page again.
        client.onPageStarted(webView, page, null);
        webView.loadUrl("about:blank");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(page, web.getLastLoadedUrl());

        // Web links stay in the WebView; the others go to other apps.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        // True means the screen handled the link itself: the dial intent carries the number with
        // its dashes dropped, while geo links pass unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1-555-0100"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=insurance"));
        assertEquals("geo:0,0?q=insurance", shadowOf(screen).getNextStartedActivity().getDataString());

        // With no app to take a link, the coded toast shows.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.claims"));
        assertEquals(screen.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:claims@example.com"));
        assertEquals(screen.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());

        // The page's app link opens the other web screen on its page; one to a screen the app
        // doesn't have shows the toast, and this screen stays open.
        Matcher appLink = Pattern.compile("href=\"(andromo:[^\"]*)\"").matcher(new String(
                screen.getAssets().open(page.substring(22)).readAllBytes(), StandardCharsets.UTF_8));
        // The page source was read from assets after substring(22) cut the 22-character asset URL
        // prefix; the pattern takes the first href starting with andromo:.
        assertTrue(appLink.find());
        assertTrue(client.shouldOverrideUrlLoading(webView, appLink.group(1)));
        Intent open = shadowOf(screen).getNextStartedActivity();
        // The other screen is built from the intent the link started and must load the page named
        // in the link.
        Activity other = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        assertEquals(otherPage, shadowOf((WebView) other.findViewById(R.id.webView1)).getLastLoadedUrl());
        // A link to a screen the app does not have shows failed_to_open_url with the link filled
        // in, and this screen does not finish.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen/more.html"));
        assertEquals(screen.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen/more.html"), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // A load error of the page opens the offline dialog, whose Retry reloads the page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", web.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so that anything the Retry click posted runs before the reload is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, web.getLastLoadedUrl());

        // Back walks the web history while there is some.
        web.setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
    }
}
