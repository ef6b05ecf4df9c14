package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2.9's HttpDataSource (that API is not served): only the members the app calls.
 */
public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
    }
}
