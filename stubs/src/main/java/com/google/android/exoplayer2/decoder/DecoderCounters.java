package com.google.android.exoplayer2.decoder;

/*
 * Stand-in for ExoPlayer 2.9's DecoderCounters (that API is not served): only the members the app calls.
 */
public final class DecoderCounters {
    public int decoderInitCount, renderedOutputBufferCount, droppedBufferCount;

    @Override
    public String toString() {
        return "inits=" + decoderInitCount + ", rendered=" + renderedOutputBufferCount + ", dropped=" + droppedBufferCount;
    }
}
