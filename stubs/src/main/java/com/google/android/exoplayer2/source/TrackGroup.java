package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/*
 * Stand-in for ExoPlayer 2.9's TrackGroup (that API is not served): only the members the app calls.
 */
public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    /**
     * Zero formats are accepted; ExoPlayer's rejects them.
     */
    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
