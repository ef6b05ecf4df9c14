package com.google.android.exoplayer2.util;

import android.os.SystemClock;

/*
 * Stand-in for ExoPlayer 2.9's Clock (that API is not served): only the members the app calls.
 */
public interface Clock {
    Clock DEFAULT = new Clock() {
        public long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }
    };

    long elapsedRealtime();
}
