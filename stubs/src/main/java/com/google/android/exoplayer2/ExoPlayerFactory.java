package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;

/*
 * Stand-in for ExoPlayer 2.9's ExoPlayerFactory (that API is not served): only the members the app calls.
 */
public final class ExoPlayerFactory {

    /**
     * Only the track selector is kept, and it must be a DefaultTrackSelector, whereas ExoPlayer
     * uses every argument.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
            TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer((DefaultTrackSelector) trackSelector);
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
            TrackSelector trackSelector, LoadControl loadControl, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager) {
        return new SimpleExoPlayer((DefaultTrackSelector) trackSelector);
    }
}
