// Stand-in for the ad service's content ads: it loads no ad and leaves the ad layout empty.
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.Activity;
import android.widget.LinearLayout;

public class ContentAdLoader {

    public static void load(Activity activity, LinearLayout layout) {
    }
}
