package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.SystemClock;

/*
 * Stand-in for ExoPlayer 2.9's DefaultBandwidthMeter (that API is not served): only the members the app calls.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int slidingWindowMaxWeight;
    private long bitrateEstimate;
    private long weightedBitrates, totalWeight;
    private long transferStart;
    private long bytes;

    private DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener, long initialBitrateEstimate, int slidingWindowMaxWeight) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.bitrateEstimate = initialBitrateEstimate;
        this.slidingWindowMaxWeight = slidingWindowMaxWeight;
    }

    public static final class Builder {
        private Handler eventHandler;
        private EventListener eventListener;
        private long initialBitrateEstimate = 1000000;
        private int slidingWindowMaxWeight = 2000;

        public Builder setEventListener(Handler eventHandler, EventListener eventListener) {
            this.eventHandler = eventHandler;
            this.eventListener = eventListener;
            return this;
        }

        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        public Builder setSlidingWindowMaxWeight(int slidingWindowMaxWeight) {
            this.slidingWindowMaxWeight = slidingWindowMaxWeight;
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter(eventHandler, eventListener, initialBitrateEstimate, slidingWindowMaxWeight);
        }
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        transferStart = SystemClock.elapsedRealtime();
        bytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        bytes += bytesTransferred;
    }

    /** Each transfer is a sample weighted by the square root of its bytes, the weights capped at slidingWindowMaxWeight. */
    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        final int elapsedMs = (int) Math.max(1, SystemClock.elapsedRealtime() - transferStart);
        final long sampleBytes = bytes;
        final long bitrate = sampleBytes * 8000 / elapsedMs;
        long weight = (long) Math.sqrt(sampleBytes);
        if (totalWeight + weight > slidingWindowMaxWeight) {
            weightedBitrates = weightedBitrates * Math.max(0, slidingWindowMaxWeight - weight) / Math.max(1, totalWeight);
            totalWeight = Math.max(0, slidingWindowMaxWeight - weight);
        }
        weightedBitrates += bitrate * weight;
        totalWeight += weight;
        // The estimate is a weighted mean and changes after every transfer, whereas ExoPlayer
        // takes the weighted median and only reports it once 2000 ms or 512 KiB have been seen.
        if (totalWeight > 0) bitrateEstimate = weightedBitrates / totalWeight;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, sampleBytes, bitrate);
                }
            });
        }
    }
}
