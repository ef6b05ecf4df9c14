package com.google.android.exoplayer2.metadata.id3;

/*
 * Stand-in for ExoPlayer 2.9's PrivFrame (that API is not served): only the members the app calls.
 */
public final class PrivFrame extends Id3Frame {
    public final String owner;

    /**
     * No private data, unlike ExoPlayer's.
     */
    public PrivFrame(String id, String owner) {
        super(id);
        this.owner = owner;
    }
}
