package com.google.android.exoplayer2.drm;

/*
 * Stand-in for ExoPlayer 2.9's FrameworkMediaCrypto (that API is not served): only the members the app calls.
 */
public final class FrameworkMediaCrypto {
}
