package com.google.android.exoplayer2.metadata.id3;

/*
 * Stand-in for ExoPlayer 2.9's TextInformationFrame (that API is not served): only the members the app calls.
 */
public final class TextInformationFrame extends Id3Frame {
    public final String description;
    public final String value;

    public TextInformationFrame(String id, String description, String value) {
        super(id);
        this.description = description;
        this.value = value;
    }
}
