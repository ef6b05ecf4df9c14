package com.google.android.exoplayer2.drm;

import java.util.HashMap;
import java.util.UUID;

/*
 * Stand-in for ExoPlayer 2.9's DefaultDrmSessionManager (that API is not served): only the members the app calls.
 */
/** Clear streams play without a session; no licence is requested here. */
public class DefaultDrmSessionManager<T> implements DrmSessionManager<T> {

    /**
     * All five arguments are ignored and nothing is kept.
     */
    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters, boolean multiSession) {
    }
}
