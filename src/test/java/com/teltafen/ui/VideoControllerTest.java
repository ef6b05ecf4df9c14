/*
 * Checks the video screen's playback path against the provider server. Tapping a channel in the
 * left menu must play that channel's playlist, hide the progress bar, show the channel and
 * program, and write a history row. A stream the server does not have must put its error, with the
 * HTTP status, in the channel info line. Both tests wait on the player or the info text before
 * asserting.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.AppTestCase;
import com.teltafen.database.SQLiteHelper;

import org.junit.Test;

public class VideoControllerTest extends AppTestCase {

    /**
     * Null until the screen has created a player, which is why awaitReady checks for null before
     * reading the state.
     */
    private static SimpleExoPlayer player(VideoController screen) {
        return ((PlayerView) screen.findViewById(R.id.playerView)).getPlayer();
    }

    private static void awaitReady(final VideoController screen) throws Exception {
        awaitUntil(() -> player(screen) != null && player(screen).getPlaybackState() == Player.STATE_READY);
    }

    private static String text(VideoController screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingAChannelPlaysItsStreamAndWritesHistory() throws Exception {
        VideoController screen = syncedVideoController();
        screen.showLeftMenu();
        ListView list = (ListView) screen.findViewById(R.id.channelslistview);
        org.robolectric.Shadows.shadowOf(list).populateItems();
        // Three channels are listed. A row shows the number and name in description, and the
        // program on air in categoryTxtView.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("101 News One", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
        assertEquals("Morning News", ((TextView) list.getChildAt(0).findViewById(R.id.categoryTxtView)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        awaitReady(screen);

        // progressBar is static on VideoController, so this reads the bar of the latest screen,
        // which must be hidden once playback is ready.
        assertEquals(View.GONE, VideoController.progressBar.getVisibility());
        assertEquals("Channel: 101 News One - Morning News", text(screen, R.id.channelInfotextView));
        assertTrue(provider.requests.contains("GET /live/smil:101.smil/playlist.m3u8"));
        Cursor history = SQLiteHelper.getInstance(screen).getReadableDatabase()
                .rawQuery("SELECT category, url, channame, channumb FROM history", null);
        assertTrue(history.moveToFirst());
        assertEquals("channel", history.getString(0));
        // The stored URL is the full playlist address with bcod set to VideoController.uuid, the
        // same string the provider received as a request path at 269.
        assertEquals("http://127.0.0.1:8180/live/smil:101.smil/playlist.m3u8?bcod=" + VideoController.uuid, history.getString(1));
        assertEquals("News One", history.getString(2));
        history.close();
    }

    @Test
    public void anUnreachableStreamReportsTheError() throws Exception {
        final VideoController screen = syncedVideoController();
        // The server has no channel 999, so loading fails and the info line reports the error with
        // the 404 status.
        screen.playVideoURL("http://127.0.0.1:8180/live/smil:999.smil/playlist.m3u8?bcod=" + VideoController.uuid);
        awaitUntil(() -> text(screen, R.id.channelInfotextView).startsWith("Playback error"));

        assertTrue(text(screen, R.id.channelInfotextView).contains("404"));
        assertEquals(View.GONE, VideoController.progressBar.getVisibility());
    }
}
