/*
 * Static helpers that build and start intents: in-app links resolved to activity classes, SENDTO
 * and VIEW intents, and an API-level check.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Opens what the device's other apps, or the app's own screens, can show. */
public class DeviceCapabilities {

    /** Opens the screen an app link names, with its page; false when there is no such screen. */
    public static boolean handleSpecialUri(Activity activity, Uri uri) {
        // The link's host is taken as a class name in the app's package: host "Gallery197819" with
        // path "/2" opens that screen, with "/2" as its page.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        intent.putExtra("com.WelbeNex.hitampink.InsuranceCompanies.NAVIGATION_PAGE", uri.getPath());
        // Checking resolution first keeps startActivity from throwing when no such activity is
        // declared.
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    public static Intent createMessagingIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    public static void openUrl(Context context, String url) {
        // NEW_TASK is required because the context may not be an activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** True where the device has no WallpaperManager to set a wallpaper with, which came with Android 2.0. */
    public static boolean isWallpaperRestricted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
