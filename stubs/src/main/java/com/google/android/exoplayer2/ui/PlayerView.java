package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/*
 * Stand-in for ExoPlayer 2.9's PlayerView (that API is not served): only the members the app calls.
 */
public class PlayerView extends FrameLayout {
    private SimpleExoPlayer player;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    // No controls are drawn
    public void showController() {
    }

    public void hideController() {
    }

    /**
     * Ignored here, as is the rewind step, unlike ExoPlayer's view, which passes both to its
     * controller.
     */
    public void setFastForwardIncrementMs(int fastForwardMs) {
    }

    public void setRewindIncrementMs(int rewindMs) {
    }
}
