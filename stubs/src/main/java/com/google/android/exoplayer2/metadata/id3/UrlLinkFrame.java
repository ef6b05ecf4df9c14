package com.google.android.exoplayer2.metadata.id3;

/*
 * Stand-in for ExoPlayer 2.9's UrlLinkFrame (that API is not served): only the members the app calls.
 */
public final class UrlLinkFrame extends Id3Frame {
    public final String description;
    public final String url;

    public UrlLinkFrame(String id, String description, String url) {
        super(id);
        this.description = description;
        this.url = url;
    }
}
