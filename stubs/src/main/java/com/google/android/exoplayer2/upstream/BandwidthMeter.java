package com.google.android.exoplayer2.upstream;

/*
 * Stand-in for ExoPlayer 2.9's BandwidthMeter (that API is not served): only the members the app calls.
 */
public interface BandwidthMeter {

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    long getBitrateEstimate();
}
