package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.9's RenderersFactory (that API is not served): only the members the app calls.
 */
public interface RenderersFactory {
}
