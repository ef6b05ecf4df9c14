/*
 * Tests the movie catalogue in two places: the standalone MoviesActivity and the movies view
 * inside VideoController. The catalogue data and streams come from the provider stub. openMovies
 * first brings VideoController into a synced state and then opens MoviesActivity with its uuid and
 * a preview stream. The helpers then read grid items, open a movie's details dialog and wait for
 * the external-player intent that play and trailer produce. Further checks cover search, category
 * navigation, stream URLs, the streamer requests, the history table and the history handed back to
 * VideoController on Back.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.AppTestCase;
import com.teltafen.database.SQLiteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class MoviesTest extends AppTestCase {

    /**
     * The live preview stream that MoviesActivity receives as its "path" extra.
     */
    private static final String PREVIEW = "http://127.0.0.1:8180/live/smil:101.smil/playlist.m3u8";

    /**
     * Set by openMovies and shared by the helpers, so openMovies must run first in every test.
     */
    private MoviesActivity movies;
    private GridView grid;

    private void openMovies() throws Exception {
        // VideoController.uuid is read right after this call, so the synced controller must exist
        // before the intent is built.
        syncedVideoController();
        Intent intent = new Intent().putExtra("uuid", VideoController.uuid).putExtra("path", PREVIEW);
        movies = Robolectric.buildActivity(MoviesActivity.class, intent).setup().get();
        grid = (GridView) movies.findViewById(R.id.resultsGridView);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Typing into the field runs the search. The loop waits for the grid to reach the expected
     * count, because filtering may finish after setText returns.
     */
    private void search(final String text, final int expected) throws Exception {
        ((EditText) movies.findViewById(R.id.providerEditTxt)).setText(text);
        awaitUntil(() -> grid.getAdapter().getCount() == expected);
    }

    private Dialog details(int position) {
        // Robolectric creates no child views for an AdapterView until populateItems runs. Without
        // it getChildAt returns null.
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(position), position, 0);
        // Returns the details dialog by reading the most recently shown dialog. Callers must use
        // it before any other dialog opens.
        return ShadowDialog.getLatestDialog();
    }

    private Intent awaitExternalPlayer() throws Exception {
        final Intent[] started = new Intent[1];
        // Play and trailer both leave the app through an ACTION_VIEW intent typed video/3gpp. Both
        // are checked here so every caller relies on that contract.
        awaitUntil(() -> (started[0] = shadowOf(movies).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("video/3gpp", started[0].getType());
        return started[0];
    }

    @Test
    public void gridShowsTheMoviesAndTypingSearchesTitlePlotActorsDirectors() throws Exception {
        openMovies();
        // the preview player's frame stays in the screen
        assertTrue(movies.findViewById(R.id.surface).isShown());
        assertEquals(2, grid.getAdapter().getCount());
        shadowOf(grid).populateItems();
        assertEquals("Fast Road", text(grid.getChildAt(0), R.id.titleprogTxtView));
        // The grid's price label differs in format from the details dialog's.
        assertEquals("Price: EUR 3.99", text(grid.getChildAt(0), R.id.priceTextView));

        // The four queries match, in turn, the plot, an actor, a director and nothing. The empty
        // query brings back both movies.
        search("desert", 1);
        search("Sam Fox", 1);
        search("Tom Ray", 1);
        search("nothing like it", 0);
        search("", 2);
    }

    @Test
    public void aCategoryFiltersAndOpensItsSubCategoriesAndTheHeaderGoesBack() throws Exception {
        openMovies();
        ListView categories = (ListView) movies.findViewById(R.id.controlslistview);
        shadowOf(categories).populateItems();
        assertEquals(2, categories.getAdapter().getCount());
        assertEquals("Action", text(categories.getChildAt(0), R.id.channelInfotextView));

        // Picking a category narrows the grid to its one movie and swaps the list for that
        // category's sub-categories. The header then shows the category name behind "<".
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        awaitUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals("< Action", text(movies.getWindow().getDecorView(), R.id.textViewContols));
        shadowOf(categories).populateItems();
        assertEquals("Martial arts", text(categories.getChildAt(0), R.id.channelInfotextView));

        // Tapping the header goes back up a level and restores the full list and grid.
        movies.findViewById(R.id.textViewContols).performClick();
        awaitUntil(() -> grid.getAdapter().getCount() == 2);
        assertEquals("Categories", text(movies.getWindow().getDecorView(), R.id.textViewContols));
        assertEquals(2, categories.getAdapter().getCount());
    }

    @Test
    public void tappingAMovieOpensItsDetails() throws Exception {
        openMovies();
        Dialog dialog = details(0);

        assertEquals("Fast Road", ((TextView) dialog.findViewById(R.id.channelInfotextView)).getText().toString());
        assertEquals("Action", ((TextView) dialog.findViewById(R.id.tuneTxt)).getText().toString());
        assertEquals("Price:$ 3.99", ((TextView) dialog.findViewById(R.id.recordTxt)).getText().toString());
        assertEquals("Actors: Ann Lee", ((TextView) dialog.findViewById(R.id.seriesRecTxt)).getText().toString());
        assertEquals("Director: Tom Ray", ((TextView) dialog.findViewById(R.id.imdbInfoTxt)).getText().toString());
        assertEquals("A chase across the desert", ((TextView) dialog.findViewById(R.id.textView6)).getText().toString());
    }

    @Test
    public void playFetchesTheStreamerWithTheBoxCookieAndWritesHistory() throws Exception {
        openMovies();
        details(0).findViewById(R.id.searchButton).performClick();
        Intent player = awaitExternalPlayer();

        // The played URL is the stream path from the streamer, plus the server address in "s" and
        // the controller's uuid in "bcod".
        String url = "http://127.0.0.1:8180/vod/smil:fastroad.smil/playlist.m3u8?s=127.0.0.1:8180&bcod=" + VideoController.uuid;
        assertEquals(url, player.getDataString());
        assertTrue(provider.requests.contains("GET /getStreamer/vod/fastroad"));
        // Playing writes a row with category 'movie'. The test checks title, URL and the extra1
        // value.
        Cursor history = SQLiteHelper.getInstance(movies).getReadableDatabase()
                .rawQuery("SELECT title, url, extra1, extra2 FROM history WHERE category = 'movie'", null);
        assertTrue(history.moveToFirst());
        assertEquals("Fast Road", history.getString(0));
        assertEquals(url, history.getString(1));
        assertEquals("10", history.getString(2));
        history.close();

        // Back hands the movies played to VideoController
        movies.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(movies).getNextStartedActivity();
        assertEquals(VideoController.class.getName(), back.getComponent().getClassName());
        ArrayList<?> played = (ArrayList<?>) back.getSerializableExtra("movies_history");
        assertEquals(url, ((HashMap<?, ?>) played.get(0)).get("url"));
        assertTrue(movies.isFinishing());
    }

    @Test
    public void aMovieWithoutTrailerOrExtensionOpensAndPlays() throws Exception {
        openMovies();
        // The second movie has no trailer or extension fields in the stub data, and the dialog
        // must still build and play it.
        Dialog dialog = details(1);
        assertEquals("Laugh Lines", ((TextView) dialog.findViewById(R.id.channelInfotextView)).getText().toString());

        dialog.findViewById(R.id.searchButton).performClick();
        assertTrue(awaitExternalPlayer().getDataString().startsWith("http://127.0.0.1:8180/vod/smil:laughlines.smil/"));
    }

    @Test
    public void trailerAndImdb() throws Exception {
        openMovies();
        details(0).findViewById(R.id.button4).performClick();
        String trailer = awaitExternalPlayer().getDataString();
        assertTrue(trailer.startsWith("http://127.0.0.1:8180/vod/smil:fastroad_trailer.smil/"));
        // as the player it opens asks for it
        assertEquals(200, ((HttpURLConnection) new URL(trailer).openConnection()).getResponseCode());

        // The second button opens a dialog with a web view. The test checks the search URL it
        // loaded, with the title percent-encoded.
        details(0).findViewById(R.id.button3).performClick();
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals("http://www.imdb.com/find?q=Fast%20Road", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void moviesViewInVideoControllerPlaysAMovieAndItsTrailer() throws Exception {
        final VideoController screen = syncedVideoController();
        // Here playback stays in the embedded PlayerView, so the test waits for the player to
        // reach STATE_READY instead of an intent.
        screen.showMoviesView();
        GridView moviesGrid = (GridView) screen.findViewById(R.id.moviesGridView);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.moviesLayout).getVisibility());
        assertEquals(2, moviesGrid.getAdapter().getCount());

        screen.openMovieDetailsDlg(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.searchButton).performClick();
        final PlayerView view = (PlayerView) screen.findViewById(R.id.playerView);
        awaitUntil(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY);
        assertTrue(provider.requests.contains("GET /vod/smil:fastroad.smil/playlist.m3u8"));

        screen.openMovieDetailsDlg(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button4).performClick();
        // The trailer reuses the same player view. The test waits for the trailer playlist request
        // and for the player to be ready again.
        awaitUntil(() -> provider.requests.contains("GET /vod/smil:fastroad_trailer.smil/playlist.m3u8")
                && view.getPlayer().getPlaybackState() == Player.STATE_READY);
        assertTrue(provider.requests.contains("GET /getStreamer/vod/fastroad_trailer"));
    }
}
