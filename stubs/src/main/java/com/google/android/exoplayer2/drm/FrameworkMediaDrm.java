package com.google.android.exoplayer2.drm;

import java.util.UUID;

/*
 * Stand-in for ExoPlayer 2.9's FrameworkMediaDrm (that API is not served): only the members the app calls.
 */
public final class FrameworkMediaDrm {
    public final UUID uuid;

    private FrameworkMediaDrm(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Never throws here; ExoPlayer's throws for unsupported schemes.
     */
    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        return new FrameworkMediaDrm(uuid);
    }
}
