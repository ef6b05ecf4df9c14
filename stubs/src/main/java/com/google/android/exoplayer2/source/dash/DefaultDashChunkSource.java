package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

/*
 * Stand-in for ExoPlayer 2.9's DefaultDashChunkSource (that API is not served): only the members the app calls.
 */
public final class DefaultDashChunkSource {

    public static final class Factory {
        /**
         * The factory is ignored and no chunks load.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
