package com.google.android.exoplayer2.source;

/*
 * Stand-in for ExoPlayer 2.9's TrackGroupArray (that API is not served): only the members the app calls.
 */
public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    public final int length;
    private final TrackGroup[] trackGroups;

    /**
     * Defines no equals, so instances compare by identity; ExoPlayer's compares groups.
     */
    public TrackGroupArray(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        this.length = trackGroups.length;
    }

    public TrackGroup get(int index) {
        return trackGroups[index];
    }
}
