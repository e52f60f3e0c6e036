/*
 * Both methods return the URI they are given unchanged, so every request kind and every link the
 * WebView hands off goes out exactly as received.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.net.Uri;

/** Gives the URIs the web screens hand to other apps. */
public class IntentBuilder {

    /** The URI to send with the given request kind; every kind sends the link as it is. */
    public static Uri rewriteUri(Uri uri, int requestKind) {
        return uri;
    }

    /** The URI that an external app opens for a link the WebView does not load. */
    public static Uri getFallbackUri(Uri uri) {
        return uri;
    }
}
