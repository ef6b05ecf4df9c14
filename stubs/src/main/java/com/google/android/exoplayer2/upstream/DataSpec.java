package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/*
 * Stand-in for ExoPlayer 2.9's DataSpec (that API is not served): only the members the app calls.
 */
public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
