package com.google.android.exoplayer2.drm;

/*
 * Stand-in for ExoPlayer 2.9's UnsupportedDrmException (that API is not served): only the members the app calls.
 */
public final class UnsupportedDrmException extends Exception {

    /**
     * ExoPlayer's takes an int reason, not a message.
     */
    public UnsupportedDrmException(String message) {
        super(message);
    }
}
