package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for ExoPlayer 2.9's SimpleExoPlayer (that API is not served): only the members the app calls.
 */
/**
 * The player: prepare() loads the source on a worker thread (BUFFERING), then on the creating
 * thread's looper reports the timeline, the tracks and READY, or the load error and IDLE. No
 * media is decoded; the position runs with the clock while playing, and a finished source
 * (not live) ends when the position reaches its duration.
 */
public class SimpleExoPlayer implements Player {
    private final DefaultTrackSelector trackSelector;
    private final Handler handler;
    private final List<AnalyticsListener> listeners = new CopyOnWriteArrayList<AnalyticsListener>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs, playingSince;
    private Timeline timeline = new Timeline(C.TIME_UNSET, false);
    private MediaSource source;
    private boolean live, released;
    private final Runnable end = new Runnable() {
        public void run() {
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        source = mediaSource;
        positionMs = 0;
        setState(STATE_BUFFERING);
        for (AnalyticsListener l : listeners) l.onLoadingChanged(eventTime(), true);
        new Thread("player-loader") {
            @Override
            public void run() {
                try {
                    final MediaSource.Loaded loaded = mediaSource.load();
                    handler.post(new Runnable() {
                        public void run() {
                            prepared(mediaSource, loaded);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        public void run() {
                            failed(mediaSource, e);
                        }
                    });
                }
            }
        }.start();
    }

    private void prepared(MediaSource mediaSource, MediaSource.Loaded loaded) {
        if (released || mediaSource != source) return;
        live = loaded.live;
        timeline = new Timeline(loaded.live ? C.TIME_UNSET : loaded.durationMs, loaded.live);
        for (AnalyticsListener l : listeners) {
            // One load-completed event stands for the whole source here, while ExoPlayer reports
            // each manifest and media chunk it loads.
            l.onLoadCompleted(eventTime(), loaded.info, new MediaSourceEventListener.MediaLoadData(C.TRACK_TYPE_UNKNOWN));
            l.onLoadingChanged(eventTime(), false);
            l.onTimelineChanged(eventTime(), TIMELINE_CHANGE_REASON_PREPARED);
        }
        trackSelector.onTracks(loaded.video, loaded.audio, loaded.text, new Runnable() {
            public void run() {
                tracksChanged();
            }
        });
        tracksChanged();
        setState(STATE_READY);
    }

    private void failed(MediaSource mediaSource, IOException error) {
        if (released || mediaSource != source) return;
        for (AnalyticsListener l : listeners) {
            l.onLoadingChanged(eventTime(), false);
            l.onPlayerError(eventTime(), ExoPlaybackException.createForSource(error));
        }
        setState(STATE_IDLE);
    }

    private void tracksChanged() {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        List<TrackGroup> all = new ArrayList<TrackGroup>();
        for (int r = 0; r < info.getRendererCount(); r++) {
            for (int g = 0; g < info.getTrackGroups(r).length; g++) all.add(info.getTrackGroups(r).get(g));
        }
        for (AnalyticsListener l : listeners) {
            l.onTracksChanged(eventTime(), new TrackGroupArray(all.toArray(new TrackGroup[0])), trackSelector.getSelections());
        }
    }

    private void setState(int newState) {
        positionMs = getCurrentPosition();
        playingSince = SystemClock.elapsedRealtime();
        state = newState;
        handler.removeCallbacks(end);
        if (state == STATE_READY && playWhenReady && !live) {
            long durationMs = Math.max(0, timeline.durationMs);
            handler.postDelayed(end, Math.max(0, durationMs - positionMs));
        }
        for (AnalyticsListener l : listeners) l.onPlayerStateChanged(eventTime(), playWhenReady, state);
    }

    private AnalyticsListener.EventTime eventTime() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), getCurrentPosition());
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        positionMs = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        setState(state);
    }

    public long getCurrentPosition() {
        boolean playing = state == STATE_READY && playWhenReady;
        long position = positionMs + (playing ? SystemClock.elapsedRealtime() - playingSince : 0);
        return timeline.durationMs > 0 && !live ? Math.min(position, timeline.durationMs) : position;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public int getRendererType(int index) {
        return DefaultTrackSelector.RENDERER_TYPES[index];
    }

    /**
     * Every seek callback fires at once within this call, and a seek from ENDED returns straight
     * to READY. ExoPlayer instead reports the seek as processed later, after buffering.
     */
    public void seekTo(long positionMs) {
        for (AnalyticsListener l : listeners) l.onSeekStarted(eventTime());
        this.positionMs = Math.max(0, positionMs);
        playingSince = SystemClock.elapsedRealtime();
        for (AnalyticsListener l : listeners) {
            l.onPositionDiscontinuity(eventTime(), DISCONTINUITY_REASON_SEEK);
            l.onSeekProcessed(eventTime());
        }
        if (state != STATE_IDLE) setState(state == STATE_ENDED ? STATE_READY : state);
    }

    /**
     * Always seeks to zero, whereas ExoPlayer's default position for a live window lies near its
     * live edge.
     */
    public void seekToDefaultPosition() {
        seekTo(0);
    }

    public void stop() {
        source = null;
        setState(STATE_IDLE);
    }

    public void release() {
        released = true;
        source = null;
        handler.removeCallbacks(end);
        listeners.clear();
    }
}
