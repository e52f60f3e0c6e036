/*
 * Sorts URIs by scheme into app links, web pages and phone numbers. It also turns them into
 * readable, shortened or dialable forms.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Classifies and formats the URLs the web screens are asked to open. */
public class UrlHelper {

    /**
     * App links name a screen of this app: {@code <scheme>://<Screen>/<page>}, in the scheme that
     * the web screens' about:blank branch recognises first.
     */
    static final String APP_SCHEME = "andromo";

    private static final int MAX_DISPLAY_LENGTH = 40;

    public static boolean isSpecialUri(Uri uri) {
        // The scheme compare ignores case. A URI without a scheme gives null, which
        // equalsIgnoreCase rejects.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        // Percent escapes are decoded for display, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    public static String shortenUrl(String url) {
        // A 45-character URL keeps its first 39 characters plus the ellipsis, 40 in all.
        return url.length() <= MAX_DISPLAY_LENGTH ? url : url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel: URI with the separators of its number taken out. */
    public static Uri getPhoneUri(Uri uri) {
        // Example: tel:12-34 becomes tel:1234.
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }
}
