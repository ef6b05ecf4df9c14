package com.google.android.exoplayer2.util;

/*
 * Stand-in for ExoPlayer 2.9's PriorityTaskManager (that API is not served): only the members the app calls.
 */
public final class PriorityTaskManager {
}
