// Stand-in for the ad service: it loads no ad and leaves the ad layout empty.
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    public static void loadAds(Activity activity, LinearLayout layout, AdConfig.AdSize size) {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdSize size) {
    }

    public static void load(Activity activity, LinearLayout layout) {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
