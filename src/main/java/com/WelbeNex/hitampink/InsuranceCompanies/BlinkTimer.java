/*
 * Posts a Runnable on the main Looper that runs the tick and then posts itself again 500 ms later,
 * so ticks continue until stop removes it.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkTimer {

    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** A second start() while running keeps one tick going. */
    public void start() {
        handler.removeCallbacks(repeat);
        // The first tick comes one full period after start, not at once.
        handler.postDelayed(repeat, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
