package com.teltafen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltafen.controller.Icontroller;
import com.teltafen.utils.SessionManager;

/**
 * The main screen: live and on-demand video with the menus and views around it. The start-up
 * (SelectDeviceActivity, FillDBActivity) ends here.
 */
public class VideoController extends Activity implements Icontroller {

    // Read by the guide adapters
    public static String uuid;
    public static String ip;
    public static Dialog programGuideDialog;
    public static View fromBottomLayout;
    public static ProgressBar progressBar;
    public static TextView mChannelInfo;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_controller);
        handler = new Handler(Looper.getMainLooper());
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("uuid") != null) {
            uuid = extras.getString("uuid");
        }
        ip = new SessionManager(getApplicationContext()).getIpAddress();
        fromBottomLayout = (LinearLayout) findViewById(R.id.fromBottomLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBarThumb);
        mChannelInfo = (TextView) findViewById(R.id.channelInfotextView);
    }

    @Override
    public void showPopup(final String message) {
        handler.post(new Runnable() {
            public void run() {
                android.widget.Toast.makeText(VideoController.this, message, android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void notifyUser(String message) {
        showPopup(message);
    }

    public void playVideoURL(String url) {
    }

    public void showLeftMenu() {
    }

    public void hideLeftMenu() {
    }

    public void showRightMenu() {
    }

    public void hideRightMenu() {
    }

    public void hideBottomMenu() {
    }

    public void hideTopMenu() {
    }

    public void showEPGView() {
    }

    public void showHistoryView() {
    }

    public void showHistoryRecordings() {
    }

    public void showHistoryMovies() {
    }

    public void openMovieDetailsDlg(int position) {
    }

    public void hideMovieDetailsDlg() {
    }

    public void showSeachView() {
    }

    public void hideSearchView() {
    }

    public void showRecordingsView() {
    }

    public void showScheduledView() {
    }

    public void showSeriesView() {
    }

    public void showMoviesView() {
    }

    public void hideMoviesView() {
    }

    public void showServicesView() {
    }

    public void hideServicesView() {
    }

    public void showAccountDialog() {
    }

    public void scrollLists(int position) {
    }

    public void scrollMoviesList(int position) {
    }

    public void resumeVideoPlayer() {
    }

    public void stopVideoPlayer() {
    }
}
