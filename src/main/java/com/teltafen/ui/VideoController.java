/*
 * Main screen holding the player and every overlay menu. onCreate wires the views, the channel
 * cursor, the guide dialog, the alert service and the remote-control server, and onDestroy undoes
 * them. Channel taps, searches, history, recordings, movies, alerts and set-top-box requests all
 * end in playVideoURL, which creates the player lazily and records lastUrl. Before that,
 * playChannel, playRecording and playMovie build the stream URL and write a history row. Calls
 * from other threads are posted to the main-looper handler before they touch views.
 */
package com.teltafen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.PlayerView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.adapters.CustomChannelsListAdapter;
import com.teltafen.adapters.CustomHistoryMoviesListAdapter;
import com.teltafen.adapters.CustomHistoryRecordingsListAdapter;
import com.teltafen.adapters.CustomListViewAdapter;
import com.teltafen.adapters.CustomRecordingsListAdapter;
import com.teltafen.adapters.HistoryListAdapter;
import com.teltafen.adapters.ImageAndTextAdapter;
import com.teltafen.adapters.ProgramGuideAdapter;
import com.teltafen.controller.DNS;
import com.teltafen.controller.Icontroller;
import com.teltafen.database.ChannelDataSource;
import com.teltafen.database.HistoryDataSource;
import com.teltafen.database.SearchDataSource;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.exoplayer.IcomExoPlayer;
import com.teltafen.model.Channel;
import com.teltafen.model.History;
import com.teltafen.tasks.AsyncLoadEPGData;
import com.teltafen.tasks.LoggerHandler;
import com.teltafen.tasks.RefreshDataAsyncTask;
import com.teltafen.tvepg.epg.EPG;
import com.teltafen.tvepg.epg.EPGData;
import com.teltafen.tvepg.misc.CdnJSONParser;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.EmergencyAlertSystemService;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.SimpleExoplayerImplementation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: live and on-demand video with the menus and views around it. The start-up
 * (SelectDeviceActivity, FillDBActivity) ends here.
 */
public class VideoController extends Activity implements Icontroller, IcomExoPlayer.IcomExoPlayerCallback,
        AsyncLoadEPGData.AsyncResponse, RefreshDataAsyncTask.AsyncResponse, EmergencyAlertSystemService.Callbacks {

    // Read by the guide adapters
    public static String uuid;
    /**
     * Provider host, reloaded from SessionManager in every onCreate. Recording, movie, guide and
     * refresh URLs are built on it, and playChannel falls back to it.
     */
    public static String ip;
    /**
     * These statics are overwritten by every onCreate, so they always point at the views of the
     * most recently created screen.
     */
    public static Dialog programGuideDialog;
    public static View fromBottomLayout;
    public static ProgressBar progressBar;
    public static TextView mChannelInfo;

    // The running screen, for playVideoFromSTB_URL
    private static VideoController instance;

    /**
     * Main-looper handler. Popups, alert calls, remote keys, set-top-box URLs and logger start-up
     * all post through it before touching views or state.
     */
    private Handler handler;
    /**
     * Created on the first playVideoURL, then reused for every later stream; it is released only
     * in onDestroy.
     */
    private IcomExoPlayer player;
    private PlayerView playerView;
    private View leftMenu;
    private ListView channelsList;
    private CustomChannelsListAdapter channelsAdapter;
    private ChannelDataSource channels;
    private EPG epg;
    private DNS dns;
    private TextView easAlert;
    private LoggerHandler logger;
    // The emergency alert service, once bound, calls this screen back
    private final ServiceConnection easConnection = new ServiceConnection() {
        // Once binding completes, this screen registers itself as the service's client so the EAS
        // callbacks below start arriving.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((EmergencyAlertSystemService.LocalBinder) service).getServiceInstance().registerClient(VideoController.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private HistoryDataSource history;
    private View moviesLayout;
    private GridView moviesGrid;
    private Dialog movieDetailsDialog;
    /**
     * Empty until something plays, which lets openWebPage tell that nothing has played. Every
     * playVideoURL sets it, alert videos included, and it goes to other screens and to
     * OnInformationRequested.
     */
    private String lastUrl = "";
    // What plays now, for the set-top boxes: channel, movie or recording
    private String nowPlaying = "channel";
    private View rightMenu, servicesLayout;
    private ListView servicesMenu;
    private TextView bottomTitle;
    private ListView bottomList;
    private View searchLayout;
    private EditText searchText;
    private ListView searchChannels, searchPrograms, searchRecordings;

    // Reloads the lists when FillDBActivity has stored new programs
    private final BroadcastReceiver epgUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Zero means the new data was stored. A missing extra defaults to -1, so it counts as
            // a failure and shows the popup.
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
        // uuid is static, so an intent without one keeps the value left by an earlier screen.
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
        // The data source must be open before fetchChannelProgramsData builds the adapter's first
        // cursor.
        channels.open();
        channelsAdapter = new CustomChannelsListAdapter(this, R.layout.channels_listview_item,
                channels.fetchChannelProgramsData(), null, null, uuid);
        channelsList.setAdapter(channelsAdapter);
        channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read as a cursor on the tapped row. Its id column is the channel
                // number that playChannel looks up in the channels table.
                Cursor row = (Cursor) channelsAdapter.getItem(position);
                channelsAdapter.setSelectedIndex(position);
                playChannel(row.getString(row.getColumnIndexOrThrow("id")), row.getString(row.getColumnIndexOrThrow("name")),
                        row.getString(row.getColumnIndexOrThrow("title")));
            }
        });
        // The guide dialog is built once per screen and reused. showEPGView fills its EPG view,
        // and RefreshEPGDataFromDBFinished shows it.
        programGuideDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        programGuideDialog.setContentView(R.layout.epg_dialog);
        epg = (EPG) programGuideDialog.findViewById(R.id.epgView);
        // Re-downloads channels and programs from the provider host. The task reports back through
        // RefreshEPGDataFromServerFinished, which reloads the channel list and, on success, loads
        // the guide again.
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
        history = new HistoryDataSource(this);
        new SearchDataSource(this);
        bottomTitle = (TextView) findViewById(R.id.bottomTitleTxt);
        bottomList = (ListView) findViewById(R.id.bottomListView);
        searchLayout = findViewById(R.id.searchLayout);
        searchText = (EditText) findViewById(R.id.searchEditText);
        searchChannels = (ListView) findViewById(R.id.searchChannelsList);
        searchPrograms = (ListView) findViewById(R.id.searchProgramsList);
        searchRecordings = (ListView) findViewById(R.id.searchRecordingsList);
        // Every edit reruns all three searches at once on the UI thread with the full current
        // text.
        searchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        moviesLayout = findViewById(R.id.moviesLayout);
        moviesGrid = (GridView) findViewById(R.id.moviesGridView);
        moviesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMovieDetailsDlg(position);
            }
        });
        findViewById(R.id.moviesTitleTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMovies();
            }
        });
        rightMenu = findViewById(R.id.rightMenuLayout);
        servicesMenu = (ListView) findViewById(R.id.servicesMenuList);
        Resources resources = getResources();
        // Icon resource IDs are turned into entry names because the adapter takes a list of
        // strings. recycle frees the typed array and has to come after the last getResourceId.
        TypedArray serviceIcons = resources.obtainTypedArray(R.array.services_icons);
        ArrayList<String> serviceIconNames = new ArrayList<String>();
        for (int i = 0; i < serviceIcons.length(); i++) {
            serviceIconNames.add(resources.getResourceEntryName(serviceIcons.getResourceId(i, 0)));
        }
        serviceIcons.recycle();
        // Captions and icon names go in as two parallel lists, each in resource order.
        servicesMenu.setAdapter(new ImageAndTextAdapter(this, R.layout.controls_listview_item,
                new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.services_captions))), serviceIconNames));
        // The tapped item's text is compared with fixed names in openService; any text it does not
        // match opens the account dialog.
        servicesMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openService(parent.getItemAtPosition(position).toString());
            }
        });
        servicesLayout = findViewById(R.id.servicesLayout);
        ListView webServices = (ListView) findViewById(R.id.webServicesList);
        webServices.setAdapter(new ImageAndTextAdapter(this, R.layout.controls_listview_item,
                new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.control_captions))),
                new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.control_icons)))));
        // The position indexes control_urls directly, so that array has to list its URLs in the
        // same order as control_captions.
        webServices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openWebPage(getResources().getStringArray(R.array.control_urls)[position]);
            }
        });
        // Paired with unregisterReceiver in onDestroy, so the receiver never outlives the screen
        // that registered it.
        registerReceiver(epgUpdateReceiver, new IntentFilter("VideoController"));
        // Announced over mDNS, the remote-control server lets other devices drive this screen
        dns = new DNS(this);
        easAlert = (TextView) findViewById(R.id.easAlertTxt);
        Intent eas = new Intent(this, EmergencyAlertSystemService.class);
        // The service is both started and bound. Starting keeps it alive after onDestroy unbinds;
        // binding yields the connection that registers this screen for alerts.
        startService(eas);
        bindService(eas, easConnection, BIND_AUTO_CREATE);
        // Back from MoviesActivity: the movies just played
        ArrayList<?> moviesHistory = extras == null ? null : (ArrayList<?>) extras.getSerializable("movies_history");
        if (moviesHistory != null && !moviesHistory.isEmpty()) {
            showHistoryMovies();
        }
        // Set last, after every view exists, so playVideoFromSTB_URL never reaches a half-built
        // screen.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registrations. The logger thread is stopped only if startLogging
        // created it, and the player only if something played.
        unregisterReceiver(epgUpdateReceiver);
        dns.stop();
        unbindService(easConnection);
        if (logger != null) {
            logger.stopSocketHandler();
            logger.quit();
        }
        if (player != null) {
            player.release();
        }
        // Cleared only if it still points here. openWebPage and openMovies finish this screen, and
        // a newer screen created before this one is destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Plays a channel from its streamer, as the guide does, and writes it to the history. */
    private void playChannel(String number, String name, String title) {
        // The streamer host comes from the channels table. A channel with no row there falls back
        // to the provider ip.
        Cursor streamer = SQLiteHelper.getInstance(this).getReadableDatabase()
                .rawQuery("SELECT streamer FROM channels WHERE id = ?", new String[] {number});
        String host = streamer.moveToFirst() ? streamer.getString(0) : ip;
        streamer.close();
        // For channel 12 on host h the URL is prefix + h +
        // "/live/smil:12.smil/playlist.m3u8?bcod=" + uuid.
        String url = Config.getInstance().getUrlPrefix() + host + "/live/smil:" + number + ".smil/playlist.m3u8?bcod=" + uuid;
        // The channel number is stored both as channumb and as img, and the host goes in extra2.
        // The row is written before playback is tried, so a stream that then fails still appears
        // in history.
        insertHistory("channel", title, url, name, number, number, "", host);
        playVideoURL(url);
        nowPlaying = "channel";
        mChannelInfo.setVisibility(View.VISIBLE);
        // A null title leaves only number and name, for example "Channel: 12 News".
        mChannelInfo.setText("Channel: " + number + " " + name + (title == null ? "" : " - " + title));
    }

    /**
     * Writes one history row, with the eight columns named below, through the shared SQLiteHelper.
     * Callers pass "" or " " for columns that do not apply to their category.
     */
    private void insertHistory(String category, String title, String url, String channame, String channumb,
                               String img, String extra1, String extra2) {
        ContentValues row = new ContentValues();
        row.put("category", category);
        row.put("title", title);
        row.put("url", url);
        row.put("channame", channame);
        row.put("channumb", channumb);
        row.put("img", img);
        row.put("extra1", extra1);
        row.put("extra2", extra2);
        SQLiteHelper.getInstance(this).getWritableDatabase().insert("history", null, row);
    }

    /** Plays a recording from the provider and writes it to the history. */
    private void playRecording(Map<String, String> recording) {
        // Recording URLs put RecordingsActivity's fixed pieces around the file name and uuid, and
        // they always use the provider ip, never a per-channel streamer.
        String url = RecordingsActivity.HTTP + ip + RecordingsActivity.SMIL + recording.get("file") + RecordingsActivity.BCOD + uuid;
        // prodid fills both channumb and img, mirroring how channel rows store the number twice.
        insertHistory("recording", recording.get("title"), url, "", recording.get("prodid"), recording.get("prodid"), "", "");
        playVideoURL(url);
        nowPlaying = "recording";
        mChannelInfo.setVisibility(View.VISIBLE);
        mChannelInfo.setText("Recording: " + recording.get("title"));
    }

    /** Rows of a query as maps of column name to value. */
    static ArrayList<HashMap<String, String>> rows(Cursor cursor) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        while (cursor != null && cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.add(row);
        }
        if (cursor != null) {
            cursor.close();
        }
        return rows;
    }

    /** Shows a list in the bottom menu; a tap plays the row's "url" (a cursor's column or a History). */
    private void showBottomList(String title, ListAdapter adapter) {
        bottomTitle.setText(title);
        bottomList.setAdapter(adapter);
        // This generic listener plays History items, or cursor items with a url column; items of
        // any other type are ignored. showRecordings replaces it right after this method returns.
        bottomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof History) {
                    playVideoURL(((History) item).getUrl());
                } else if (item instanceof Cursor) {
                    // getColumnIndexOrThrow throws if the cursor has no url column, so every
                    // cursor-based adapter shown here needs that column.
                    playVideoURL(((Cursor) item).getString(((Cursor) item).getColumnIndexOrThrow("url")));
                }
            }
        });
        fromBottomLayout.setVisibility(View.VISIBLE);
    }

    private void showRecordings(String title, ArrayList<HashMap<String, String>> recordings) {
        final ArrayList<HashMap<String, String>> list = recordings;
        showBottomList(title, new CustomRecordingsListAdapter(this, list, R.layout.recordings_listview_item, new String[0], new int[0]));
        // Set after showBottomList so it overrides the generic listener. A tap plays the map at
        // the same index, so the adapter has to keep the list's order.
        bottomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playRecording(list.get(position));
            }
        });
    }

    private void reloadChannels() {
        // changeCursor closes the old cursor and swaps in a fresh query, so the list picks up rows
        // stored since the last load.
        channelsAdapter.changeCursor(channels.fetchChannelProgramsData());
    }

    /** Plays a URL handed in from outside (a set-top box) on the running screen. */
    public static void playVideoFromSTB_URL(final String url) {
        // Copied to a local so the null check and the post use the same screen even if instance
        // changes meanwhile. With no screen running, the URL is dropped.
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
        // Posted through the handler, so broadcasts, the alert service and async tasks can call it
        // from any thread.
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
        // Set before playback is tried, so lastUrl holds even a URL whose playback fails.
        lastUrl = url;
        if (player == null) {
            player = new IcomExoPlayer(this, playerView);
        }
        progressBar.setVisibility(View.VISIBLE);
        // A nonzero result counts as failure. The spinner is hidden at once, since no
        // playback-state callback will clear it.
        if (player.playVideo(url) != 0) {
            progressBar.setVisibility(View.GONE);
            showPopup("The video cannot be played.");
        }
    }

    public void showLeftMenu() {
        // Requeried before the menu opens, so channels and programs stored since the last look are
        // shown.
        reloadChannels();
        leftMenu.setVisibility(View.VISIBLE);
        channelsList.requestFocus();
    }

    public void hideLeftMenu() {
        leftMenu.setVisibility(View.GONE);
    }

    /** The app's services: web, movies, recordings, set-top boxes, PocketTV remote, account. */
    public void showRightMenu() {
        rightMenu.setVisibility(View.VISIBLE);
        servicesMenu.requestFocus();
    }

    public void hideRightMenu() {
        rightMenu.setVisibility(View.GONE);
    }

    /**
     * Matches the caption text exactly, and anything not listed opens the account dialog. The menu
     * is hidden after every choice, including those that start another activity.
     */
    private void openService(String service) {
        if (service.equals("Web")) {
            openWebPage(getResources().getStringArray(R.array.control_urls)[0]);
        } else if (service.equals("Movies")) {
            openMovies();
        } else if (service.equals("Recordings")) {
            // onActivityResult plays the recording that RecordingsActivity returns, whatever the
            // request code.
            startActivityForResult(new Intent(this, RecordingsActivity.class).putExtra("uuid", uuid), 1);
        } else if (service.equals("Set-top boxes")) {
            startActivity(new Intent(this, ShowDevicesActivity.class).putExtra("uuid", uuid).putExtra("nowplaying", nowPlaying));
        } else if (service.equals("PocketTV remote")) {
            startActivity(new Intent(this, ShowPtDevicesActivity.class));
        } else {
            showAccountDialog();
        }
        hideRightMenu();
    }

    /** ExternalWebViewActivity on a page, with the stream playing now as its picture in picture. */
    private void openWebPage(String url) {
        // An empty lastUrl goes as null, so the web screen can tell that nothing was playing.
        startActivity(new Intent(this, ExternalWebViewActivity.class).putExtra("url", url)
                .putExtra("path", lastUrl.isEmpty() ? null : lastUrl).putExtra("uuid", uuid));
        // its Back opens a new VideoController
        finish();
    }

    public void hideBottomMenu() {
        fromBottomLayout.setVisibility(View.GONE);
    }

    public void hideTopMenu() {
        programGuideDialog.dismiss();
    }

    /** Loads the guide's window from the database; the result shows in the guide dialog. */
    public void showEPGView() {
        // The task loads from the database off the UI thread and calls
        // RefreshEPGDataFromDBFinished. The dialog opens only then, with the fresh data bound.
        new AsyncLoadEPGData(epg, ip, 1, uuid, this, false, this).execute();
    }

    @Override
    public void RefreshEPGDataFromDBFinished(EPGData epgData) {
        // The new data is bound before show, so the guide's rows match this load when the dialog
        // appears.
        epg.setEPGData(epgData, uuid);
        programGuideDialog.show();
    }

    @Override
    public void RefreshEPGDataFromServerFinished(boolean isSuccessful) {
        // The channel list is reloaded whether or not the server refresh succeeded; only success
        // reopens the guide.
        reloadChannels();
        if (isSuccessful) {
            showEPGView();
        } else {
            showPopup("The program guide could not be reloaded.");
        }
    }

    /** The channels watched, newest first, with the program on air; the first is now playing while the player plays. */
    public void showHistoryView() {
        ArrayList<History> channels = new ArrayList<History>();
        // Only number, name and URL of each row are kept, in the query's order.
        for (HashMap<String, String> row : rows(history.fetchLastChannelsHistoryList())) {
            channels.add(new History(row.get("channumb"), row.get("channame"), row.get("url")));
        }
        // Counts as playing only when a player exists, the view holds it and play-when-ready is
        // set. A paused player therefore marks no entry as now playing.
        boolean playing = player != null && playerView.getPlayer() != null && playerView.getPlayer().getPlayWhenReady();
        showBottomList("Channel history", new HistoryListAdapter(this, channels, playing, uuid));
    }

    public void showHistoryRecordings() {
        showBottomList("Recordings watched", new CustomHistoryRecordingsListAdapter(this, R.layout.history_channels_listview_row,
                history.fetchLastRecordingsHistoryList(), new String[0], new int[0]));
    }

    public void showHistoryMovies() {
        showBottomList("Movies watched", new CustomHistoryMoviesListAdapter(this, R.layout.history_channels_listview_row,
                history.fetchLastMOvieHistoryList(), new String[0], new int[0]));
    }

    /** The details of the movie at a position of the movies view: poster, title, genre, price, actors, director, plot. */
    public void openMovieDetailsDlg(int position) {
        // The adapter returns a cursor on the tapped movie. Every column is copied into a map, so
        // the click listeners below keep working after the cursor moves.
        Cursor movie = (Cursor) moviesGrid.getAdapter().getItem(position);
        final HashMap<String, String> details = new HashMap<String, String>();
        for (int i = 0; i < movie.getColumnCount(); i++) {
            details.put(movie.getColumnName(i), movie.getString(i));
        }
        // Dismisses any earlier details dialog before the field is overwritten, so only one is
        // ever open.
        hideMovieDetailsDlg();
        movieDetailsDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        movieDetailsDialog.setContentView(R.layout.movie_details_ui);
        // Poster URL is prefix + ip + "/vodImages/" + spid + "/" + sid + "/" + thumb, with
        // movie10_1 as the image shown in its place.
        UrlImageViewHelper.setUrlDrawable((ImageView) movieDetailsDialog.findViewById(R.id.imageViewCloses), Config.getInstance().getUrlPrefix()
                + ip + "/vodImages/" + details.get("spid") + "/" + details.get("sid") + "/" + details.get("thumb"), R.drawable.movie10_1);
        ((TextView) movieDetailsDialog.findViewById(R.id.channelInfotextView)).setText(details.get("title"));
        ((TextView) movieDetailsDialog.findViewById(R.id.tuneTxt)).setText(details.get("genre"));
        ((TextView) movieDetailsDialog.findViewById(R.id.recordTxt)).setText("Price: " + details.get("coin") + " " + details.get("cost"));
        ((TextView) movieDetailsDialog.findViewById(R.id.seriesRecTxt)).setText("Actors: " + details.get("actors"));
        ((TextView) movieDetailsDialog.findViewById(R.id.imdbInfoTxt)).setText("Director: " + details.get("directors"));
        ((TextView) movieDetailsDialog.findViewById(R.id.textView6)).setText(details.get("plot"));
        movieDetailsDialog.findViewById(R.id.imageViewPause).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideMovieDetailsDlg();
            }
        });
        movieDetailsDialog.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Plays the main link, then closes the dialog. The trailer button below does the
                // same with trlurl but does nothing when it is empty.
                playMovie(details, details.get("link"));
                hideMovieDetailsDlg();
            }
        });
        movieDetailsDialog.findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!details.get("trlurl").isEmpty()) {
                    playMovie(details, details.get("trlurl"));
                    hideMovieDetailsDlg();
                }
            }
        });
        movieDetailsDialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMovies();
            }
        });
        movieDetailsDialog.show();
    }

    public void hideMovieDetailsDlg() {
        if (movieDetailsDialog != null) {
            movieDetailsDialog.dismiss();
        }
    }

    /** Asks the provider for the movie's streamer (with the box cookie), then plays and records it. */
    private void playMovie(final Map<String, String> movie, String link) {
        // Drops the last extension for both the streamer query and the stream name: "film.v2.mp4"
        // becomes "film.v2", and a link without a dot is used whole.
        final String name = link.lastIndexOf('.') < 0 ? link : link.substring(0, link.lastIndexOf('.'));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs off the UI thread, and the uuid goes with the request.
                return new CdnJSONParser().getStreamerFromUrl(Config.getInstance().getUrlPrefix() + ip + "/getStreamer/vod/" + name, uuid);
            }

            @Override
            protected void onPostExecute(String streamer) {
                // A null or blank reply means no host: nothing is played and no history row is
                // written.
                if (streamer == null || streamer.trim().isEmpty()) {
                    showPopup("The movie cannot be played.");
                    return;
                }
                // Host h and name film give prefix + h + "/vod/smil:film.smil/playlist.m3u8?bcod="
                // + uuid.
                String url = Config.getInstance().getUrlPrefix() + streamer.trim() + "/vod/smil:" + name + ".smil/playlist.m3u8?bcod=" + uuid;
                // Movie rows put single spaces in channame and channumb, and keep thumb, spid and
                // sid in img, extra1 and extra2.
                insertHistory("movie", movie.get("title"), url, " ", " ", movie.get("thumb"), movie.get("spid"), movie.get("sid"));
                playVideoURL(url);
                nowPlaying = "movie";
            }
        }.execute();
    }

    /** MoviesActivity, with the stream playing now as its preview. */
    private void openMovies() {
        // Unlike openWebPage, lastUrl goes as it is, even when empty, and this screen finishes
        // afterwards.
        startActivity(new Intent(this, MoviesActivity.class).putExtra("uuid", uuid).putExtra("path", lastUrl));
        finish();
    }

    /** Searches channels, programs and recordings as the text changes; an empty text finds all. */
    public void showSeachView() {
        searchLayout.setVisibility(View.VISIBLE);
        // Reruns the search with whatever text is left from the last time the view was open.
        search(searchText.getText().toString());
    }

    public void hideSearchView() {
        searchLayout.setVisibility(View.GONE);
    }

    private void search(String text) {
        final ArrayList<Channel> foundChannels = new ArrayList<Channel>();
        // Builds the same live URL form as playChannel, but from the row's own streamer, with no
        // fallback to ip and no history row.
        for (HashMap<String, String> row : rows(SearchDataSource.SearchOnChannelsData(text))) {
            foundChannels.add(new Channel(row.get("id") + " " + row.get("name"), Config.getInstance().getUrlPrefix()
                    + row.get("streamer") + "/live/smil:" + row.get("id") + ".smil/playlist.m3u8?bcod=" + uuid));
        }
        searchChannels.setAdapter(new CustomListViewAdapter(this, R.layout.channels_listview_item, foundChannels));
        searchChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playVideoURL(foundChannels.get(position).getUrl());
            }
        });
        // The original rows are kept so a tap can read chan, name and title. The tiles are copies
        // with chan and start overwritten for display, so the tap still uses the original chan.
        final ArrayList<HashMap<String, String>> programs = rows(SearchDataSource.SearchOnProgramsData(text));
        List<Map<String, String>> tiles = new ArrayList<Map<String, String>>();
        for (HashMap<String, String> program : programs) {
            HashMap<String, String> tile = new HashMap<String, String>(program);
            tile.put("chan", program.get("mixedName"));
            tile.put("start", program.get("progtime"));
            tiles.add(tile);
        }
        searchPrograms.setAdapter(new ProgramGuideAdapter(this, tiles, uuid));
        searchPrograms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> program = programs.get(position);
                // Goes through playChannel, so a program tapped here is written to history like a
                // channel tap.
                playChannel(program.get("chan"), program.get("name"), program.get("title"));
            }
        });
        final ArrayList<HashMap<String, String>> recordings = rows(SearchDataSource.SearchOnRecordingsData(text));
        searchRecordings.setAdapter(new CustomRecordingsListAdapter(this, recordings, R.layout.recordings_listview_item, new String[0], new int[0]));
        searchRecordings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playRecording(recordings.get(position));
            }
        });
    }

    /** The recordings the provider returned at the last sync; the title opens them all in RecordingsActivity. */
    public void showRecordingsView() {
        // start is stored as text, so it is cast for numeric order: "900" sorts before "1000",
        // which a text sort would reverse.
        showRecordings("Recordings", rows(SQLiteHelper.getInstance(this).getReadableDatabase()
                .rawQuery("SELECT * FROM recordings ORDER BY CAST(start AS INTEGER)", null)));
        bottomTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(VideoController.this, RecordingsActivity.class).putExtra("uuid", uuid), 1);
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries a recording plays, and the extra must be the map
        // of columns that playRecording reads.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("recording")) {
            playRecording((Map<String, String>) data.getSerializableExtra("recording"));
        }
    }

    /** Recordings that have not started yet. */
    public void showScheduledView() {
        // Compares start with the current time in milliseconds, so start has to be epoch
        // milliseconds too.
        showRecordings("Scheduled recordings", rows(SQLiteHelper.getInstance(this).getReadableDatabase()
                .rawQuery("SELECT * FROM recordings WHERE CAST(start AS INTEGER) > ? ORDER BY CAST(start AS INTEGER)",
                        new String[] {Long.toString(System.currentTimeMillis())})));
    }

    /** Recordings of programs that belong to a series. */
    public void showSeriesView() {
        // A recording counts as a series when any program with the same title has a series ID
        // other than empty, the text null or No Details.
        showRecordings("Series recordings", rows(SQLiteHelper.getInstance(this).getReadableDatabase()
                .rawQuery("SELECT * FROM recordings WHERE title IN (SELECT title FROM programs WHERE seriesid IS NOT NULL"
                        + " AND seriesid NOT IN ('', 'null', 'No Details')) ORDER BY CAST(start AS INTEGER)", null)));
    }

    /** The catalogue's movies; a tap opens the details, the title opens MoviesActivity. */
    public void showMoviesView() {
        // Makes a new SearchDataSource and cursor on every call. The cursor needs title, genre and
        // plot columns and the _id column SimpleCursorAdapter requires, and flag 0 turns off
        // automatic requery.
        moviesGrid.setAdapter(new SimpleCursorAdapter(this, R.layout.movie_grid_item, new SearchDataSource(this).SelectAllData(),
                new String[] {"title", "genre", "plot"}, new int[] {R.id.titleprogTxtView, R.id.categoryTxtView, R.id.descriptionTxtView}, 0));
        moviesLayout.setVisibility(View.VISIBLE);
    }

    public void hideMoviesView() {
        moviesLayout.setVisibility(View.GONE);
    }

    /** The web quick links; a tap opens its page in ExternalWebViewActivity. */
    public void showServicesView() {
        servicesLayout.setVisibility(View.VISIBLE);
    }

    public void hideServicesView() {
        servicesLayout.setVisibility(View.GONE);
    }

    /** Who is signed in, with which account, on which device. */
    public void showAccountDialog() {
        SessionManager session = new SessionManager(getApplicationContext());
        // A missing key prints as the text null in the dialog, because of string concatenation.
        HashMap<String, String> device = session.getDeviceInfoValues();
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.account_dialog);
        dialog.setTitle("Account");
        ((TextView) dialog.findViewById(R.id.accountNameTxt)).setText(device.get("fname") + " " + device.get("lname"));
        ((TextView) dialog.findViewById(R.id.accountIdTxt)).setText("Account: " + session.getUserDetails().get("a"));
        ((TextView) dialog.findViewById(R.id.accountDeviceTxt)).setText("Device: " + device.get("dname"));
        ((TextView) dialog.findViewById(R.id.accountProviderTxt)).setText("Provider: " + session.getUIDetails().get("title"));
        dialog.show();
    }

    /**
     * Moves the list and the adapter's highlight together, so both mark the same row.
     */
    public void scrollLists(int position) {
        channelsList.setSelection(position);
        channelsAdapter.setSelectedIndex(position);
    }

    public void scrollMoviesList(int position) {
        moviesGrid.setSelection(position);
    }

    /**
     * Does nothing before the first playback has created the player; stopVideoPlayer behaves the
     * same way.
     */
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
        // Every message goes to logcat. It reaches the log server only once startLogging has
        // created the logger.
        android.util.Log.i("VideoController", message);
        if (logger != null) {
            logger.info(message);
        }
    }

    @Override
    public void log(String message) {
        // Same path as displayLog, but at fine level instead of info.
        android.util.Log.d("VideoController", message);
        if (logger != null) {
            logger.fine(message);
        }
    }

    @Override
    public void playbackStateIdle(double d) {
        // The spinner is hidden on idle, ready and ended, and shown only while buffering.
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

    /**
     * All five error kinds end here. The error is logged as severe when logging runs, the spinner
     * is hidden, and the message replaces the channel info line.
     */
    private void playerError(String message) {
        if (logger != null) {
            logger.severe("Playback error: " + message);
        }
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

    // The emergency alert service's calls, from its threads

    @Override
    public void onEASFragmentShowAlert(final String title, final String msg, final boolean highlight) {
        handler.post(new Runnable() {
            public void run() {
                // A null message hides the banner instead of showing an empty one.
                if (msg == null) {
                    easAlert.setVisibility(View.GONE);
                    return;
                }
                easAlert.setText(title + ": " + msg);
                // highlight picks between two fixed background colours for the banner.
                easAlert.setBackgroundColor(highlight ? 0xE6B71C1C : 0xE6101820);
                easAlert.setVisibility(View.VISIBLE);
                if (highlight) {
                    // Highlighted alerts also play the bundled alert sound, addressed by an
                    // android.resource URI built from the package name and the raw resource ID.
                    new SimpleExoplayerImplementation().playEASAudio(Uri.parse("android.resource://" + getPackageName()
                            + "/" + R.raw.eas_alert), VideoController.this, 1);
                }
            }
        });
    }

    @Override
    public void onEASFragmentHideAlert() {
        handler.post(new Runnable() {
            public void run() {
                easAlert.setVisibility(View.GONE);
            }
        });
    }

    /** A video alert: a high-priority one plays its video (the message is its URL). */
    @Override
    public void onEASFragmentTuneToVideo(final boolean highPriority, final String message) {
        handler.post(new Runnable() {
            public void run() {
                // The banner shows Config's EAS title, not the message. Only a high-priority alert
                // replaces the current stream, and its URL becomes lastUrl like any other.
                easAlert.setText(Config.getInstance().getEAS_title());
                easAlert.setVisibility(View.VISIBLE);
                if (highPriority) {
                    playVideoURL(message);
                }
            }
        });
    }

    @Override
    public void onEASFragmentStopVideo() {
        handler.post(new Runnable() {
            public void run() {
                // Stops the player if one exists and clears the banner.
                stopVideoPlayer();
                easAlert.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public String activeFragmentName() {
        // The simple class name, VideoController, identifies this screen to the service.
        return getClass().getSimpleName();
    }

    @Override
    public void onIncomingMessage(String title, String content) {
        showPopup(title + ": " + content);
    }

    @Override
    public void onCallerIDIncoming(String title, String content, String from, String forWho, boolean persistent) {
        showPopup(title + ": " + content + from + "for " + forWho);
    }

    /** A remote key acts on this screen as if pressed here. */
    @Override
    public void onRemoteControl(final int keyCode) {
        handler.post(new Runnable() {
            public void run() {
                // A down and then an up event, so listeners that act on either one see a complete
                // press.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            }
        });
    }

    /** Sends the app's log records to the log server (Config's, else R.string.logserver). */
    @Override
    public void startLogging() {
        handler.post(new Runnable() {
            public void run() {
                // Created once, and later calls do nothing. Posting to the main thread keeps this
                // check and onDestroy's cleanup from running at the same time.
                if (logger == null) {
                    String deviceName = new SessionManager(getApplicationContext()).getDeviceInfoValues().get("dname");
                    logger = new LoggerHandler(getApplicationContext(), "LoggerHandler", uuid, deviceName);
                    logger.start();
                    logger.prepareHandler();
                    logger.startSocketHandler(uuid, deviceName);
                }
            }
        });
    }

    @Override
    public String OnInformationRequested(String field) {
        // Answers only uuid and url (the last URL played, "" before any); any other field gives
        // null.
        return "uuid".equals(field) ? uuid : "url".equals(field) ? lastUrl : null;
    }
}
