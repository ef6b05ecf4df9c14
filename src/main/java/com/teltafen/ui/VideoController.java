package com.teltafen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.adapters.CustomChannelsListAdapter;
import com.teltafen.controller.Icontroller;
import com.teltafen.database.ChannelDataSource;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.exoplayer.IcomExoPlayer;
import com.teltafen.tasks.AsyncLoadEPGData;
import com.teltafen.tasks.RefreshDataAsyncTask;
import com.teltafen.tvepg.epg.EPG;
import com.teltafen.tvepg.epg.EPGData;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;

/**
 * The main screen: live and on-demand video with the menus and views around it. The start-up
 * (SelectDeviceActivity, FillDBActivity) ends here.
 */
public class VideoController extends Activity implements Icontroller, IcomExoPlayer.IcomExoPlayerCallback,
        AsyncLoadEPGData.AsyncResponse, RefreshDataAsyncTask.AsyncResponse {

    // Read by the guide adapters
    public static String uuid;
    public static String ip;
    public static Dialog programGuideDialog;
    public static View fromBottomLayout;
    public static ProgressBar progressBar;
    public static TextView mChannelInfo;

    // The running screen, for playVideoFromSTB_URL
    private static VideoController instance;

    private Handler handler;
    private IcomExoPlayer player;
    private PlayerView playerView;
    private View leftMenu;
    private ListView channelsList;
    private CustomChannelsListAdapter channelsAdapter;
    private ChannelDataSource channels;
    private EPG epg;

    // Reloads the lists when FillDBActivity has stored new programs
    private final BroadcastReceiver epgUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("epgDataUpdate", -1) == 0) {
                reloadChannels();
            } else {
                showPopup("The program guide could not be updated.");
            }
        }
    };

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
        playerView = (PlayerView) findViewById(R.id.playerView);
        leftMenu = findViewById(R.id.leftMenuLayout);
        channelsList = (ListView) findViewById(R.id.channelslistview);
        channels = new ChannelDataSource(this);
        channels.open();
        channelsAdapter = new CustomChannelsListAdapter(this, R.layout.channels_listview_item,
                channels.fetchChannelProgramsData(), null, null, uuid);
        channelsList.setAdapter(channelsAdapter);
        channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor row = (Cursor) channelsAdapter.getItem(position);
                channelsAdapter.setSelectedIndex(position);
                playChannel(row.getString(row.getColumnIndexOrThrow("id")), row.getString(row.getColumnIndexOrThrow("name")),
                        row.getString(row.getColumnIndexOrThrow("title")));
            }
        });
        programGuideDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        programGuideDialog.setContentView(R.layout.epg_dialog);
        epg = (EPG) programGuideDialog.findViewById(R.id.epgView);
        programGuideDialog.findViewById(R.id.refreshGuideTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialog progress = new ProgressDialog(VideoController.this);
                progress.setMessage("Reloading the TV programs...");
                String server = Config.getInstance().getUrlPrefix() + ip;
                new RefreshDataAsyncTask(uuid, VideoController.this, progress, VideoController.this)
                        .execute(server + FillDBActivity.CHANNELS_ENDPOINT, server + FillDBActivity.PROGRAMS_ENDPOINT);
            }
        });
        registerReceiver(epgUpdateReceiver, new IntentFilter("VideoController"));
        instance = this;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(epgUpdateReceiver);
        if (player != null) {
            player.release();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Plays a channel from its streamer, as the guide does, and writes it to the history. */
    private void playChannel(String number, String name, String title) {
        Cursor streamer = SQLiteHelper.getInstance(this).getReadableDatabase()
                .rawQuery("SELECT streamer FROM channels WHERE id = ?", new String[] {number});
        String host = streamer.moveToFirst() ? streamer.getString(0) : ip;
        streamer.close();
        String url = Config.getInstance().getUrlPrefix() + host + "/live/smil:" + number + ".smil/playlist.m3u8?bcod=" + uuid;
        ContentValues row = new ContentValues();
        row.put("category", "channel");
        row.put("title", title);
        row.put("url", url);
        row.put("channame", name);
        row.put("channumb", number);
        row.put("img", number);
        row.put("extra2", host);
        SQLiteHelper.getInstance(this).getWritableDatabase().insert("history", null, row);
        playVideoURL(url);
        mChannelInfo.setVisibility(View.VISIBLE);
        mChannelInfo.setText("Channel: " + number + " " + name + (title == null ? "" : " - " + title));
    }

    private void reloadChannels() {
        channelsAdapter.changeCursor(channels.fetchChannelProgramsData());
    }

    /** Plays a URL handed in from outside (a set-top box) on the running screen. */
    public static void playVideoFromSTB_URL(final String url) {
        final VideoController running = instance;
        if (running != null) {
            running.handler.post(new Runnable() {
                public void run() {
                    running.playVideoURL(url);
                }
            });
        }
    }

    @Override
    public void showPopup(final String message) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(VideoController.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void notifyUser(String message) {
        showPopup(message);
    }

    public void playVideoURL(String url) {
        if (player == null) {
            player = new IcomExoPlayer(this, playerView);
        }
        progressBar.setVisibility(View.VISIBLE);
        if (player.playVideo(url) != 0) {
            progressBar.setVisibility(View.GONE);
            showPopup("The video cannot be played.");
        }
    }

    public void showLeftMenu() {
        reloadChannels();
        leftMenu.setVisibility(View.VISIBLE);
        channelsList.requestFocus();
    }

    public void hideLeftMenu() {
        leftMenu.setVisibility(View.GONE);
    }

    public void showRightMenu() {
    }

    public void hideRightMenu() {
    }

    public void hideBottomMenu() {
    }

    public void hideTopMenu() {
        programGuideDialog.dismiss();
    }

    /** Loads the guide's window from the database; the result shows in the guide dialog. */
    public void showEPGView() {
        new AsyncLoadEPGData(epg, ip, 1, uuid, this, false, this).execute();
    }

    @Override
    public void RefreshEPGDataFromDBFinished(EPGData epgData) {
        epg.setEPGData(epgData, uuid);
        programGuideDialog.show();
    }

    @Override
    public void RefreshEPGDataFromServerFinished(boolean isSuccessful) {
        reloadChannels();
        if (isSuccessful) {
            showEPGView();
        } else {
            showPopup("The program guide could not be reloaded.");
        }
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
        channelsList.setSelection(position);
        channelsAdapter.setSelectedIndex(position);
    }

    public void scrollMoviesList(int position) {
    }

    public void resumeVideoPlayer() {
        if (player != null) {
            player.resume();
        }
    }

    public void stopVideoPlayer() {
        if (player != null) {
            player.stop();
        }
    }

    // The player's reports, on the UI thread

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public void displayLog(String message) {
        android.util.Log.i("VideoController", message);
    }

    @Override
    public void log(String message) {
        android.util.Log.d("VideoController", message);
    }

    @Override
    public void playbackStateIdle(double d) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void playbackStateBuffering(double d) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void playbackStateReady(double d) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void playbackStateEnded(double d) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void loadingChanged(double d, boolean isLoading, long realtimeMs) {
    }

    private void playerError(String message) {
        progressBar.setVisibility(View.GONE);
        mChannelInfo.setVisibility(View.VISIBLE);
        mChannelInfo.setText("Playback error: " + message);
    }

    @Override
    public void playerErrorDecoder(double d, String message) {
        playerError(message);
    }

    @Override
    public void playerErrorRenderer(double d, String message) {
        playerError(message);
    }

    @Override
    public void playerErrorSource(double d, String message) {
        playerError(message);
    }

    @Override
    public void playerErrorUnknown(double d, String message) {
        playerError(message);
    }

    @Override
    public void playerErrorOther(double d, String message) {
        playerError(message);
    }

    @Override
    public void onTracksChanged(double d) {
    }

    @Override
    public void loadStarted(double d, String uri, long elapsedRealtimeMs) {
    }

    @Override
    public void loadCompleted(double d, String uri, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
    }

    @Override
    public void loadCanceled(double d, String uri, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
    }

    @Override
    public void loadError(double d, String uri, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
    }

    @Override
    public void newBitrateEstimate(double d, long bitrateEstimate) {
    }
}
