package com.google.android.exoplayer2.trackselection;

/*
 * Stand-in for ExoPlayer 2.9's TrackSelector (that API is not served): only the members the app calls.
 */
public abstract class TrackSelector {
}
