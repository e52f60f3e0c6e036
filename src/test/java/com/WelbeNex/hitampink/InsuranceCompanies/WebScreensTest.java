package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.support.v7.app.AlertDialog;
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
    public void html137535() {
        checkWebScreen(Html137535.class, "file:///android_asset/Html137535/index.html");
    }

    @Test
    public void htmlArchiveActivity() {
        checkWebScreen(HtmlArchiveActivity.class, "file:///android_asset/Html139588/index.html");
    }

    private void checkWebScreen(Class<? extends AndromoActivity> screenClass, String page) {
        AndromoActivity screen = Robolectric.buildActivity(screenClass).setup().get();
        WebView webView = (WebView) screen.findViewById(R.id.webView1);
        ShadowWebView web = shadowOf(webView);
        WebViewClient client = web.getWebViewClient();

        // The bundled page loads, and Refresh loads it again.
        assertEquals(page, web.getLastLoadedUrl());
        client.onPageStarted(webView, page, null);
        webView.loadUrl("about:blank");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(page, web.getLastLoadedUrl());

        // Web links stay in the WebView; the others go to other apps.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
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

        // A load error of the page opens the offline dialog, whose Retry reloads the page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", web.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, web.getLastLoadedUrl());

        // Back walks the web history while there is some.
        web.setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
    }
}
