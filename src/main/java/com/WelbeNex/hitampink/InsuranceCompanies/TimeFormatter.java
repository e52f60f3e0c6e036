/*
 * Turns milliseconds into m:ss text and truncates seconds: 65999 ms is 65 s, shown as "1:05".
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import java.util.Locale;

/** Formats a track time in milliseconds as minutes and seconds, such as "3:07"; negative times read "0:00". */
public class TimeFormatter {

    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
