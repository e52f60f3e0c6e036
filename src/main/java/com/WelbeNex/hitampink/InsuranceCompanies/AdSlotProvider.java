/*
 * Supplies the app name's string id as a default title and turns any string id into its text
 * through the given context.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.Context;

/** Gives the app's default title, which names the app where a screen has no better title. */
public class AdSlotProvider {

    public static int getDefaultTitleId(Context context) {
        return R.string.app_name;
    }

    /** The title with the id getDefaultTitleId gave. */
    public static String getDefaultTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
