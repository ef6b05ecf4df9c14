package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Clock;

/*
 * Stand-in for ExoPlayer 2.9's AdaptiveTrackSelection (that API is not served): only the members the app calls.
 */
public final class AdaptiveTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        /**
         * Every argument is ignored, and DefaultTrackSelector here never uses this factory.
         */
        public Factory(BandwidthMeter bandwidthMeter, int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
                int minDurationToRetainAfterDiscardMs, float bandwidthFraction, float bufferedFractionToLiveEdgeForQualityIncrease,
                long minTimeBetweenBufferReevaluationMs, Clock clock) {
        }
    }
}
