/*
 * Wraps IcomExoPlayerImpl and passes it this object. The public fields become the settings it can
 * read, and every playback, track, bitrate and scan call is forwarded to it. The main callback and
 * the PlayerView are set in the constructor. The six other callback kinds are attached later
 * through their setters. Settings that come from Config are read once, when this object is built.
 */
package com.teltafen.exoplayer;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSourceEventListener.MediaLoadData;
import com.google.android.exoplayer2.ui.PlayerView;

import android.content.Context;

import com.teltafen.tvepg.config.Config;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The app's player: builds IcomExoPlayerImpl, holds the settings it reads and the callbacks it
 * reports to, and hands on its calls. Build it on a thread with a Looper; the main callback and
 * the PlayerView are given at construction, before anything plays.
 */
public class IcomExoPlayer {

    /**
     * The main callback, required at construction: logging, the app context, playback states,
     * player errors by kind, media loads and bitrate estimates.
     */
    public interface IcomExoPlayerCallback {
        void displayLog(String message);
        void log(String message);
        Context getAppContext();
        void playbackStateIdle(double d);
        void playbackStateBuffering(double d);
        void playbackStateReady(double d);
        void playbackStateEnded(double d);
        void loadingChanged(double d, boolean isLoading, long realtimeMs);
        void playerErrorDecoder(double d, String message);
        void playerErrorRenderer(double d, String message);
        void playerErrorSource(double d, String message);
        void playerErrorUnknown(double d, String message);
        void playerErrorOther(double d, String message);
        void onTracksChanged(double d);
        void loadStarted(double d, String uri, long elapsedRealtimeMs);
        void loadCompleted(double d, String uri, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);
        void loadCanceled(double d, String uri, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);
        void loadError(double d, String uri, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);
        void newBitrateEstimate(double d, long bitrateEstimate);
    }

    /**
     * Timeline changes, position jumps by cause, playback parameters, media periods, surface and
     * video size, metadata, volume and frame drops.
     */
    public interface IcomPlayerCallback {
        void timelineChangedPrepared(double d);
        void timelineChangedReset(double d);
        void timelineChangedDynamic(double d);
        void timelineChangedUnknown(double d);
        void positionDiscontinuityPeriodTransition(double d);
        void positionDiscontinuitySeek(double d);
        void positionDiscontinuitySeekAdjustment(double d);
        void positionDiscontinuityAdInsertion(double d);
        void positionDiscontinuityInternalProblem(double d);
        void positionDiscontinuityUnknown(double d);
        void playbackParametersChanged(double d, PlaybackParameters playbackParameters);
        void repeatModeChanged(double d, int repeatMode);
        void upstreamDiscarded(double d, MediaLoadData mediaLoadData);
        void mediaPeriodCreated(double d);
        void mediaPeriodReleased(double d);
        void readingStarted(double d);
        void surfaceSizeChanged(double d, int width, int height);
        void metadataNow(double d, Metadata metadata);
        void volumeChanged(double d, float volume);
        void droppedVideoFrames(double d, int droppedFrames, long elapsedMs);
        void videoSizeChanged(double d, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void renderedFirstFrame(double d);
    }

    /**
     * Seek start and end, and shuffle changes.
     */
    public interface IcomTrickModeCallback {
        void seekStarted(double d);
        void seekProcessed(double d);
        void shuffleModeChanged(double d, boolean shuffleModeEnabled);
    }

    /**
     * For each decoder stage (enabled, initialized, input format changed, disabled) there is one
     * method for video, one for audio and one for other track types.
     */
    public interface IcomDecoderCallback {
        void VideoDecoderEnabled(double d, DecoderCounters counters);
        void AudioDecoderEnabled(double d, DecoderCounters counters);
        void UnknownDecoderEnabled(double d, DecoderCounters counters);
        void VideoDecoderInitialized(double d, String decoderName, long initializationDurationMs);
        void AudioDecoderInitialized(double d, String decoderName, long initializationDurationMs);
        void UnknownDecoderInitialized(double d, String decoderName, long initializationDurationMs);
        void VideoDecoderInputFormatChanged(double d, Format format);
        void AudioDecoderInputFormatChanged(double d, Format format);
        void UnknownDecoderInputFormatChanged(double d, Format format);
        void VideoDecoderDisabled(double d, DecoderCounters counters);
        void AudioDecoderDisabled(double d, DecoderCounters counters);
        void UnknownDecoderDisabled(double d, DecoderCounters counters);
        void downstreamFormatChanged(double d, MediaLoadData mediaLoadData);
    }

    /**
     * Audio session, audio attributes and underruns.
     */
    public interface IcomAudioCallback {
        void audioSessionId(double d, int audioSessionId);
        void audioAttributesChanged(double d, AudioAttributes audioAttributes);
        void audioUnderrrun(double d, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    /**
     * DRM session lifecycle, key events and session errors.
     */
    public interface IcomDrmCallback {
        void drmSessionAcquired(double d);
        void drmKeysLoaded(double d);
        void drmKeysRestored(double d);
        void drmKeysRemoved(double d);
        void drmSessionReleased(double d);
        void drmSessionManagerError(double d, Exception error);
    }

    /**
     * The only callback that returns values: blacklist time, retry delay and minimum retry count.
     * The ldErr fields hold fixed values for the same three quantities.
     */
    public interface IcomLoadErrorPolicyCallback {
        long getBlacklistDurationMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount);
        long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount);
        int getMinimumLoadableRetryCount(int dataType);
    }

    // Logging
    public boolean printBandwidthMeterMessages = false;
    public boolean printTimelineChangedMessages = false;
    public boolean printTracksChangedMessages = false;
    // Bandwidth meter
    public boolean useFakeBandwidthMeter = false;
    /**
     * Field initializers run before the constructor body, so the impl built there already sees the
     * value from Config.
     */
    public long bandwidthMeter_initialBitrateEstimage = Config.getInstance().getMaxInitialBitrate();
    public int bandwidthMeter_slidingWindowMaxWeight = 2000;
    // Data sources, DRM
    public String widevineLicenseUrl = Config.getInstance().getWidevineLicenseUrl();
    /**
     * System.getProperty gives null when http.agent is not set.
     */
    public String dataSourceFactory_userAgent = System.getProperty("http.agent");
    /**
     * 8000 ms, so connecting and reading each wait up to 8 seconds.
     */
    public int dataSourceFactory_connectTimeoutMillis = 8000;
    public int dataSourceFactory_readTimeoutMillis = 8000;
    public boolean dataSourceFactory_allowCrossProtocolRedirects = false;
    // Buffering
    public boolean defaultAllocator_trimOnReset = true;
    /**
     * 64 * 1024 = 65,536 bytes per allocation, with none made in advance.
     */
    public int defaultAllocator_individualAllocationSize = 64 * 1024;
    public int defaultAllocator_initialAllocationCount = 0;
    /**
     * 15 s minimum and 50 s maximum of buffered media.
     */
    public int loadControl_minBufferMs = 15000;
    public int loadControl_maxBufferMs = 50000;
    /**
     * 2.5 s must be buffered to start, and 5 s to resume after a rebuffer; both stay below the 15
     * s minimum.
     */
    public int loadControl_bufferForPlaybackMs = 2500;
    public int loadControl_bufferForPlaybackAfterRebufferMs = 5000;
    public int loadControl_targetBufferBytes = -1;
    public boolean loadControl_prioritizeTimeOverSizeThresholds = true;
    /**
     * 5 s joining time, and a 30 s delay behind the live edge for DASH.
     */
    public long renderer_allowedJoiningTimeMs = 5000;
    public long dashLivePresentationDelay_ms = 30000;
    /**
     * When false, the 30 s delay does not take precedence over the manifest.
     */
    public boolean presentationDelayOverridesManifest = false;
    // Load errors
    public long ldErrBlacklistDuration_ms = 60000;
    /**
     * 60 s blacklisting, a 1 s retry delay and at least 3 retries.
     */
    public long ldErrRetryDelay_ms = 1000;
    public int ldErrMinLoadableRetryCount = 3;
    // Track selection
    public String trackSelector_preferredAudioLanguage = null;
    /**
     * Null sets no preferred language.
     */
    public String trackSelector_preferredTextLanguage = null;
    public boolean trackSelector_selectUndeterminedTextLanguage = false;
    public boolean trackSelector_forceLowestBitrate = false;
    public boolean trackSelector_allowMixedMimeAdaptiveness = false;
    public boolean trackSelector_allowNonSeamlessAdaptiveness = true;
    public boolean trackSelector_exceedVideoConstraintsIfNecessary = true;
    public boolean trackSelector_orientationMayChange = true;
    /**
     * Integer.MAX_VALUE is the largest int, so no track exceeds these caps.
     */
    public int trackSelector_maxVideoWidth = Integer.MAX_VALUE;
    public int trackSelector_maxVideoHeight = Integer.MAX_VALUE;
    public int trackSelector_maxVideoBitrate = Integer.MAX_VALUE;
    public int trackSelector_viewportWidth = Integer.MAX_VALUE;
    public int trackSelector_viewportHeight = Integer.MAX_VALUE;
    /**
     * 10 s before raising quality, 25 s before lowering it, and 25 s kept after a discard.
     */
    public int trackSelector_minDurationForQualityIncreaseMs = 10000;
    public int trackSelector_maxDurationForQualityDecreaseMs = 25000;
    public int trackSelector_minDurationToRetainAfterDiscardMs = 25000;
    /**
     * 0.75 means three quarters of the estimate.
     */
    public float trackSelector_bandwidthFraction = 0.75f;
    public float trackSelector_bufferedFractionToLiveEdgeForQualityIncrease = 0.75f;
    /**
     * Buffer quality is re-evaluated at most every 2 s.
     */
    public long trackSelector_minTimeBetweenBufferReevaluationMs = 2000;
    // DVB-T channels found by a scan
    public ArrayList<String> channels = new ArrayList<String>();

    /**
     * Holds the player; every public method below forwards to it.
     */
    private final IcomExoPlayerImpl impl;

    /**
     * The impl receives this object, whose fields are already initialized. The main callback and
     * the view are set before the constructor returns.
     */
    public IcomExoPlayer(IcomExoPlayerCallback callback, PlayerView playerView) {
        impl = new IcomExoPlayerImpl(this);
        impl.setCallback(callback);
        impl.setPlayer(playerView);
    }

    /**
     * The optional callbacks go straight to the impl; this object keeps no copy.
     */
    public void setAudioCallback(IcomAudioCallback callback) {
        impl.setAudioCallback(callback);
    }

    public void setDecoderCallback(IcomDecoderCallback callback) {
        impl.setDecoderCallback(callback);
    }

    public void setDrmCallback(IcomDrmCallback callback) {
        impl.setDrmCallback(callback);
    }

    public void setPlayerCallback(IcomPlayerCallback callback) {
        impl.setPlayerCallback(callback);
    }

    public void setTrickModeCallback(IcomTrickModeCallback callback) {
        impl.setTrickModeCallback(callback);
    }

    public void setLoadErrorPolicyCallback(IcomLoadErrorPolicyCallback callback) {
        impl.setLoadErrorPolicyCallback(callback);
    }

    /** 0 when playback starts, -1 for igmp without multicast support, -2 when it fails. */
    public int playVideo(String uri) {
        return impl.playVideo(uri);
    }

    public void playPause() {
        impl.playPause();
    }

    public void stop() {
        impl.stop();
    }

    public void resume() {
        impl.resume();
    }

    public void pause() {
        impl.pause();
    }

    /**
     * Skips are in seconds, while seekTo takes milliseconds.
     */
    public void skipFwd(long seconds) {
        impl.skipFwd(seconds);
    }

    public void skipBack(long seconds) {
        impl.skipBack(seconds);
    }

    public void seekTo(long positionMs) {
        impl.seekTo(positionMs);
    }

    public void release() {
        impl.release();
    }

    /**
     * The position is returned as an int.
     */
    public int getCurrentPosition() {
        return impl.getCurrentPosition();
    }

    public ArrayList<ArrayList<String>> getRendererTracks() {
        return impl.getRendererTracks();
    }

    /**
     * Renderer and track indices are passed as given.
     */
    public int selectRendererTrack(int rendererIndex, int trackIndex) {
        return impl.selectRendererTrack(rendererIndex, trackIndex);
    }

    public int resetRendererTrackSelection(int rendererIndex) {
        return impl.resetRendererTrackSelection(rendererIndex);
    }

    public void updateTrackSelectionParameters() {
        impl.updateTrackSelectionParameters();
    }

    public void toggleClosedCaptions(boolean disabled) {
        impl.toggleClosedCaptions(disabled);
    }

    public void newToggleClosedCaptions(boolean disabled) {
        impl.newToggleClosedCaptions(disabled);
    }

    /**
     * The bitrate estimate, targeted bitrate and hijack switch carry the same names as
     * FakeBandwidthMeter's methods and are forwarded unchanged.
     */
    public long getBitrateEstimate() {
        return impl.getBitrateEstimate();
    }

    public void setTargetedBitrate(Double bitrate) {
        impl.setTargetedBitrate(bitrate);
    }

    public void setHijackBitrateEstimate(boolean hijack) {
        impl.setHijackBitrateEstimate(hijack);
    }

    /**
     * The scan covers numChannels channels from startChannel; its progress goes to the callback
     * set through setScanProgressCallback.
     */
    public void startScan(int startChannel, int numChannels) {
        impl.startScan(startChannel, numChannels);
    }

    public void cancelScan() {
        impl.cancelScan();
    }

    public void setScanProgressCallback(DvbTIngester.ScanProgressCallback callback) {
        impl.setScanProgressCallback(callback);
    }

    /**
     * The callback receives the carrier status; the boolean is the impl's own result.
     */
    public boolean getCarrierStatus(DvbTIngester.CarrierStatusCallback callback) {
        return impl.getCarrierStatus(callback);
    }
}
