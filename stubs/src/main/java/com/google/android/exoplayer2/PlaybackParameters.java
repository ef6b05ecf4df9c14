package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.9's PlaybackParameters (that API is not served): only the members the app calls.
 */
public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    /**
     * Unlike ExoPlayer, zero or negative speed and pitch are accepted.
     */
    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
