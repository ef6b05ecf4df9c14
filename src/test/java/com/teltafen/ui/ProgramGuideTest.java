/*
 * Checks the program-guide dialog of VideoController against the fake provider. Each test opens a
 * synced screen, shows the guide, and walks the EPG view's row layout to reach the program tiles.
 * Tapping a tile opens a program dialog, and its tune, record, series-record and IMDb actions are
 * checked against the player, the local SQLite tables and what the provider kept. The helpers
 * share the screen field and the static programGuideDialog, so openGuide must run before count or
 * any dialog lookup. The refresh test first puts the tables into a wrong state, so a passing
 * reload proves the provider's data replaced the local rows.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.AppTestCase;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.epg.EPG;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ProgramGuideTest extends AppTestCase {

    /**
     * Set only by openGuide; count and the tune test read it, so they work only after the guide
     * has been opened in the same test.
     */
    private VideoController screen;

    private EPG openGuide() throws Exception {
        screen = syncedVideoController();
        screen.showEPGView();
        // showEPGView may not have shown the dialog when it returns, so the helper polls isShowing
        // before it looks up the EPG view inside it.
        awaitUntil(() -> VideoController.programGuideDialog.isShowing());
        EPG epg = (EPG) VideoController.programGuideDialog.findViewById(R.id.epgView);
        // The Robolectric shadow lays out the adapter's rows. Without it, getChildAt on the EPG
        // has no row views and the tile helpers fail.
        shadowOf(epg).populateItems();
        return epg;
    }

    /** The program tiles of a guide row: logo, channel label, then a scroller of tiles. */
    private static List<TextView> tiles(EPG epg, int row) {
        // Child 2 of a row is the scroller and its child 0 holds the tiles. If the row layout
        // changes order, these casts throw ClassCastException.
        ViewGroup tiles = (ViewGroup) ((ViewGroup) ((ViewGroup) epg.getChildAt(row)).getChildAt(2)).getChildAt(0);
        List<TextView> list = new ArrayList<TextView>();
        for (int i = 0; i < tiles.getChildCount(); i++) list.add((TextView) tiles.getChildAt(i));
        return list;
    }

    /**
     * Joins every tile text followed by '|', so tiles "A" and "B" give "A|B|". The contains checks
     * then match text in any tile of the row.
     */
    private static String texts(List<TextView> tiles) {
        StringBuilder all = new StringBuilder();
        for (TextView tile : tiles) all.append(tile.getText()).append('|');
        return all.toString();
    }

    /** Taps the first tile of News One ("Morning News") and returns its program dialog. */
    private Dialog programDialog() throws Exception {
        // The latest dialog is the program dialog only if the click opens it before ShadowDialog
        // is queried.
        tiles(openGuide(), 0).get(0).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Throws NullPointerException if the latest dialog has no recordTxt view, which is why callers
     * check findViewById for null before calling it.
     */
    private static String latestDialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt)).getText().toString();
    }

    @Test
    public void guideShowsTheChannelsAndTheProgramsOfTheRestartWindow() throws Exception {
        EPG epg = openGuide();

        // One adapter entry per channel row: three channels in the provider's data.
        assertEquals(3, epg.getAdapter().getCount());
        String news = texts(tiles(epg, 0)), sport = texts(tiles(epg, 1)), movies = texts(tiles(epg, 2));
        assertTrue(news.startsWith("101 News One"));
        assertTrue(news.contains("Morning News") && news.contains("Weather"));
        assertTrue(sport.contains("Football Live"));
        // ended 3 h 20 min ago: before the 2 h restart window the provider configures
        assertFalse(sport.contains("Early Match"));
        // ends 12 h from now: after the 12 h guide the provider configures
        assertTrue(movies.contains("Classic Film"));
        assertFalse(movies.contains("Late Movie"));
    }

    @Test
    public void tuneFromTheGuidePlaysTheChannelAndWritesHistory() throws Exception {
        programDialog().findViewById(R.id.tuneTxt).performClick();
        final PlayerView view = (PlayerView) screen.findViewById(R.id.playerView);
        // Tuning counts as done only once a player exists and reports STATE_READY; the assertions
        // below depend on that wait.
        awaitUntil(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY);

        // Tuning from the dialog closes the guide, and the channel line shows the tuned channel.
        assertFalse(VideoController.programGuideDialog.isShowing());
        assertEquals("Channel: 101 News One", VideoController.mChannelInfo.getText().toString());
        // The history row with category 'channel' stores the program title and the channel number,
        // not the channel name.
        Cursor history = SQLiteHelper.getInstance(screen).getReadableDatabase()
                .rawQuery("SELECT title, channumb FROM history WHERE category = 'channel'", null);
        assertTrue(history.moveToFirst());
        assertEquals("Morning News", history.getString(0));
        assertEquals("101", history.getString(1));
        history.close();
    }

    @Test
    public void recordAProgramAndARefusedRecording() throws Exception {
        // A baseline size, so the test does not depend on recordings the provider held before it
        // ran.
        int before = provider.recordings.size();
        programDialog().findViewById(R.id.recordTxt).performClick();
        // Polls for both the view and the text, because the answer arrives after the request and
        // the dialog may be replaced in between.
        awaitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt) != null
                && "Added to recorded list.".equals(latestDialogText()));
        assertEquals(before + 1, provider.recordings.size());
        assertEquals("Morning News", provider.recordings.get(before).getString("title"));
        assertEquals("1001", provider.recordings.get(before).getString("prodid"));

        // Dismisses the result dialog and taps the same tile again, so the second request is for
        // the same program; the provider refuses it and its count stays at before + 1.
        ShadowDialog.getLatestDialog().dismiss();
        tiles((EPG) VideoController.programGuideDialog.findViewById(R.id.epgView), 0).get(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt).performClick();
        awaitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt) != null
                && latestDialogText().startsWith("Recording refused"));
        assertEquals("Recording refused: Already recorded", latestDialogText());
        assertEquals(before + 1, provider.recordings.size());

        // an unreachable provider shows the failure, not the last answer
        VideoController.ip = "127.0.0.1:1";
        // The ip field is static, so every later request in this test goes to an address where
        // nothing answers. Waiting for "Recording failed", rather than the earlier "Recording
        // refused" text, shows the dialog reports the new attempt.
        ShadowDialog.getLatestDialog().dismiss();
        tiles((EPG) VideoController.programGuideDialog.findViewById(R.id.epgView), 0).get(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt).performClick();
        awaitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt) != null
                && latestDialogText().startsWith("Recording failed"));
    }

    @Test
    public void seriesRecordShowsTheProvidersAnswer() throws Exception {
        programDialog().findViewById(R.id.seriesRecTxt).performClick();
        awaitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt) != null
                && latestDialogText().startsWith("Series"));

        // Trimmed, because the text may carry surrounding whitespace. The provider stores the
        // series under "channel/series", here "101/S-1".
        assertEquals("Series S-1 on channel 101 will be recorded.", latestDialogText().trim());
        assertTrue(provider.series.contains("101/S-1"));
    }

    @Test
    public void imdbLooksTheTitleUp() throws Exception {
        programDialog().findViewById(R.id.imdbInfoTxt).performClick();
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView);

        // The title goes into the query unencoded, space included.
        assertEquals("http://www.imdb.com/find?q=Morning News", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refreshReplacesChannelsAndProgramsAndReloadsTheGuide() throws Exception {
        openGuide();
        // Empties programs and adds a channel '999' the provider does not know. After a refresh, 6
        // programs and 3 channels show the tables were replaced, not merged.
        SQLiteHelper.getInstance(screen).getWritableDatabase().execSQL("DELETE FROM programs");
        SQLiteHelper.getInstance(screen).getWritableDatabase().execSQL(
                "INSERT INTO channels (id, name, streamer) VALUES ('999', 'Gone', 'x')");
        // Cleared so that the contains check below can only match the refresh's own request.
        provider.requests.clear();

        VideoController.programGuideDialog.findViewById(R.id.refreshGuideTxt).performClick();
        awaitUntil(() -> provider.requests.contains("GET /progs/mob") && count("programs") == 6);
        awaitUntil(() -> count("channels") == 3);
        EPG epg = (EPG) VideoController.programGuideDialog.findViewById(R.id.epgView);
        // The guide reloads after the tables are filled, so the adapter count is polled separately
        // and the rows are populated again before tiles are read.
        awaitUntil(() -> epg.getAdapter().getCount() == 3);
        shadowOf(epg).populateItems();
        assertTrue(texts(tiles(epg, 0)).contains("Morning News"));

        // a refresh that cannot reach the provider says so and keeps the guide
        VideoController.ip = "127.0.0.1:1";
        // A failed reload only raises a toast; the channel and program counts are unchanged from
        // the successful refresh.
        VideoController.programGuideDialog.findViewById(R.id.refreshGuideTxt).performClick();
        awaitUntil(() -> ShadowToast.showedToast("The program guide could not be reloaded."));
        assertEquals(3, count("channels"));
        assertEquals(6, count("programs"));
    }

    private int count(String table) {
        // The table name is concatenated into the SQL, so only fixed names may be passed. The rows
        // are counted through the cursor.
        Cursor cursor = SQLiteHelper.getInstance(screen).getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
