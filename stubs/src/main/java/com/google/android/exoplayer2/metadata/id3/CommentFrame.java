package com.google.android.exoplayer2.metadata.id3;

/*
 * Stand-in for ExoPlayer 2.9's CommentFrame (that API is not served): only the members the app calls.
 */
public final class CommentFrame extends Id3Frame {
    public final String language;
    public final String description;

    /**
     * No text field, which ExoPlayer's has.
     */
    public CommentFrame(String id, String language, String description) {
        super(id);
        this.language = language;
        this.description = description;
    }
}
