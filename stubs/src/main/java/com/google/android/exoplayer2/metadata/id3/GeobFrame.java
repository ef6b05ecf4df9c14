package com.google.android.exoplayer2.metadata.id3;

/*
 * Stand-in for ExoPlayer 2.9's GeobFrame (that API is not served): only the members the app calls.
 */
public final class GeobFrame extends Id3Frame {
    public final String mimeType;
    public final String filename;
    public final String description;

    /**
     * The embedded object's data is left out.
     */
    public GeobFrame(String id, String mimeType, String filename, String description) {
        super(id);
        this.mimeType = mimeType;
        this.filename = filename;
        this.description = description;
    }
}
