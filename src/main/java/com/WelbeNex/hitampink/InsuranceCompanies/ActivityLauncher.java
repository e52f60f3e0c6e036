/*
 * Starts the given intent's screen from the current one, sliding it in from the right while the
 * old screen has no exit animation.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen that slides in from the right. */
public class ActivityLauncher {

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, 0);
    }
}
