/*
 * Wraps a SimpleExoPlayer for a host player object and exposes play, pause, seek, track and
 * caption controls plus DVB scan entry points. playVideo releases any earlier player and builds a
 * new one from the host's tuning fields: a bandwidth meter, an adaptive track selector, a load
 * control, a DRM session manager and a renderers factory. It then picks a media source from the
 * URI (multicast igmp, DVB, or HLS/DASH over HTTP), prepares it and starts playback. An
 * AnalyticsListener turns each player event into calls on the registered callbacks and log lines
 * stamped with the playback position in seconds. The track methods edit a shared parametersBuilder
 * and push it to trackSelector, while the DVB ingester is created lazily and kept across
 * playbacks.
 */
package com.teltafen.exoplayer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.id3.ApicFrame;
import com.google.android.exoplayer2.metadata.id3.CommentFrame;
import com.google.android.exoplayer2.metadata.id3.GeobFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.PriorityTaskManager;
import com.teltafen.tvepg.config.Config;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class IcomExoPlayerImpl implements MediaController.MediaPlayerControl {
    /**
     * The host object. It supplies the tuning values read when the player is built (buffer sizes,
     * track selector thresholds, DRM licence URL, user agent, load-error defaults) and the print
     * flags that gate verbose logging in the listener. It also receives the DVB ingester's channel
     * list.
     */
    private IcomExoPlayer parent;
    /**
     * Shared formatter for getTimeString. The US locale fixes the decimal separator to a point,
     * two fraction digits are forced and grouping is off, so 1234500 ms becomes "1234.50" rather
     * than "1,234.50".
     */
    private static final NumberFormat TIME_FORMAT;
    private DefaultTrackSelector trackSelector;
    /**
     * Mutable builder that toggleClosedCaptions, selectRendererTrack and
     * resetRendererTrackSelection edit and push back to trackSelector.
     * updateTrackSelectionParameters replaces it on each playVideo, so overrides made during one
     * playback do not carry into the next. It is null until the first playVideo.
     */
    private DefaultTrackSelector.ParametersBuilder parametersBuilder;
    /**
     * Upper bound on how many periods, and separately how many windows, onTimelineChanged prints;
     * longer lists end with a "..." line.
     */
    private static final int MAX_TIMELINE_ITEM_LINES = 3;
    static
    {
        TIME_FORMAT = NumberFormat.getInstance(Locale.US);
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
        TIME_FORMAT.setGroupingUsed(false);
    }

    /**
     * Only stores the host. The player and its components are created later by playVideo, so the
     * playback methods have nothing to act on before that.
     */
    IcomExoPlayerImpl(final IcomExoPlayer parent)
    {
        this.parent = parent;
    }


    /**
     * The main callback is called without null checks from almost every listener handler and from
     * several control methods, so it must be set before playVideo.
     */
    void setCallback(final IcomExoPlayer.IcomExoPlayerCallback callback)
    {
        this.callback = callback;
    }
    /**
     * This and the decoder, DRM, player and trick-mode callbacks are checked for null at every
     * use, so leaving one unset only drops those notifications while the log lines are still
     * written.
     */
    void setAudioCallback(final IcomExoPlayer.IcomAudioCallback callback)
    {
        this.audioCallback = callback;
    }
    void setDecoderCallback(final IcomExoPlayer.IcomDecoderCallback callback)
    {
        this.decoderCallback = callback;
    }
    void setDrmCallback(final IcomExoPlayer.IcomDrmCallback callback)
    {
        this.drmCallback = callback;
    }
    void setPlayerCallback(final IcomExoPlayer.IcomPlayerCallback callback)
    {
        this.playerCallback = callback;
    }
    void setTrickModeCallback(final IcomExoPlayer.IcomTrickModeCallback callback)
    {
        this.trickModeCallback = callback;
    }
    /**
     * playPause and playVideo use the view without a null check. playVideo attaches the new player
     * to it and sets its seek increments, so the view must be set first.
     */
    void setPlayer(final PlayerView player)
    {
        playerView = player;
    }
    private IcomExoPlayer.IcomExoPlayerCallback callback;
    private IcomExoPlayer.IcomDecoderCallback decoderCallback;
    private IcomExoPlayer.IcomAudioCallback audioCallback;
    private IcomExoPlayer.IcomDrmCallback drmCallback;
    private IcomExoPlayer.IcomPlayerCallback playerCallback;
    /**
     * Read on every call of the load-error policy built by getLoadErrorHandlingPolicy, so setting
     * it after playback has started still affects later load errors.
     */
    private IcomExoPlayer.IcomLoadErrorPolicyCallback loadErrorPolicyCallback;
    private IcomExoPlayer.IcomTrickModeCallback trickModeCallback;
    private PlayerView playerView;


    /**
     * Only the DVB branch of playVideo assigns this; the other branches build their data source
     * factories locally.
     */
    private DataSource.Factory dataSourceFactory;
    private LoadControl loadControl;
    private BandwidthMeter bandwidthMeter;

    /**
     * Scratch objects that onTimelineChanged fills through getPeriod and getWindow instead of
     * allocating one per entry. playVideo recreates them before the listener is attached.
     */
    private Timeline.Window window;
    private Timeline.Period period;

    /**
     * Null before the first playVideo and after release. playPause, stop, resume and pause return
     * early while it is null.
     */
    private SimpleExoPlayer exoPlayer = null;
    /**
     * Created lazily by playVideo's DVB branch or by the scan methods and not cleared by release,
     * so scan state and the channel list survive across playbacks.
     */
    DvbTIngester dvbTIngester = null;

    /**
     * Rebuilt by getDrmSessionManager on each playVideo and handed to the player factory.
     */
    @Nullable private DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
    private PriorityTaskManager priorityTaskManager = null;
    /**
     * Replaced with a new Handler in playVideo. The bandwidth meter posts its events through it,
     * so they run on the looper of the thread that called playVideo.
     */
    public Handler handler = new Handler();
    /**
     * Holds one inner list of Format log strings per track group, filled by onTracksChanged. A
     * list is added per group and renderers without groups are skipped. The outer index therefore
     * matches the renderer index only when every earlier renderer has exactly one group.
     */
    private ArrayList<ArrayList<String>> rendererTracks = new ArrayList<>(0);

    /**
     * Handed to the bandwidth meter in playVideo. It only logs each sample, and only while the
     * host's printBandwidthMeterMessages flag is set.
     */
    public BandwidthMeter.EventListener bandwidthMeterListener = new BandwidthMeter.EventListener()
    {
        @Override
        public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
            if (parent.printBandwidthMeterMessages) {
                callback.displayLog("onBandwidthSample: elapsedMs " + elapsedMs + ", bytes " + bytes + ", bitrate " + bitrate);

            }

        }
    };

    /**
     * Attached to each new player in playVideo. Every handler converts the event's
     * currentPlaybackPositionMs to seconds (12345 ms gives 12.345) and forwards the event to the
     * matching callback. It then writes a log line prefixed by getEventTimeString, and most
     * handlers also push a short line to displayLog.
     */
    private AnalyticsListener analyticsListener = new AnalyticsListener() {

        // The main callback gets one call per recognised state; the playWhenReady flag only
        // appears in the log line.
        @Override
        public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {

            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            String s="Unknown";
            // Each of the four player states has its own callback. Any other value leaves the
            // label "Unknown" and calls no callback, but is still logged.
            switch (playbackState)
            {
                case Player.STATE_IDLE:
                    s = "Idle";
                    callback.playbackStateIdle(eventSeconds);
                    break;

                case Player.STATE_BUFFERING:
                    s = "Buffering";
                    callback.playbackStateBuffering(eventSeconds);
                    break;

                case Player.STATE_READY:
                    s = "Ready";
                    callback.playbackStateReady(eventSeconds);
                    break;

                case Player.STATE_ENDED:
                    s = "Ended";
                    callback.playbackStateEnded(eventSeconds);

                    break;

                default:
                    break;
            }
            callback.log(getEventTimeString(eventSeconds) + "Player State Changed to "+s+", playWhenReady flag is " + playWhenReady);
        }

        // Forwards the change reason to the player callback, logs it, and when the host asks for
        // it also dumps the current timeline's periods and windows.
        @Override
        public void onTimelineChanged(EventTime eventTime, int reason) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            String reasonString="Unknown";

            // The default branch covers unrecognised reasons: it reports timelineChangedUnknown
            // while the label stays "Unknown".
            switch (reason)
            {
                case Player.TIMELINE_CHANGE_REASON_PREPARED:
                    reasonString = "Prepared";
                    if (playerCallback != null)
                        playerCallback.timelineChangedPrepared(eventSeconds);
                    break;

                case Player.TIMELINE_CHANGE_REASON_RESET:
                    reasonString = "Reset";
                    if (playerCallback != null)
                        playerCallback.timelineChangedReset(eventSeconds);
                    break;

                case Player.TIMELINE_CHANGE_REASON_DYNAMIC:
                    reasonString = "Dynamic";
                    if (playerCallback != null)
                        playerCallback.timelineChangedDynamic(eventSeconds);
                    break;

                default:
                    if (playerCallback != null)
                        playerCallback.timelineChangedUnknown(eventSeconds);

                    break;
            }
            callback.log(getEventTimeString(eventSeconds) + "Timeline Canged - reason is " + reasonString);

            // The dump reads the player's current timeline rather than one carried by the event,
            // and fills the window and period objects created by playVideo.
            if (parent.printTimelineChangedMessages)
            {
                Timeline timeline = exoPlayer.getCurrentTimeline();
                int periodCount = timeline.getPeriodCount();
                int windowCount = timeline.getWindowCount();

                callback.log( "sourceInfo [periodCount=" + periodCount + ", windowCount="
                        + windowCount );

                // Prints at most MAX_TIMELINE_ITEM_LINES entries: with 5 periods, periods 0 to 2
                // are listed and a "..." line follows.
                for (int i = 0; i < Math.min(periodCount, MAX_TIMELINE_ITEM_LINES); i++) {
                    timeline.getPeriod(i, period);
                    callback.log( "  period [" + getTimeString(period.getDurationMs()) + "]");
                }


                if (periodCount > MAX_TIMELINE_ITEM_LINES) {
                    callback.log( "  ...");
                }

                for (int i = 0; i < Math.min(windowCount, MAX_TIMELINE_ITEM_LINES); i++) {
                    timeline.getWindow(i, window);
                    // Each window line shows its duration in seconds ("?" when unset), whether it
                    // is seekable and whether it is dynamic.
                    callback.log("  window [" + getTimeString(window.getDurationMs()) + ", "
                            + window.isSeekable + ", " + window.isDynamic + "]");
                }
                if (windowCount > MAX_TIMELINE_ITEM_LINES) {
                    callback.log( "  ...");
                }
                callback.log( "]");
            }
        }

        @Override
        public void onPositionDiscontinuity(EventTime eventTime, int reason) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            String displayMessage = getEventTimeString(eventSeconds) + "Position Discontinuity - reason is ";
            String reasonString="Unknown";

            // Five known reasons each map to a label and a dedicated callback; anything else goes
            // to positionDiscontinuityUnknown with the label "Unknown".
            switch (reason)
            {
                case Player.DISCONTINUITY_REASON_PERIOD_TRANSITION:
                    reasonString = "Period Transition";
                    if (playerCallback != null)
                        playerCallback.positionDiscontinuityPeriodTransition(eventSeconds);
                    break;

                case Player.DISCONTINUITY_REASON_SEEK:
                    reasonString = "Seek";
                    if (playerCallback != null)
                        playerCallback.positionDiscontinuitySeek(eventSeconds);
                    break;

                case Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT:
                    reasonString = "Seek Adjustment";
                    if (playerCallback != null)
                        playerCallback.positionDiscontinuitySeekAdjustment(eventSeconds);
                    break;

                case Player.DISCONTINUITY_REASON_AD_INSERTION:
                    reasonString = "Ad Insertion";
                    if (playerCallback != null)
                        playerCallback.positionDiscontinuityAdInsertion(eventSeconds);
                    break;

                case Player.DISCONTINUITY_REASON_INTERNAL:
                    reasonString = "Internal Problem";
                    if (playerCallback != null)
                        playerCallback.positionDiscontinuityInternalProblem(eventSeconds);
                    break;

                default:
                    if (playerCallback != null)
                        playerCallback.positionDiscontinuityUnknown(eventSeconds);
                    break;
            }
            displayMessage += reasonString;
            callback.log(displayMessage);
        }

        // Seek start and seek completion go to the trick-mode callback, not the player callback,
        // and both are logged.
        @Override
        public void onSeekStarted(EventTime eventTime) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (trickModeCallback != null)
                trickModeCallback.seekStarted(eventSeconds);
            String displayMessage = getEventTimeString(eventSeconds) + "Seek Started";
            callback.log( displayMessage );
        }

        @Override
        public void onSeekProcessed(EventTime eventTime) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (trickModeCallback != null)
                trickModeCallback.seekProcessed(eventSeconds);
            String displayMessage = getEventTimeString(eventSeconds) + "Seek Processed";
            callback.log( displayMessage );
        }

        // The whole PlaybackParameters object goes to the callback; the log line shows only its
        // pitch and speed.
        @Override
        public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (playerCallback != null)
                playerCallback.playbackParametersChanged(eventSeconds, playbackParameters);
            String displayMessage = getEventTimeString(eventSeconds) + "Playbeck Parameters Changed: pitch " + playbackParameters.pitch+ ", speed " + playbackParameters.speed;
            callback.log( displayMessage );
        }

        // Repeat mode and shuffle mode changes are only forwarded. No log line is written for
        // either, and shuffle goes to the trick-mode callback.
        @Override
        public void onRepeatModeChanged(EventTime eventTime, int repeatMode) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;

            if (playerCallback != null)
                playerCallback.repeatModeChanged(eventSeconds, repeatMode);
        }

        @Override
        public void onShuffleModeChanged(EventTime eventTime, boolean shuffleModeEnabled) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (trickModeCallback != null)
                trickModeCallback.shuffleModeChanged(eventSeconds, shuffleModeEnabled);
        }

        @Override
        public void onLoadingChanged(EventTime eventTime, boolean isLoading) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;

            // Unlike most handlers, this one also passes the event's wall-clock realtimeMs to the
            // callback.
            callback.loadingChanged(eventSeconds, isLoading, eventTime.realtimeMs);
            getEventTimeString(eventSeconds);
            callback.log("Loading changed: "+isLoading);
        }

        @Override
        public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;

            String messageTime = getEventTimeString(eventSeconds);
            callback.displayLog(messageTime + " ExoPlayer Error: "+ error.toString());
            // Each branch calls the typed getter that matches error.type. In the renderer branch,
            // a cause with no message makes message.contains throw. The catch then logs that
            // exception, and no error callback fires for this error.
            try {
                if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                    String message = error.getRendererException().getMessage();
                    callback.displayLog("VideoController.onPlayerError Renderer Error: " + message);
                    callback.log(messageTime + "VideoController.onPlayerError Renderer Error: " + message);

                    // Renderer failures are split by message text: messages containing "Decoder
                    // init failed" go to playerErrorDecoder, all others to playerErrorRenderer.
                    if(message.contains("Decoder init failed"))
                    {
                        callback.displayLog("onPlayerError: "+error +" Error Type: "+error.type);
                        callback.log(messageTime + "onPlayerError: "+error +" Error Type: "+error.type);
                        callback.playerErrorDecoder(eventSeconds, message);
                    }
                    else
                    {
                        callback.displayLog("onPlayerError: "+error +" Error Type: "+error.type);
                        callback.log(messageTime + "onPlayerError: "+error +" Error Type: "+error.type);
                        callback.playerErrorRenderer(eventSeconds, message);
                    }

                } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                    // Source errors report the source exception's message to playerErrorSource and
                    // log the exception itself.
                    String message = error.getSourceException().getMessage();
                    callback.displayLog("Video Playback Failed, No Video - " + error.getSourceException());
                    callback.log(messageTime + "Video Playback Failed, No Video - " + error.getSourceException());
                    callback.playerErrorSource(eventSeconds, message);

                    callback.displayLog("onPlayerError: "+error +" Error Type: "+error.type);
                    callback.log(messageTime + "onPlayerError: "+error +" Error Type: "+error.type);

                } else if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                    String message = error.getUnexpectedException().getMessage();
                    callback.displayLog("onPlayerError: "+error +" Error Type: "+error.type);
                    callback.log(messageTime + "onPlayerError: "+error +" Error Type: "+error.type);
                    callback.playerErrorUnknown(eventSeconds, message);
                    callback.displayLog("Video Playback Failed, Unexpected Error - " + error.getUnexpectedException());
                    callback.log(messageTime + "Video Playback Failed, Unexpected Error - " + error.getUnexpectedException());

                } else {
                    // Any other type goes to playerErrorOther with the ExoPlaybackException's own
                    // message.
                    callback.displayLog("onPlayerError: "+error +" Error Type: "+error.type);
                    callback.log(messageTime + "onPlayerError: "+error +" Error Type: "+error.type);
                    callback.playerErrorOther(eventSeconds, error.getMessage());
                }
            } catch (Exception e) {
                callback.log(messageTime + "onPlayerError:: Exception: " + e.getMessage() );
            }
        }

        @Override
        public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            String messageTime  = getEventTimeString(eventSeconds);
            callback.displayLog("Tracks Changed");
            callback.log(messageTime + " Tracks Changed" );
            if (parent.printTracksChangedMessages)
            {
                callback.log("onTracksChanged:" );
            }
            // The mapping comes from the track selector rather than the trackGroups argument, so
            // it follows the renderer mapping of the latest selection.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            // With no mapping yet, the callback is still notified, but rendererTracks keeps the
            // lists built on the previous change.
            if (mappedTrackInfo == null) {
                if (parent.printTracksChangedMessages) {
                    callback.log("Tracks []");
                }
                callback.onTracksChanged(eventSeconds);
                return;
            }
            if (parent.printTracksChangedMessages) {
                callback.log("Tracks [" );
            }
            // Log tracks associated to renderers.
            rendererTracks = new ArrayList<>(0);
            // Renderers with no track groups are skipped entirely and add nothing to
            // rendererTracks.
            for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.length; rendererIndex++) {
                ArrayList<String> trackStrings = new ArrayList<>(0);

                TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                // The selection for a renderer can be null, for example when the renderer is
                // disabled. getTrackStatusString and the metadata check below both handle that.
                TrackSelection trackSelection = trackSelections.get(rendererIndex);
                if (rendererTrackGroups.length > 0) {
                    if (parent.printTracksChangedMessages) {
                        callback.log( "  Renderer:" + rendererIndex + " [");
                    }
                    for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
                        TrackGroup trackGroup = rendererTrackGroups.get(groupIndex);
                        // Groups with fewer than two tracks print "N/A", since there is nothing to
                        // adapt between.
                        String adaptiveSupport =
                                getAdaptiveSupportString(
                                        trackGroup.length,
                                        mappedTrackInfo.getAdaptiveSupport(rendererIndex, groupIndex, false));
                        if (parent.printTracksChangedMessages) {
                            callback.log("    Group:" + groupIndex + ", adaptive_supported="
                                    + adaptiveSupport + " [");
                        }
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                            // "[X]" marks a track only if this renderer's selection is on this
                            // same group object and contains the track index.
                            String status = getTrackStatusString(trackSelection, trackGroup, trackIndex);
                            String formatSupport =
                                    getFormatSupportString(
                                            mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex));
                            String trackString = Format.toLogString(trackGroup.getFormat(trackIndex));
                            if (parent.printTracksChangedMessages) {
                                callback.log( "      " + status + " Track:" + trackIndex + ", "
                                        + trackString + ", supported=" + formatSupport);
                            }
                            // Strings are collected whether or not printing is enabled, so
                            // getRendererTracks works with logging off.
                            trackStrings.add(trackString);
                        }
                        if (parent.printTracksChangedMessages)
                            callback.log( "    ]" );

                        rendererTracks.add(trackStrings);
                    }
                    // Only the first selected format that carries metadata is printed; the break
                    // stops the scan after it.
                    if (trackSelection != null) {
                        for (int selectionIndex = 0; selectionIndex < trackSelection.length();
                                selectionIndex++) {
                            Metadata metadata = trackSelection.getFormat(selectionIndex).metadata;
                            if (metadata != null) {
                                if (parent.printTracksChangedMessages)
                                    callback.log("    Metadata [");
                                // printMetadata writes through displayLog regardless of
                                // printTracksChangedMessages; only the bracket lines around it are
                                // gated.
                                printMetadata(metadata, "      ");
                                if (parent.printTracksChangedMessages)
                                    callback.log("    ]");

                                break;
                            }
                        }
                    }
                    if (parent.printTracksChangedMessages)
                        callback.log("  ]" );
                }
            }
            // Log tracks not associated with a renderer.
            TrackGroupArray unassociatedTrackGroups = mappedTrackInfo.getUnmappedTrackGroups();
            // Unmapped groups are only logged and are never added to rendererTracks. Every track
            // in them is shown as unselected with an unsupported type.
            if (unassociatedTrackGroups.length > 0) {
                if (parent.printTracksChangedMessages)
                    callback.log("  Renderer:None [");
                for (int groupIndex = 0; groupIndex < unassociatedTrackGroups.length; groupIndex++) {
                    if (parent.printTracksChangedMessages)
                        callback.log("    Group:" + groupIndex + " [");
                    TrackGroup trackGroup = unassociatedTrackGroups.get(groupIndex);
                    for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                        String status = getTrackStatusString(false);
                        String formatSupport =
                                getFormatSupportString(RendererCapabilities.FORMAT_UNSUPPORTED_TYPE);
                        String trackString = Format.toLogString(trackGroup.getFormat(trackIndex));
                        if (parent.printTracksChangedMessages)
                            callback.log( "      " + status + " Track:" + trackIndex + ", "
                                    + trackString + ", supported=" + formatSupport);
                    }
                    if (parent.printTracksChangedMessages)
                        callback.log("    ]");
                }
                if (parent.printTracksChangedMessages)
                    callback.log("  ]");

            }
            if (parent.printTracksChangedMessages)
                callback.log("]");

            // Notified after rendererTracks is rebuilt, so the callback can read getRendererTracks
            // for the new tracks.
            callback.onTracksChanged(eventSeconds);
        }

        @Override
        public void onLoadStarted(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;

            // Exceptions from reading the URI or from the callback are printed and swallowed, so
            // they do not escape into the player's event dispatch. The completed, canceled and
            // error handlers follow the same pattern.
            try {

                String uri = loadEventInfo.dataSpec.uri.toString();
                callback.loadStarted(eventSeconds, uri, loadEventInfo.elapsedRealtimeMs);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoadCompleted(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            // Completed, canceled and error reports all carry the URI, start time, load duration
            // in ms and bytes loaded. The error handler does not pass on the IOException or the
            // wasCanceled flag.
            try {
                String uri = loadEventInfo.dataSpec.uri.toString();
                callback.loadCompleted(eventSeconds, uri, loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        @Override
        public void onLoadCanceled(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            try {
                String uri = loadEventInfo.dataSpec.uri.toString();
                callback.loadCanceled(eventSeconds, uri, loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        @Override
        public void onLoadError(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            try {
                String uri = loadEventInfo.dataSpec.uri.toString();
                callback.loadError(eventSeconds, uri, loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onDownstreamFormatChanged(EventTime eventTime, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            // The media load data is forwarded unchanged to the decoder callback; the log and
            // displayLog lines carry only a fixed label.
            if (decoderCallback != null)
                decoderCallback.downstreamFormatChanged(eventSeconds, mediaLoadData);
            String displayMessage  = getEventTimeString(eventSeconds);
            callback.displayLog("Downstream Format Changed");
            displayMessage += "Downstream Format Changed";
            callback.log(displayMessage);

        }

        @Override
        public void onUpstreamDiscarded(EventTime eventTime, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;

            // The discarded media load data goes to the player callback unchanged.
            if (playerCallback != null)
                playerCallback.upstreamDiscarded(eventSeconds, mediaLoadData);
            String displayMessage  = getEventTimeString(eventSeconds);
            callback.displayLog("Upstream Discarded");

            displayMessage += "Upstream Discarded";
            callback.log(displayMessage);
        }

        @Override
        public void onMediaPeriodCreated(EventTime eventTime) {
            // Media period creation and release, and the start of reading, are forwarded to the
            // player callback with only a fixed log label.
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (playerCallback != null)
                playerCallback.mediaPeriodCreated(eventSeconds);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "Media Period Created";
            callback.log(displayMessage);

        }

        @Override
        public void onMediaPeriodReleased(EventTime eventTime) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (playerCallback != null)
                playerCallback.mediaPeriodReleased(eventSeconds);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "Media Period Released";
            callback.log(displayMessage);

        }

        @Override
        public void onReadingStarted(EventTime eventTime) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (playerCallback != null)
                playerCallback.readingStarted(eventSeconds);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "Reading Started";
            callback.log(displayMessage);

        }

        @Override
        public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            String displayMessage  = getEventTimeString(eventSeconds);
            // Only bitrateEstimate is forwarded; the total load time and byte count of the sample
            // are dropped.
            callback.newBitrateEstimate(eventSeconds, bitrateEstimate);

            displayMessage += "Bandwidth Estimate now " + bitrateEstimate;
            callback.log(displayMessage);
        }

        @Override
        public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            // The new surface size goes to the callback and to both log outputs as width x height.
            if (playerCallback != null)
                playerCallback.surfaceSizeChanged(eventSeconds, width, height);
            String displayMessage  = getEventTimeString(eventSeconds);
            callback.displayLog("Surface Size Changed to " + width +"x"+height);
            displayMessage += "Surface Size Changed to " + width +"x"+height;
            callback.log(displayMessage);
        }

        @Override
        public void onMetadata(EventTime eventTime, Metadata metadata) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            // The whole Metadata object goes to the callback. The log line only notes that
            // metadata arrived, unlike printMetadata, which lists entries.
            if (playerCallback != null)
                playerCallback.metadataNow(eventSeconds, metadata);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "Metadata";
            callback.log(displayMessage);
        }

        @Override
        public void onDecoderEnabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;

            String displayMessage  = getEventTimeString(eventSeconds);
            // Each decoder handler splits on trackType: video, audio, and every other track type,
            // which is reported through the Unknown callbacks.
            if ( trackType == C.TRACK_TYPE_VIDEO ) {
                if (decoderCallback != null)
                    decoderCallback.VideoDecoderEnabled(eventSeconds, decoderCounters);
                callback.displayLog("Video Decoder Enabled: "+ decoderCounters);
                displayMessage += "Video Decoder Enabled: "+ decoderCounters;
                callback.log(displayMessage);
            } else if ( trackType == C.TRACK_TYPE_AUDIO ) {
                if (decoderCallback != null)
                    decoderCallback.AudioDecoderEnabled(eventSeconds, decoderCounters);
                callback.displayLog("Audio Decoder Enabled: "+ decoderCounters);
                displayMessage += "Audio Decoder Enabled: "+ decoderCounters;
                callback.log(displayMessage);
            } else {
                if (decoderCallback != null)
                    decoderCallback.UnknownDecoderEnabled(eventSeconds, decoderCounters);
                callback.displayLog("Unknown Decoder Enabled: "+ decoderCounters);
                displayMessage += "Unknown Decoder Enabled: "+ decoderCounters;
                callback.log(displayMessage);

            }

        }

        @Override
        public void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;

            String displayMessage  = getEventTimeString(eventSeconds);
            if ( trackType == C.TRACK_TYPE_VIDEO ) {
                if (decoderCallback != null)
                    decoderCallback.VideoDecoderInitialized(eventSeconds, decoderName, initializationDurationMs);
                // The time reported is the decoder's initialisation duration in milliseconds, as
                // passed by the player.
                displayMessage += " Video Decoder " + decoderName + " Initialized in " + initializationDurationMs + " ms.";
                callback.log(displayMessage);
            } else if ( trackType == C.TRACK_TYPE_AUDIO ) {
                if (decoderCallback != null)
                    decoderCallback.AudioDecoderInitialized(eventSeconds, decoderName, initializationDurationMs);
                displayMessage += "Audio Decoder " + decoderName + " Initialized in " + initializationDurationMs + " ms.";
                callback.log(displayMessage);
            } else {
                if (decoderCallback != null)
                    decoderCallback.UnknownDecoderInitialized(eventSeconds, decoderName, initializationDurationMs);
                displayMessage += "Unknown Decoder " + decoderName + "Initialized in " + initializationDurationMs + " ms.";
                callback.log(displayMessage);
            }

        }

        @Override
        public void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;

            String displayMessage = getEventTimeString(eventSeconds);
            // Video format changes report the mime type and frame size and audio changes only the
            // mime type. Other track types reach only the log, not displayLog.
            if (trackType == C.TRACK_TYPE_VIDEO) {
                if (decoderCallback != null)
                    decoderCallback.VideoDecoderInputFormatChanged(eventSeconds, format);
                callback.displayLog("Video Format Changed: MimeType: " + format.sampleMimeType + ", [" + format.width + ", " + format.height + " ]");
                displayMessage += "Video Format Changed: MimeType: " + format.sampleMimeType + ", [" + format.width + ", " + format.height + " ]";
                callback.log(displayMessage);
            } else if (trackType == C.TRACK_TYPE_AUDIO) {
                if (decoderCallback != null)
                    decoderCallback.AudioDecoderInputFormatChanged(eventSeconds, format);
                callback.displayLog("Audio Format Changed: MimeType: " + format.sampleMimeType);
                displayMessage += "Audio Format Changed: MimeType: " + format.sampleMimeType;
                callback.log(displayMessage);
            } else {
                if (decoderCallback != null)
                    decoderCallback.UnknownDecoderInputFormatChanged(eventSeconds, format);
                displayMessage += " Format changed on unknown decoder";
                callback.log(displayMessage);
            }


        }

        @Override
        public void onDecoderDisabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
            // Disabling mirrors onDecoderEnabled, passing the decoder counters as they stand when
            // the decoder is disabled.
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;

            String displayMessage  = getEventTimeString(eventSeconds);
            if ( trackType == C.TRACK_TYPE_VIDEO ) {
                if (decoderCallback != null)
                    decoderCallback.VideoDecoderDisabled(eventSeconds, decoderCounters);
                callback.displayLog("Video Decoder Disabled: "+ decoderCounters);
                displayMessage += "Video Decoder Disabled: "+ decoderCounters;
                callback.log(displayMessage);
            } else if ( trackType == C.TRACK_TYPE_AUDIO ) {
                if (decoderCallback != null)
                    decoderCallback.AudioDecoderDisabled(eventSeconds, decoderCounters);
                callback.displayLog("Audio Decoder Disabled: "+ decoderCounters);
                displayMessage += "Audio Decoder Disabled: "+ decoderCounters;
                callback.log(displayMessage);
            } else {
                if (decoderCallback != null)
                    decoderCallback.UnknownDecoderDisabled(eventSeconds, decoderCounters);
                callback.displayLog("Unknown Decoder Disabled: "+ decoderCounters);
                displayMessage += "Unknown Decoder Disabled: "+ decoderCounters;
                callback.log(displayMessage);
            }

        }

        @Override
        public void onAudioSessionId(EventTime eventTime, int audioSessionId) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            // Audio session id changes, audio attribute changes and underruns go to the audio
            // callback when one is set.
            if (audioCallback != null)
                audioCallback.audioSessionId(eventSeconds, audioSessionId);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "Audio Session Id changed to " + audioSessionId;
            callback.log(displayMessage);
        }

        @Override
        public void onAudioAttributesChanged(EventTime eventTime, AudioAttributes audioAttributes) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (audioCallback != null)
                audioCallback.audioAttributesChanged(eventSeconds, audioAttributes);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "Audio Attributes Changed";
            callback.log(displayMessage);

        }

        @Override
        public void onVolumeChanged(EventTime eventTime, float volume) {
            // Volume changes are forwarded to the player callback only and are not logged.
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (playerCallback != null)
                playerCallback.volumeChanged(eventSeconds, volume);
        }

        @Override
        public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            // The buffer size is in bytes; the buffer duration and the time since the last feed
            // are in milliseconds.
            if (audioCallback != null)
                audioCallback.audioUnderrrun(eventSeconds, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "Audio Underrrun: ";
            displayMessage += " Buffer Size " + bufferSize;
            displayMessage += " Buffer Time " + bufferSizeMs +" ms," ;
            displayMessage += " Time Since Last Feed " + elapsedSinceLastFeedMs +" ms." ;

            callback.log(displayMessage);
        }

        @Override
        public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            // Reports how many frames were dropped over the elapsedMs span given by the player.
            if (playerCallback != null)
                playerCallback.droppedVideoFrames(eventSeconds, droppedFrames, elapsedMs);
            String displayMessage  = getEventTimeString(eventSeconds);
            callback.displayLog("Dropped Video Frames: " + droppedFrames +" frames, over "+elapsedMs+"ms");
            displayMessage += "Dropped Video Frames: " + droppedFrames +" frames, over "+elapsedMs+"ms";
            callback.log(displayMessage);
        }

        @Override
        public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            // The unapplied rotation and the pixel aspect ratio are forwarded as given, for the
            // receiver to apply.
            if (playerCallback != null)
                playerCallback.videoSizeChanged(eventSeconds, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            String displayMessage  = getEventTimeString(eventSeconds);
            callback.displayLog("Video Size Changed: width" + width + ", height "+height+ ", rotation "+unappliedRotationDegrees +", pixel aspect "+pixelWidthHeightRatio);
            displayMessage = displayMessage + "Video Size Changed: width" + width + ", height "+height+ ", rotation "+unappliedRotationDegrees +", pixel aspect "+pixelWidthHeightRatio;
            callback.log(displayMessage);
        }

        @Override
        public void onRenderedFirstFrame(EventTime eventTime, @Nullable Surface surface) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            // First-frame rendering goes to the player callback; the surface argument is not used.
            if (playerCallback != null)
                playerCallback.renderedFirstFrame(eventSeconds);
            String displayMessage  = getEventTimeString(eventSeconds);
            callback.displayLog("Rendered first frame");
            displayMessage = displayMessage + "Rendered first frame";
            callback.log(displayMessage);
        }

        @Override
        public void onDrmSessionAcquired(EventTime eventTime) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            // Each DRM handler routes to drmCallback behind the same null check and writes one log
            // line; session manager errors also pass the exception on.
            if (drmCallback != null)
                drmCallback.drmSessionAcquired(eventSeconds);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "DRM Session Acquired";
            callback.log(displayMessage);
        }

        @Override
        public void onDrmKeysLoaded(EventTime eventTime) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (drmCallback != null)
                drmCallback.drmKeysLoaded(eventSeconds);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "DRM Keys Loaded";
            callback.log(displayMessage);

        }

        @Override
        public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (drmCallback != null)
                drmCallback.drmSessionManagerError(eventSeconds, error);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "DRM Session Manager Error: " + error.toString();
            callback.log(displayMessage);
        }

        @Override
        public void onDrmKeysRestored(EventTime eventTime) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (drmCallback != null)
                drmCallback.drmKeysRestored(eventSeconds);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "DRM Keys Restored";
            callback.log(displayMessage);
        }

        @Override
        public void onDrmKeysRemoved(EventTime eventTime) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (drmCallback != null)
                drmCallback.drmKeysRemoved(eventSeconds);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "DRM Keys Removed";
            callback.log(displayMessage);

        }

        @Override
        public void onDrmSessionReleased(EventTime eventTime) {
            double eventSeconds = eventTime.currentPlaybackPositionMs / 1000.0;
            if (drmCallback != null)
                drmCallback.drmSessionReleased(eventSeconds);
            String displayMessage  = getEventTimeString(eventSeconds);
            displayMessage += "DRM Session Released";
            callback.log(displayMessage);

        }

        // C.TIME_UNSET becomes "?". Otherwise milliseconds are divided as a float and formatted
        // with TIME_FORMAT, so 90000 gives "90.00".
        private String getTimeString(long timeMs) {
            return timeMs == C.TIME_UNSET ? "?" : TIME_FORMAT.format((timeMs) / 1000f);
        }

        private String getStateString(int state) {
            switch (state) {
                case Player.STATE_BUFFERING:
                    return "Buffering";
                case Player.STATE_ENDED:
                    return "Ended";
                case Player.STATE_IDLE:
                    return "Idle";
                case Player.STATE_READY:
                    return "Ready";
                default:
                    return "Unknown State";
            }
        }

        // The group is compared by reference, so a selection on a different group object with the
        // same formats does not count as selecting this track.
        private String getTrackStatusString(@Nullable TrackSelection selection, TrackGroup group, int trackIndex) {
            return getTrackStatusString(
                    selection != null
                            && selection.getTrackGroup() == group
                            && selection.indexOf(trackIndex) != C.INDEX_UNSET);
        }

        // The specific frame types are tested before Id3Frame, which they extend and which would
        // otherwise catch them all and print only the id. Entries of any type not listed print
        // nothing.
        private void printMetadata( Metadata metadata, String prefix)
        {
            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof TextInformationFrame) {
                    TextInformationFrame textInformationFrame = (TextInformationFrame) entry;
                    callback.displayLog(prefix + String.format("%s: value=%s", textInformationFrame.id, textInformationFrame.value));
                } else if (entry instanceof UrlLinkFrame) {
                    UrlLinkFrame urlLinkFrame = (UrlLinkFrame) entry;
                    callback.displayLog(prefix + String.format("%s: url=%s", urlLinkFrame.id, urlLinkFrame.url));
                } else if (entry instanceof PrivFrame) {
                    PrivFrame privFrame = (PrivFrame) entry;
                    callback.displayLog(prefix + String.format("%s: owner=%s", privFrame.id, privFrame.owner));
                } else if (entry instanceof GeobFrame) {
                    GeobFrame geobFrame = (GeobFrame) entry;
                    callback.displayLog(prefix + String.format("%s: mimeType=%s, filename=%s, description=%s",
                            geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
                } else if (entry instanceof ApicFrame) {
                    ApicFrame apicFrame = (ApicFrame) entry;
                    callback.displayLog(prefix + String.format("%s: mimeType=%s, description=%s",
                            apicFrame.id, apicFrame.mimeType, apicFrame.description));
                } else if (entry instanceof CommentFrame) {
                    CommentFrame commentFrame = (CommentFrame) entry;
                    callback.displayLog(prefix + String.format("%s: language=%s, description=%s", commentFrame.id,
                            commentFrame.language, commentFrame.description));
                } else if (entry instanceof Id3Frame) {
                    Id3Frame id3Frame = (Id3Frame) entry;
                    callback.displayLog(prefix + String.format("%s", id3Frame.id));
                }
                else if (entry instanceof EventMessage)
                {
                    EventMessage emsg = (EventMessage) entry;
                    // EventMessage lines format the numeric id with the default locale.
                    callback.displayLog(prefix + String.format(Locale.getDefault(),"EMSG: scheme=%s, id=%d, value=%s",
                            emsg.schemeIdUri, emsg.id, emsg.value));
                }
            }
        }

        private String getTrackStatusString(boolean enabled) {
            // The bracketed mark lines up with the "Track:" column in the track dump.
            return enabled ? "[X]" : "[ ]";
        }

        private String getAdaptiveSupportString(int trackCount, int adaptiveSupport) {
            // The track count check comes first, so a single-track group gives "N/A" whatever the
            // renderer reports.
            if (trackCount < 2) {
                return "N/A";
            }
            switch (adaptiveSupport) {
                case RendererCapabilities.ADAPTIVE_SEAMLESS:
                    return "YES";
                case RendererCapabilities.ADAPTIVE_NOT_SEAMLESS:
                    return "YES_NOT_SEAMLESS";
                case RendererCapabilities.ADAPTIVE_NOT_SUPPORTED:
                    return "NO";
                default:
                    return "?";
            }
        }

        private String getFormatSupportString(int formatSupport) {
            // Unrecognised support values give "?".
            switch (formatSupport) {
                case RendererCapabilities.FORMAT_EXCEEDS_CAPABILITIES:
                    return "NO_EXCEEDS_CAPABILITIES";
                case RendererCapabilities.FORMAT_HANDLED:
                    return "YES";
                case RendererCapabilities.FORMAT_UNSUPPORTED_SUBTYPE:
                    return "NO_UNSUPPORTED_TYPE";
                case RendererCapabilities.FORMAT_UNSUPPORTED_TYPE:
                    return "NO";
                default:
                    return "?";
            }
        }

    };

    /**
     * Right-aligns the seconds in a field ten characters wide with three decimals, using the
     * default locale. For example, 12.345 gives "[    12.345] ", and the trailing space separates
     * it from the message.
     */
    private String getEventTimeString(Double eventSeconds) {
        final String eventTimeString;
        eventTimeString = String.format("[%10.3f] ", eventSeconds);
        return eventTimeString;
    }

    /**
     * Drops the meter, selector and load control so playVideo builds fresh ones; the DVB ingester,
     * DRM session manager, handler and callbacks are kept. Afterwards, methods that use exoPlayer,
     * trackSelector or bandwidthMeter directly need another playVideo. Exceptions are printed and
     * swallowed.
     */
    void release() {
        try {

            if (exoPlayer != null)
            {
                // Seeks to the default position, stops, then releases. Nulling the reference
                // afterwards turns the guarded control methods into no-ops.
                exoPlayer.seekToDefaultPosition();
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
            }
            bandwidthMeter = null;

            trackSelector = null;
            loadControl = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Toggles play-when-ready and pairs it with the controller: pausing shows the controls and
     * resuming hides them. It needs playerView to be set.
     */
    void playPause() {
        if (exoPlayer != null == false)
            return;

        if (exoPlayer.getPlayWhenReady())
        {
            exoPlayer.setPlayWhenReady(false);
            playerView.showController();
        }
        else
        {
            exoPlayer.setPlayWhenReady(true);
            playerView.hideController();
        }
    }

    /**
     * Only clears play-when-ready. Unlike release, the player stays prepared at its position and
     * resume restarts it.
     */
    void stop() {
        if (exoPlayer != null == false)
            return;

        exoPlayer.setPlayWhenReady(false);
    }

    void resume() {
        if (exoPlayer != null == false)
            return;

        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        // The MediaController pause entry point; it clears play-when-ready only when it is set.
        if (exoPlayer != null == false)
            return;

        if (exoPlayer.getPlayWhenReady()) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Reads the player without a null check and narrows its long position to int, keeping the
        // low 32 bits. Positions past 2147483647 ms, about 24.8 days, wrap.
        return new Long(exoPlayer.getCurrentPosition()).intValue();
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void seekTo(int ms) {

    }

    @Override
    public void start() {

    }

    /**
     * Seeks only while play-when-ready is set, so a paused player ignores it. The offset is
     * seconds times 1000: at 100000 ms with seconds 30 the target is 130000 ms.
     */
    void skipFwd(long seconds) {
        callback.log("Skip Forward");
        if (exoPlayer.getPlayWhenReady())
        {
            long newPosition = exoPlayer.getCurrentPosition() + (seconds * 1000);
            exoPlayer.seekTo(newPosition);
        }
    }

    /**
     * Also active only while play-when-ready is set. The target is clamped at zero: at 45000 ms
     * with seconds 30 it seeks to 15000, while at 20000 ms or exactly 30000 ms it seeks to 0.
     */
    void skipBack(long seconds) {
        callback.log("Skip Back");
        if (exoPlayer.getPlayWhenReady())
        {
            long currentPos = exoPlayer.getCurrentPosition();
            if (currentPos > seconds * 1000)
            {
                long newPosition = currentPos - (seconds * 1000);
                exoPlayer.seekTo(newPosition);
            }
            else
            {
                exoPlayer.seekTo(0);
            }
        }
    }

    /**
     * Unlike skipFwd and skipBack, it seeks whether or not the player is playing. It needs a
     * player from playVideo.
     */
    void seekTo( long seekPositionMs )
    {
        callback.log("Seek To "+ seekPositionMs);
        exoPlayer.seekTo(seekPositionMs);
    }

    /**
     * Asks whichever meter getBandwidthMeter built. That meter exists only between playVideo and
     * release.
     */
    long getBitrateEstimate() {

        long estimatedBandiwdth = bandwidthMeter.getBitrateEstimate();
        callback.log("Get Bitrate Estimate returns " + estimatedBandiwdth);
        return estimatedBandiwdth;
    }


    /**
     * Disables or enables each text renderer that has tracks by editing the shared
     * parametersBuilder, pushing it once per matching renderer. Other overrides already in that
     * builder are kept. If the builder or selector is null, the exception is printed and nothing
     * changes.
     */
    void toggleClosedCaptions(boolean isDisabled) {
        try {
            if (exoPlayer != null) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                        if (mappedTrackInfo.getTrackGroups(i).length != 0) {
                            // The player's renderer index and the mapped info's renderer index
                            // refer to the same renderer, so the type check picks the right entry.
                            int trackType = exoPlayer.getRendererType(i);
                            if (trackType == C.TRACK_TYPE_TEXT) {
                                System.out.println("parametersBuilder.setRendererDisabled " + isDisabled);
                                parametersBuilder = parametersBuilder.setRendererDisabled(i, isDisabled);
                                trackSelector.setParameters(parametersBuilder);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Works from the selector's current Parameters rather than the shared parametersBuilder, so
     * its changes do not reach that builder. A later push of parametersBuilder by the other track
     * methods replaces them. It acts only on text renderers with at least one track group.
     */
    public void newToggleClosedCaptions(boolean isDisabled) {
        try {

            if (trackSelector != null) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    DefaultTrackSelector.Parameters params = trackSelector.getParameters();
                    DefaultTrackSelector.ParametersBuilder paramsBuilder = params.buildUpon();
                    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                        int trackType = mappedTrackInfo.getRendererType(i);
                        if ( trackType == C.TRACK_TYPE_TEXT) {
                            System.out.println("Text track");
                            TrackGroupArray groupArray = mappedTrackInfo.getTrackGroups(i);
                            if (groupArray.length > 0) {
                                TrackGroup centerGroup = groupArray.get(0);
                                DefaultTrackSelector.SelectionOverride override = params.getSelectionOverride(i, groupArray);
                                List availableSelections;
                                if (override == null)
                                {
                                    availableSelections = Collections.emptyList();
                                }
                                else
                                {
                                    availableSelections = Collections.singletonList(override);
                                }

                                // The override applied is always group 0, track 0 of this text
                                // renderer's groups.
                                override = new DefaultTrackSelector.SelectionOverride(0, 0);


                                // This renderer's overrides are cleared first, so the group-0
                                // override set below is its only one. The renderer is enabled or
                                // disabled in the same step. Undetermined-language text is then
                                // allowed and English preferred before the parameters are pushed.
                                paramsBuilder = paramsBuilder.clearSelectionOverrides(i).setRendererDisabled(i, isDisabled);
                                System.out.println("Renderer: " + i + " CC isDisabled:" + isDisabled);
                                System.out.println("Renderer: " + i + " CC Overrides:" + override.tracks);

                                paramsBuilder.setSelectionOverride(i, mappedTrackInfo.getTrackGroups(i), override);
                                paramsBuilder.setSelectUndeterminedTextLanguage(true);
                                paramsBuilder.setPreferredTextLanguage("eng");
                                trackSelector.setParameters(paramsBuilder);
                            }
                        }
                    }
                } else {
                    System.out.println("newToggleClosedCaptions Mappedtrackinfo Null " + mappedTrackInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live field. onTracksChanged assigns a new list each time, so a caller holding an
     * older reference keeps the old contents.
     */
    ArrayList<ArrayList<String>> getRendererTracks() { return rendererTracks; }

    /**
     * Returns 0 once the override is pushed, and -1 if anything throws, such as a null mapping
     * before tracks are known or an out-of-range renderer index. The override always names group
     * 0, so selectRendererTrack(1, 2) picks track 2 of renderer 1's first group.
     */
    int selectRendererTrack(final int rendererIndex, final int trackIndex) {
        int result = -1;
        try {
            MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
            TrackGroupArray trackGroups = info.getTrackGroups(rendererIndex);
            DefaultTrackSelector.SelectionOverride selectionOverride =  new DefaultTrackSelector.SelectionOverride(0, trackIndex);
            parametersBuilder.setSelectionOverride(rendererIndex, trackGroups, selectionOverride);
            trackSelector.setParameters(parametersBuilder);
            result = 0;
        } catch (Exception e) {
            callback.displayLog("Could not select track " + trackIndex + " on renderer " + rendererIndex);
        }
        return result;
    }

    /**
     * A negative index clears overrides on every renderer; otherwise only on the given one. It
     * returns 0 even when the reset fails, with failures shown only through displayLog, and does
     * nothing while parametersBuilder is null.
     */
    int resetRendererTrackSelection(final int rendererIndex) {
        try {
            if (rendererIndex < 0) {
                if (parametersBuilder != null) {
                    parametersBuilder.clearSelectionOverrides();
                    trackSelector.setParameters(parametersBuilder);
                }
            } else {
                if (parametersBuilder != null) {
                    parametersBuilder.clearSelectionOverrides(rendererIndex);
                    trackSelector.setParameters(parametersBuilder);
                }
            }
        } catch (Exception e) {
            callback.displayLog("Could not reset override for renderer " + rendererIndex);
        }
        return 0;
    }

    /**
     * Starts from a new builder filled from the host's trackSelector_* fields, so renderer
     * disables and overrides set earlier are dropped. It does nothing until getTrackSelector has
     * created the selector.
     */
    void updateTrackSelectionParameters() {
        if (trackSelector != null) {
            parametersBuilder = new DefaultTrackSelector.ParametersBuilder();
            parametersBuilder = parametersBuilder.setPreferredAudioLanguage(parent.trackSelector_preferredAudioLanguage);
            parametersBuilder = parametersBuilder.setPreferredTextLanguage(parent.trackSelector_preferredTextLanguage);
            parametersBuilder = parametersBuilder.setSelectUndeterminedTextLanguage(parent.trackSelector_selectUndeterminedTextLanguage);
            parametersBuilder = parametersBuilder.setForceLowestBitrate(parent.trackSelector_forceLowestBitrate);
            parametersBuilder = parametersBuilder.setAllowMixedMimeAdaptiveness(parent.trackSelector_allowMixedMimeAdaptiveness);
            parametersBuilder = parametersBuilder.setAllowNonSeamlessAdaptiveness(parent.trackSelector_allowNonSeamlessAdaptiveness);
            parametersBuilder = parametersBuilder.setMaxVideoSize(parent.trackSelector_maxVideoWidth, parent.trackSelector_maxVideoHeight);
            parametersBuilder = parametersBuilder.setMaxVideoBitrate(parent.trackSelector_maxVideoBitrate);
            parametersBuilder = parametersBuilder.setExceedVideoConstraintsIfNecessary(parent.trackSelector_exceedVideoConstraintsIfNecessary);
            parametersBuilder = parametersBuilder.setViewportSize(parent.trackSelector_viewportWidth, parent.trackSelector_viewportHeight, parent.trackSelector_orientationMayChange);
            trackSelector.setParameters(parametersBuilder.build());
        }
    }

    /**
     * Probes the device only for logging: whether the scheme is supported and its securityLevel
     * property, ignoring an UnsupportedSchemeException. The session manager is then built in every
     * case, with licence requests sent over HTTP to the host's licence URL using its user agent.
     * It is stored in the field as well as returned.
     */
    @Nullable
    private DrmSessionManager getDrmSessionManager() throws UnsupportedDrmException
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            callback.log("Widevine supported: " + MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID) );

            try {
                MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
                String widevineSecurityLevel = mediaDrm.getPropertyString("securityLevel");
                callback.log("Widevine Level: " + widevineSecurityLevel );
                callback.log("Widevine Url: " + parent.widevineLicenseUrl );
            } catch (UnsupportedSchemeException e) {
                //widevine not supported
            }
        }
        else
        {
            callback.log("Android OS too early for Widevine");
        }

        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(parent.dataSourceFactory_userAgent, null);
        // This local is the licence-request callback and hides the field of the same name, which
        // stays the listener-side DRM callback.
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(parent.widevineLicenseUrl, httpDataSourceFactory);
        drmSessionManager = new DefaultDrmSessionManager<>(C.WIDEVINE_UUID, FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID), drmCallback, null, true);
        return drmSessionManager;
    }

    /**
     * Returns a FakeBandwidthMeter when the host's useFakeBandwidthMeter flag is set. Otherwise it
     * builds a DefaultBandwidthMeter with the host's initial estimate and sliding-window weight.
     * Both report through the given handler and listener.
     */
    private BandwidthMeter getBandwidthMeter(final Handler handler, final BandwidthMeter.EventListener eventListener)
    {
        if (parent.useFakeBandwidthMeter)
        {
            return new FakeBandwidthMeter(handler, eventListener);
        }
        else
        {
            DefaultBandwidthMeter.Builder builder = new DefaultBandwidthMeter.Builder();
            builder = builder.setEventListener(handler, eventListener);
            builder = builder.setInitialBitrateEstimate(parent.bandwidthMeter_initialBitrateEstimage);
            builder = builder.setSlidingWindowMaxWeight(parent.bandwidthMeter_slidingWindowMaxWeight);
            return builder.build();
        }
    }

    /**
     * Only reaches a FakeBandwidthMeter; with a DefaultBandwidthMeter, or before playVideo has
     * built a meter, it does nothing.
     */
    public void setTargetedBitrate(Double targetBitrate)
    {
        if (bandwidthMeter != null)
        {
            if (bandwidthMeter instanceof FakeBandwidthMeter)
            {
                ((FakeBandwidthMeter) bandwidthMeter).setTargetedBitrate(targetBitrate);
            }
        }
    }

    /**
     * Same gating as setTargetedBitrate: the flag reaches only a FakeBandwidthMeter.
     */
    public void setHijackBitrateEstimate(boolean doHijack)
    {
        if (bandwidthMeter != null)
        {
            if (bandwidthMeter instanceof FakeBandwidthMeter)
            {
                ((FakeBandwidthMeter) bandwidthMeter).setHijackBitrateEstimate(doHijack);
            }
        }
    }

    /**
     * Builds adaptive track selections driven by the given meter and the host's quality-switch
     * thresholds, on the default clock. It stores the selector in trackSelector before calling
     * updateTrackSelectionParameters, which returns early while that field is null, so the order
     * matters.
     */
    private TrackSelector getTrackSelector(BandwidthMeter bandwidthMeter)
    {
        Clock clock = Clock.DEFAULT;
        TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(
                bandwidthMeter,
                parent.trackSelector_minDurationForQualityIncreaseMs,
                parent.trackSelector_maxDurationForQualityDecreaseMs,
                parent.trackSelector_minDurationToRetainAfterDiscardMs,
                parent.trackSelector_bandwidthFraction,
                parent.trackSelector_bufferedFractionToLiveEdgeForQualityIncrease,
                parent.trackSelector_minTimeBetweenBufferReevaluationMs,
                clock);

        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        updateTrackSelectionParameters();

        return trackSelector;
    }

    /**
     * On API 21 and later, logs every codec on the device and each mime type it supports, since
     * that MediaCodecList constructor needs that level. It then returns a renderers factory that
     * prefers extension renderers, with the host's allowed video joining time.
     */
    private RenderersFactory getRenderersFactory()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
                 for (MediaCodecInfo codecInfo : mediaCodecInfos) {
                        callback.log("Codec: " + codecInfo.getName());
                        for (String type : codecInfo.getSupportedTypes())
                            {
                                    callback.log("    " + type);
                                }
                    }
        }

        return new DefaultRenderersFactory(callback.getAppContext(), DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER, parent.renderer_allowedJoiningTimeMs);
    }

    /**
     * Builds a load control from the host's allocator, buffer duration, byte target and priority
     * settings, stores it in loadControl and returns it.
     */
    private LoadControl getLoadControl() {
        DefaultAllocator defaultAllocator = new DefaultAllocator(parent.defaultAllocator_trimOnReset, parent.defaultAllocator_individualAllocationSize, parent.defaultAllocator_initialAllocationCount);
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        loadControlBuilder = loadControlBuilder.setAllocator(defaultAllocator);
        loadControlBuilder = loadControlBuilder.setBufferDurationsMs(parent.loadControl_minBufferMs, parent.loadControl_maxBufferMs, parent.loadControl_bufferForPlaybackMs, parent.loadControl_bufferForPlaybackAfterRebufferMs);
        loadControlBuilder = loadControlBuilder.setTargetBufferBytes(parent.loadControl_targetBufferBytes);
        loadControlBuilder = loadControlBuilder.setPrioritizeTimeOverSizeThresholds(parent.loadControl_prioritizeTimeOverSizeThresholds);
        loadControlBuilder = loadControlBuilder.setPriorityTaskManager(priorityTaskManager);

        loadControl = loadControlBuilder.createDefaultLoadControl();
        return loadControl;
    }

    /**
     * Passes the meter as the transfer listener so HTTP transfers feed the bitrate estimate. The
     * cast needs the active meter to implement TransferListener, and bandwidthMeter must already
     * be built.
     */
    private DataSource.Factory getHttpDataSourceFactory() {
        return new DefaultHttpDataSourceFactory(parent.dataSourceFactory_userAgent, (TransferListener) bandwidthMeter, parent.dataSourceFactory_connectTimeoutMillis,
                parent.dataSourceFactory_readTimeoutMillis, parent.dataSourceFactory_allowCrossProtocolRedirects);
    }

    /**
     * Each method returns the host's default blacklist duration, retry delay or minimum retry
     * count unless loadErrorPolicyCallback is set; if it is, the callback's answer is used as is.
     * A new policy object is made for each media source factory.
     */
    private LoadErrorHandlingPolicy getLoadErrorHandlingPolicy()
    {
        LoadErrorHandlingPolicy result  = new LoadErrorHandlingPolicy(){
            @Override
            public long getBlacklistDurationMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount) {

                long blacklistDurationMs = parent.ldErrBlacklistDuration_ms;
                if (loadErrorPolicyCallback != null)
                    blacklistDurationMs = loadErrorPolicyCallback.getBlacklistDurationMsFor(dataType, loadDurationMs, exception, errorCount);
                return blacklistDurationMs;
            }

            @Override
            public long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount) {
                long retryDelayMsFor = parent.ldErrRetryDelay_ms;
                if (loadErrorPolicyCallback != null)
                    retryDelayMsFor = loadErrorPolicyCallback.getRetryDelayMsFor(dataType, loadDurationMs, exception, errorCount);
                return retryDelayMsFor;
            }

            @Override
            public int getMinimumLoadableRetryCount(int dataType) {
                int minLoadableRetryCount = parent.ldErrMinLoadableRetryCount;
                if (loadErrorPolicyCallback != null)
                    minLoadableRetryCount = loadErrorPolicyCallback.getMinimumLoadableRetryCount(dataType);
                return minLoadableRetryCount;
            }
        };
        return result;
    }
    public void setLoadErrorPolicyCallback(IcomExoPlayer.IcomLoadErrorPolicyCallback loadErrorPolicyCallback)
    {
        this.loadErrorPolicyCallback = loadErrorPolicyCallback;
    }
    /**
     * HLS playlists load through the given HTTP factory under the shared load-error policy.
     */
    private MediaSource getHlsMediaSource(String uriString, DataSource.Factory dataSourceFactory )
    {
        HlsMediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
        hlsMediaSourceFactory.setLoadErrorHandlingPolicy(getLoadErrorHandlingPolicy());
        return hlsMediaSourceFactory.createMediaSource(Uri.parse(uriString));
    }

    private MediaSource getDashMediaSource(String uriString, DataSource.Factory dataSourceFactory )
    {
        if (dataSourceFactory == null)
            getHttpDataSourceFactory();

        // One data source factory serves both the chunk loads and the manifest loads. The live
        // presentation delay comes from the host, whose override flag decides whether it replaces
        // the manifest's own value.
        DefaultDashChunkSource.Factory chunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);
        callback.log("Chunk Source Factory "+chunkSourceFactory);
        DashMediaSource.Factory dashMediaSourceFactory = new DashMediaSource.Factory(chunkSourceFactory, dataSourceFactory);
        dashMediaSourceFactory.setLoadErrorHandlingPolicy(getLoadErrorHandlingPolicy());
        dashMediaSourceFactory.setLivePresentationDelayMs(parent.dashLivePresentationDelay_ms, parent.presentationDelayOverridesManifest);
        return dashMediaSourceFactory.createMediaSource(Uri.parse(uriString));
    }

    /**
     * Returns 0 once playback is prepared and started, -1 when an igmp URI is given but
     * /proc/net/igmp is absent, and -2 when any setup step throws. Components are built in
     * dependency order: meter, selector, load control and DRM manager, then the player, which gets
     * the listener and the view.
     */
    int playVideo( String uriString )
    {
        // Any earlier player is released first, so only one is alive at a time.
        if (exoPlayer != null)
        {
            release();
        }

        MediaSource mediaSource = null;

        window = new Timeline.Window();
        period = new Timeline.Period();

        // The scheme is matched anywhere in the string. An exception while checking the file is
        // printed, and playback setup continues.
        if (uriString.contains("igmp://"))
        {
            try
            {
                if ( new File("/proc/net/igmp").exists() == false)
                    return -1;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }


        try
        {
            // A new Handler bound to the calling thread's looper, used by the meter built next.
            handler = new Handler();
            bandwidthMeter = getBandwidthMeter(handler, bandwidthMeterListener);
            trackSelector = (DefaultTrackSelector) getTrackSelector(bandwidthMeter);
            loadControl = getLoadControl();
            drmSessionManager = getDrmSessionManager();
            exoPlayer = ExoPlayerFactory.newSimpleInstance(callback.getAppContext(), getRenderersFactory(), trackSelector, loadControl, drmSessionManager);
            exoPlayer.addAnalyticsListener(analyticsListener);
            // Config values in seconds become milliseconds, so 10 seconds gives a 10000 ms step.
            playerView.setFastForwardIncrementMs(Config.getInstance().getFfwSeconds() * 1000);
            playerView.setRewindIncrementMs(Config.getInstance().getRwdSeconds() * 1000);
            playerView.setPlayer(exoPlayer);

            if (uriString.contains("igmp://"))
            {
                callback.displayLog("playVideoURL: Tuning multicast stream: " + uriString);
                DataSource.Factory multicastDataSourceFactory = new com.teltafen.exoplayer.IgmpDataSourceFactory();

                // Supplies exactly one TsExtractor, built through its two-int constructor with
                // arguments 0 and 1. If reflection fails, the array holds a single null.
                ExtractorsFactory thisExtractorsFactory = new ExtractorsFactory()
                {
                    @Override
                    public Extractor[] createExtractors() {

                        Extractor[] extractors = new Extractor[1];
                        try
                        {
                            extractors[0] = TsExtractor.class.getConstructor(int.class, int.class).newInstance(0, 1);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            extractors[0] = null;
                        }

                        return  extractors;
                    }

                };

                ExtractorMediaSource.Factory extractorMediaSourceFactory = new ExtractorMediaSource.Factory(multicastDataSourceFactory);
                extractorMediaSourceFactory.setLoadErrorHandlingPolicy(getLoadErrorHandlingPolicy());
                extractorMediaSourceFactory.setExtractorsFactory(thisExtractorsFactory);
                mediaSource =  extractorMediaSourceFactory.createMediaSource(Uri.parse(uriString));
            }

            else if (uriString.startsWith("dvb://"))
            {
                callback.displayLog("playVideoURL: Tuning DVB stream: " + uriString);

                // Creating the ingester also shares its channel list with the host. startScan and
                // setScanProgressCallback repeat the same check, so whichever runs first creates
                // it.
                if (dvbTIngester == null) {
                    dvbTIngester = new DvbTIngester();
                    parent.channels = dvbTIngester.channels;
                }

                // Kept in the field, and reads go through the shared ingester rather than the
                // network.
                dataSourceFactory = new DvbTIngesterDataSourceFactory( dvbTIngester );

                ExtractorsFactory thisExtractorsFactory = new ExtractorsFactory()
                {
                    @Override
                    public Extractor[] createExtractors() {

                        Extractor[] extractors = new Extractor[1];
                        try
                            {
                                // The DVB extractor is built the same way, but with arguments 1
                                // and 1.
                                extractors[0] = TsExtractor.class.getConstructor(int.class, int.class).newInstance(1, 1);
                            }
                        catch (Exception e)
                            {
                                e.printStackTrace();
                                extractors[0] = null;
                            }

                        return  extractors;
                    }

                };

                ExtractorMediaSource.Factory extractorMediaSourceFactory = new ExtractorMediaSource.Factory(dataSourceFactory);
                extractorMediaSourceFactory.setLoadErrorHandlingPolicy(getLoadErrorHandlingPolicy());
                extractorMediaSourceFactory.setExtractorsFactory(thisExtractorsFactory);
                mediaSource =  extractorMediaSourceFactory.createMediaSource(Uri.parse(uriString));
            }
            else if (uriString.contains("http://") || uriString.contains("https://"))
            {
                callback.displayLog("playVideoURL: Tuning HTTP stream: " + uriString);
                DataSource.Factory httpDataSourceFactory = getHttpDataSourceFactory();
                if (uriString.contains(".m3u8"))
                {
                    mediaSource = getHlsMediaSource(uriString, httpDataSourceFactory);
                }
                else
                {
                    mediaSource = getDashMediaSource(uriString, httpDataSourceFactory);
                }
            }
            callback.displayLog("license: "+parent.widevineLicenseUrl);
            callback.displayLog("URL to Play: " + uriString);

            if (mediaSource != null)
                callback.log("Media Source: " + mediaSource.toString());

            // The source goes to the player, play-when-ready starts it as soon as it can, and the
            // controller is hidden for the start of playback.
            exoPlayer.prepare(mediaSource);
            exoPlayer.setPlayWhenReady(true); // Start automatically.
            playerView.hideController();

        }
        catch (Exception e) {
            e.printStackTrace();
            callback.displayLog("Playback Failed: " +e.getMessage());
            return  -2;
        }
        return 0;
    }

    /**
     * Does nothing when no ingester exists yet.
     */
    public void cancelScan()
    {
        if (dvbTIngester != null) {
            dvbTIngester.cancelNetworkScan();
        }

    }

    /**
     * Creating the ingester here also publishes its channel list to the host before the scan
     * starts at start_channel over numChannels channels.
     */
    public void startScan(int start_channel, int numChannels)
    {
        if (dvbTIngester == null) {
            dvbTIngester = new DvbTIngester();
            parent.channels = dvbTIngester.channels;
        }
        dvbTIngester.startNetworkScan(start_channel, numChannels);

    }

    /**
     * Creates the ingester if needed, so progress reporting can be registered before startScan.
     */
    public void setScanProgressCallback(DvbTIngester.ScanProgressCallback scanCallback)
    {
        if (dvbTIngester == null) {
            dvbTIngester = new DvbTIngester();
            parent.channels = dvbTIngester.channels;
        }
        dvbTIngester.setScanProgressCallback(scanCallback);
    }

    /**
     * Returns false without asking when no ingester exists. Otherwise it hands the callback to the
     * ingester and returns true, which only means the request was made, not that a carrier was
     * found.
     */
    public boolean getCarrierStatus(DvbTIngester.CarrierStatusCallback scanCallback)
    {
        if (dvbTIngester == null) {
            return false;
        }
        dvbTIngester.getCarrierStatus(scanCallback);
        return true;
    }
}
