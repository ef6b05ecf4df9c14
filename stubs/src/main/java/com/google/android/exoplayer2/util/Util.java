package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

/*
 * Stand-in for ExoPlayer 2.9's Util (that API is not served): only the members the app calls.
 */
public final class Util {

    /**
     * The app's version name, which ExoPlayer inserts after a slash, is left out.
     */
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.9";
    }
}
