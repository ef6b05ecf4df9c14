package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.9's DataSource (that API is not served): only the members the app calls.
 */
public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the source; returns its length, or C.LENGTH_UNSET (-1) when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; -1 at the end of the input. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    Uri getUri();

    void close() throws IOException;
}
