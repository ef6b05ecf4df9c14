package com.google.android.exoplayer2.audio;

/*
 * Stand-in for ExoPlayer 2.9's AudioAttributes (that API is not served): only the members the app calls.
 */
public final class AudioAttributes {
}
