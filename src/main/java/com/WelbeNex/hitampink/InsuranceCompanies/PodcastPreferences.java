/*
 * Reports the player type without reading any setting: the context is ignored and the answer is
 * always STREAM.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.Context;

/** The audio screens' player settings. */
public class PodcastPreferences {

    /** STREAM is the only player type there is. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
