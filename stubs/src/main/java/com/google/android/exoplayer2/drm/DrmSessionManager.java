package com.google.android.exoplayer2.drm;

/*
 * Stand-in for ExoPlayer 2.9's DrmSessionManager (that API is not served): only the members the app calls.
 */
public interface DrmSessionManager<T> {
}
