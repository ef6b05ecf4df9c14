/*
 * Plays one audio URI through ExoPlayer on a fresh background thread that owns a Looper, so the
 * player's events arrive on that thread. playEASAudio releases any earlier player, starts the
 * worker, waits up to five seconds for the player to exist and returns it. The shared analytics
 * listener releases the player and stops the worker's looper once playback ends. The
 * simpleExoPlayer field is read and written by the calling thread, each worker and releasePlayer.
 */
package com.teltafen.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SimpleExoplayerImplementation {

    SimpleExoPlayer simpleExoPlayer = null;

    public SimpleExoPlayer playEASAudio(final Uri eventAudioFilePath, final Context context, final int repeat_counter) {
        // Counts down once, after the worker has built the player, so the waiting caller can take
        // it.
        final CountDownLatch created = new CountDownLatch(1);
        // the player this call makes, kept even if it ends and is released before the call returns
        final SimpleExoPlayer[] made = new SimpleExoPlayer[1];
        try {
            if (simpleExoPlayer != null) {
                simpleExoPlayer.release();
            }

            new Thread() {
                @Override
                public void run() {
                    // The player binds to this thread's Looper, and Looper.loop at the end keeps
                    // the thread alive to deliver its events until quitSafely.
                    Looper.prepare();

                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.release();
                    }


                    DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                    // Buffers at least 25 s and at most 50 s of media; playback starts once 1.5 s
                    // is buffered, or 2 s after a rebuffer.
                    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(25000, 50000, 1500, 2000)
                            .createDefaultLoadControl();
                    // Extension renderers are preferred over built-in ones; 5000 ms is the allowed
                    // video joining time.
                    simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(context, new DefaultRenderersFactory(context,
                            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER, 5000), trackSelector, loadControl);
                    String userAgent = Util.getUserAgent(context, "Play Audio");

                    MediaSource mediaSource = new ExtractorMediaSource(eventAudioFilePath, new DefaultDataSourceFactory(context, userAgent),
                            new DefaultExtractorsFactory(), null, null);

                    simpleExoPlayer.addAnalyticsListener(analyticsListener);
                    // Stored before countDown so the latch makes it visible to the caller; prepare
                    // comes after, so the returned player may still be loading.
                    made[0] = simpleExoPlayer;
                    created.countDown();
                    simpleExoPlayer.prepare(mediaSource);
                    simpleExoPlayer.setPlayWhenReady(true);
                    Looper.loop();
                }
            }.start();
            // the caller gets the player this call makes, once the worker has made it
            created.await(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Null if the worker built no player within five seconds or the wait was interrupted,
        // since await's result is not checked.
        return made[0];
    }

    private AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                // Fires when the media finishes, so each call plays the audio through once and
                // then frees the player and ends its worker thread.
                case Player.STATE_ENDED: {
                    try {
                        System.out.println("************* onPlayerStateChanged");
                        releasePlayer();
                        // Runs on the worker's thread, so this is its Looper; quitting lets
                        // pending messages finish, then Looper.loop returns and the thread ends.
                        Looper.myLooper().quitSafely();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Nulling the field makes a second call do nothing.
     */
    public void releasePlayer() {

        try {
            if (simpleExoPlayer != null) {
                simpleExoPlayer.release();
                simpleExoPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }
}
