package com.google.android.exoplayer2.metadata.id3;

/*
 * Stand-in for ExoPlayer 2.9's ApicFrame (that API is not served): only the members the app calls.
 */
public final class ApicFrame extends Id3Frame {
    public final String mimeType;
    public final String description;

    /**
     * Picture type and data are left out.
     */
    public ApicFrame(String id, String mimeType, String description) {
        super(id);
        this.mimeType = mimeType;
        this.description = description;
    }
}
