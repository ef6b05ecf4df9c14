package com.google.android.exoplayer2.metadata;

/*
 * Stand-in for ExoPlayer 2.9's Metadata (that API is not served): only the members the app calls.
 */
public final class Metadata {

    public interface Entry {
    }

    private final Entry[] entries;

    public Metadata(Entry... entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }
}
