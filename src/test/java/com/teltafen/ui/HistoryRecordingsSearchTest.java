/*
 * Drives the menus of a VideoController opened after a full sync against ProviderServer, whose
 * data holds three channels, six programmes and three recordings. The menus covered are channel,
 * recording and movie history, the recordings, scheduled and series lists, search, the account
 * dialog and RecordingsActivity. Rows are read only after populated(). Every tap that should play
 * is checked by awaitPlaying, which waits for both the provider's request for that path and a
 * ready player. Where a path was already requested earlier in the test, the request log is cleared
 * first so the wait cannot pass on the old request.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.AppTestCase;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.epg.EPG;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HistoryRecordingsSearchTest extends AppTestCase {

    private VideoController screen;

    private ListView open() throws Exception {
        screen = syncedVideoController();
        return (ListView) screen.findViewById(R.id.bottomListView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ListView populated(ListView list) {
        // In Robolectric a ListView has no child rows until populateItems lays them out, so
        // getChildAt returns nothing useful before it.
        shadowOf(list).populateItems();
        return list;
    }

    private void awaitPlaying(final String path) throws Exception {
        final PlayerView view = (PlayerView) screen.findViewById(R.id.playerView);
        // The request alone isn't enough, since the player must also be ready; the request check
        // rules out a previous stream's ready state.
        awaitUntil(() -> provider.requests.contains("GET " + path) && view.getPlayer() != null
                && view.getPlayer().getPlaybackState() == Player.STATE_READY);
    }

    private void tapChannel(int position) {
        ListView channels = populated((ListView) screen.findViewById(R.id.channelslistview));
        channels.performItemClick(channels.getChildAt(position), position, 0);
    }

    @Test
    public void channelHistoryNewestFirstWithTheProgramOnAirAndTapPlays() throws Exception {
        ListView list = open();
        // Four taps over two channels leave two history entries, not four, with the last one
        // tapped, 102, first.
        tapChannel(0);
        tapChannel(1);
        tapChannel(0);
        tapChannel(1);
        awaitPlaying("/live/smil:102.smil/playlist.m3u8");

        screen.showHistoryView();
        populated(list);
        assertEquals(View.VISIBLE, VideoController.fromBottomLayout.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        TextView label = (TextView) list.getChildAt(0).findViewById(R.id.description);
        // The channel on air is prefixed "Now Playing:" and carries one coloured span, while the
        // other entry's label is plain.
        assertEquals("Now Playing: 102 Sport Two", label.getText().toString());
        Spanned styled = (Spanned) label.getText();
        assertEquals(1, styled.getSpans(0, styled.length(), ForegroundColorSpan.class).length);
        // The history row also shows the programme on air on that channel.
        assertEquals("Football Live", text(list.getChildAt(0), R.id.titleprogTxtView));
        assertEquals("101 News One", text(list.getChildAt(1), R.id.description));

        // 101 was already requested by the first tap; clearing makes awaitPlaying wait for this
        // tap's request.
        provider.requests.clear();
        list.performItemClick(list.getChildAt(1), 1, 0);
        awaitPlaying("/live/smil:101.smil/playlist.m3u8");

        screen.hideBottomMenu();
        assertEquals(View.GONE, VideoController.fromBottomLayout.getVisibility());
    }

    @Test
    public void recordingsViewPlaysARecordingAndRecordingAndMovieHistoryListThem() throws Exception {
        ListView list = open();
        screen.showRecordingsView();
        populated(list);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        // The time view's text begins with the recording's title, Old Documentary, and tuneTxt
        // holds Whales.
        assertTrue(text(first, R.id.textViewTime).startsWith("Old Documentary"));
        assertEquals("Whales", text(first, R.id.tuneTxt));

        list.performItemClick(list.getChildAt(1), 1, 0);
        // Playing a recording requests its own rec-<id> playlist.
        awaitPlaying("/live/smil:rec-5003.smil/playlist.m3u8");

        screen.showHistoryRecordings();
        populated(list);
        // Only the recording just played, Football Live, is in recording history.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Football Live", text(list.getChildAt(0), R.id.description));

        // A movie history row is written straight into the table because no movie is played here;
        // showHistoryMovies lists it from the table.
        SQLiteHelper.getInstance(screen).getWritableDatabase().execSQL("INSERT INTO history (category, title, url, channame,"
                + " channumb, img, extra1, extra2) VALUES ('movie', 'Fast Road', 'http://127.0.0.1:8180/vod/smil:fastroad.smil/"
                + "playlist.m3u8?bcod=" + VideoController.uuid + "', ' ', ' ', 'fastroad.png', '10', '20')");
        screen.showHistoryMovies();
        populated(list);
        assertEquals("Fast Road", text(list.getChildAt(0), R.id.description));
        list.performItemClick(list.getChildAt(0), 0, 0);
        awaitPlaying("/vod/smil:fastroad.smil/playlist.m3u8");
    }

    @Test
    public void scheduledAndSeriesRecordings() throws Exception {
        ListView list = open();
        screen.showScheduledView();
        populated(list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(list.getChildAt(0), R.id.textViewTime).startsWith("Weather"));

        screen.showSeriesView();
        populated(list);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(text(list.getChildAt(0), R.id.textViewTime).startsWith("Football Live"));
    }

    @Test
    public void searchFindsChannelsProgramsAndRecordings() throws Exception {
        open();
        screen.showSeachView();
        ListView channels = (ListView) screen.findViewById(R.id.searchChannelsList);
        ListView programs = (ListView) screen.findViewById(R.id.searchProgramsList);
        ListView recordings = (ListView) screen.findViewById(R.id.searchRecordingsList);
        // an empty search matches everything
        assertEquals(3, channels.getAdapter().getCount());
        assertEquals(6, programs.getAdapter().getCount());
        assertEquals(3, recordings.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.searchEditText)).setText("Football");
        // With "Football", no channel name matches, but one programme and one recording do.
        assertEquals(0, channels.getAdapter().getCount());
        assertEquals(1, populated(programs).getAdapter().getCount());
        // The programme row nests its title three levels down, under the row's third child.
        assertTrue(((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) programs.getChildAt(0))
                .getChildAt(2)).getChildAt(0)).getChildAt(0)).getText().toString().contains("Football Live"));
        assertEquals(1, recordings.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.searchEditText)).setText("Sport");
        populated(channels);
        assertEquals("102 Sport Two", text(channels.getChildAt(0), R.id.description));
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        // Tapping a found channel plays it, just as a tap in the channel list does.
        awaitPlaying("/live/smil:102.smil/playlist.m3u8");

        screen.hideSearchView();
        assertEquals(View.GONE, screen.findViewById(R.id.searchLayout).getVisibility());
    }

    @Test
    public void accountDialogShowsWhoIsSignedInOnWhichDevice() throws Exception {
        open();
        // as device validation stores them
        new com.teltafen.utils.SessionManager(screen).createDeviceInfo("Alice", "Smith", "Phone");
        // The dialog shows the full name, "Account: " with the session's account id, and "Device:
        // " with the device name.
        screen.showAccountDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("Alice Smith", ((TextView) dialog.findViewById(R.id.accountNameTxt)).getText().toString());
        assertEquals("Account: acc1", ((TextView) dialog.findViewById(R.id.accountIdTxt)).getText().toString());
        assertEquals("Device: Phone", ((TextView) dialog.findViewById(R.id.accountDeviceTxt)).getText().toString());
    }

    @Test
    public void recordingsActivityListsThemWithOneJustRecordedAndTheChosenOnePlays() throws Exception {
        open();
        // Record on the guide's first programme, Morning News
        screen.showEPGView();
        // The guide dialog opens through the looper, so it is awaited.
        awaitUntil(() -> VideoController.programGuideDialog.isShowing());
        EPG epg = (EPG) VideoController.programGuideDialog.findViewById(R.id.epgView);
        shadowOf(epg).populateItems();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) epg.getChildAt(0)).getChildAt(2)).getChildAt(0)).getChildAt(0).performClick();
        // Recording asks the provider, whose list grows from three to four.
        ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt).performClick();
        awaitUntil(() -> provider.recordings.size() == 4);

        screen.showRecordingsView();
        // Tapping the list title asks to open RecordingsActivity; the request intent is kept both
        // to build the activity and to answer it.
        screen.findViewById(R.id.bottomTitleTxt).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordingsActivity.class.getName(), request.getComponent().getClassName());

        RecordingsActivity recordings = Robolectric.buildActivity(RecordingsActivity.class, request).setup().get();
        final GridView grid = (GridView) recordings.findViewById(R.id.recordingsGridView);
        awaitUntil(() -> grid.getAdapter() != null);
        shadowOf(grid).populateItems();
        assertEquals(4, grid.getAdapter().getCount());
        // The new recording, Morning News, is third. Tapping the fourth finishes the activity with
        // a result.
        assertTrue(text(grid.getChildAt(2), R.id.textViewTime).startsWith("Morning News"));
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        assertTrue(recordings.isFinishing());

        // The result is handed to the screen by hand, paired with the request it answers.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(recordings).getResultIntent());
        awaitPlaying("/live/smil:rec-5002.smil/playlist.m3u8");
        // A recording plays under the label "Recording: " followed by its title.
        assertEquals("Recording: Weather", VideoController.mChannelInfo.getText().toString());

        // with the provider out of reach, the list is what the table holds
        new com.teltafen.utils.SessionManager(screen).saveIpAddress("127.0.0.1:1");
        // Port 1 on loopback refuses connections, so this list must come from the recordings
        // table, which still holds all four.
        final GridView offline = (GridView) Robolectric.buildActivity(RecordingsActivity.class, request).setup().get()
                .findViewById(R.id.recordingsGridView);
        awaitUntil(() -> offline.getAdapter() != null);
        assertEquals(4, offline.getAdapter().getCount());
    }
}
