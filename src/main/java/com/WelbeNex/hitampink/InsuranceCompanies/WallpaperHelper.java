/*
 * Answers the galleries' wallpaper questions with fixed values, and opens the system wallpaper
 * settings on request.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.Activity;
import android.content.Intent;

/** How the galleries set a wallpaper where the "Set As..." chooser is not the way. */
public class WallpaperHelper {

    /** Below SDK level 9 the galleries set the wallpaper themselves rather than offer the chooser. */
    public static boolean useSetAsChooser() {
        // Always false, so callers never take the chooser path.
        return false;
    }

    /**
     * Whether the wallpaper settings screen takes over when no app takes the chooser. It doesn't:
     * the galleries then set the wallpaper themselves.
     */
    public static boolean hasFallback() {
        return false;
    }

    /** Opens the device's wallpaper settings. */
    public static void showFallback(Activity activity) {
        // Opens whichever screen handles ACTION_SET_WALLPAPER. With none installed, startActivity
        // throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
