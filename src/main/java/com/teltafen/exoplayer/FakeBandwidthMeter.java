/*
 * Measures each transfer's throughput for the player and can report a set bitrate in its place.
 * onTransferStart, onBytesTransferred and onTransferEnd update one shared counter set, and
 * getBitrateEstimate reads from it. Every method locks the same instance. Each finished transfer's
 * sample is posted to the listener through the handler.
 */
package com.teltafen.exoplayer;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * A bandwidth meter whose estimate can be taken over: it measures each transfer, and while
 * hijacked it reports the targeted bitrate instead of the measured one.
 */
public class FakeBandwidthMeter implements BandwidthMeter, TransferListener {

    private final Handler handler;
    private final EventListener listener;
    /**
     * Bits per second of the last finished transfer, and 0 before any has finished.
     */
    private long measuredBitrate;
    /**
     * Null until set; while it is null, hijacking has no effect.
     */
    private Double targetedBitrate;
    private boolean hijack;
    /**
     * The counters hold one transfer at a time; each start resets them.
     */
    private long transferStart;
    private long bytes;

    public FakeBandwidthMeter(Handler handler, EventListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public synchronized void setTargetedBitrate(Double bitrate) {
        targetedBitrate = bitrate;
    }

    public synchronized void setHijackBitrateEstimate(boolean hijack) {
        this.hijack = hijack;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        // Hijacking applies only when a target is set; otherwise the measured value is returned.
        return hijack && targetedBitrate != null ? targetedBitrate.longValue() : measuredBitrate;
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

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // At least 1 ms, so an instant transfer does not divide by zero.
        final int elapsedMs = (int) Math.max(1, SystemClock.elapsedRealtime() - transferStart);
        final long sampleBytes = bytes;
        // Bytes times 8000 over milliseconds gives bits per second. Example: 500,000 bytes in
        // 2,000 ms gives 2,000,000.
        measuredBitrate = sampleBytes * 8000 / elapsedMs;
        // Reads the estimate under the current lock, so the listener sees the hijacked value when
        // hijacking is on.
        final long reported = getBitrateEstimate();
        // No sample is reported without both a handler and a listener. The values are copied into
        // finals first, so the posted task reports this transfer even if another starts.
        if (handler != null && listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onBandwidthSample(elapsedMs, sampleBytes, reported);
                }
            });
        }
    }
}
