package com.google.android.exoplayer2;

import android.content.Context;

/*
 * Stand-in for ExoPlayer 2.9's DefaultRenderersFactory (that API is not served): only the members the app calls.
 */
public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    /**
     * Unlike ExoPlayer's, this constructor keeps none of its arguments.
     */
    public DefaultRenderersFactory(Context context, int extensionRendererMode, long allowedVideoJoiningTimeMs) {
    }
}
