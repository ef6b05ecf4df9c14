/*
 * Exercises the set-top-box screen end to end against the provider server held by the base class.
 * openBoxes first watches the first channel, then opens the boxes screen from the fourth
 * services-menu entry and fills its list. Each test then taps a box row, picks an action in the
 * dialog that opens, and checks what the provider recorded: requests, box channel, keys or
 * rentals. The fields screen, boxes and list are set only by openBoxes, so every test must call it
 * before anything else. Checks on the provider's side poll with awaitUntil rather than asserting
 * once.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.AppTestCase;
import com.teltafen.database.SQLiteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import stubs.ProviderServer;

public class SetTopBoxTest extends AppTestCase {

    /**
     * Set only by openBoxes; tapBox, box-dependent waits and awaitPlaying all read these, so they
     * are null until it has run.
     */
    private VideoController screen;
    private ShowDevicesActivity boxes;
    private ListView list;

    /** The boxes screen as the services menu opens it, after watching a channel. */
    private void openBoxes() throws Exception {
        screen = syncedVideoController();
        ListView channels = (ListView) screen.findViewById(R.id.channelslistview);
        // Robolectric does no layout pass, so without populateItems the list has no child rows and
        // getChildAt(0) returns null.
        shadowOf(channels).populateItems();
        // Watching a channel first is what makes the boxes screen receive "channel" as its
        // nowplaying extra, checked two lines below.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        screen.showRightMenu();
        ListView services = (ListView) screen.findViewById(R.id.servicesMenuList);
        shadowOf(services).populateItems();
        // Robolectric only records the intent the fourth services entry starts; it does not launch
        // the activity. The intent is therefore taken from the shadow and built by hand, with
        // setup() running create through resume.
        services.performItemClick(services.getChildAt(3), 3, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("channel", intent.getStringExtra("nowplaying"));
        boxes = Robolectric.buildActivity(ShowDevicesActivity.class, intent).setup().get();
        list = (ListView) boxes.findViewById(R.id.devicesListView2);
        // Filled again here because the new activity's list starts with no child rows either.
        shadowOf(list).populateItems();
    }

    /**
     * Returns the latest dialog of the whole run. If the tap opens none, this is whatever dialog
     * was shown before, not null.
     */
    private Dialog tapBox(int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        return ShadowDialog.getLatestDialog();
    }

    private ProviderServer.Box box() {
        return provider.boxes.get("box-STB-001");
    }

    /**
     * Both conditions must hold together: the provider saw the request for this path, and a player
     * exists and is READY. This keeps a player that is still ready from an earlier stream from
     * passing alone. The null check covers the time before the screen has created a player.
     */
    private void awaitPlaying(final String path) throws Exception {
        final PlayerView view = (PlayerView) screen.findViewById(R.id.playerView);
        awaitUntil(() -> provider.requests.contains("GET " + path) && view.getPlayer() != null
                && view.getPlayer().getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void theAccountsBoxesAreListedAndABoxIsRenamed() throws Exception {
        openBoxes();
        // The account has two boxes. The first row's regTextView shows the box name, and the
        // second row's deleteInfotextView shows that box's id.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Living room", ((TextView) list.getChildAt(0).findViewById(R.id.regTextView)).getText().toString());
        assertEquals("STB-002", ((TextView) list.getChildAt(1).findViewById(R.id.deleteInfotextView)).getText().toString());

        // In the options dialog of the first box, newNameTextView opens the rename dialog, which
        // then becomes the latest dialog.
        tapBox(0).findViewById(R.id.newNameTextView).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.newStbNameEditText)).setText("Bedroom");
        rename.findViewById(R.id.saveStbRenameButton).performClick();
        // The rows must be filled again to read the saved name, because the old child views keep
        // the old text.
        shadowOf(list).populateItems();
        assertEquals("Bedroom", ((TextView) list.getChildAt(0).findViewById(R.id.regTextView)).getText().toString());
    }

    @Test
    public void theChannelBeingWatchedIsSentToTheBox() throws Exception {
        openBoxes();
        // renameSTBTextView sends the channel being watched to the box. The first channel, number
        // 101, was tapped in openBoxes, so the box's channel must become "101".
        tapBox(0).findViewById(R.id.renameSTBTextView).performClick();
        awaitUntil(() -> "101".equals(box().channel));
    }

    @Test
    public void theBoxsChannelPlaysHere() throws Exception {
        openBoxes();
        // Cleared so that the three request checks below count only what this take-over produced,
        // not the requests made by openBoxes.
        provider.requests.clear();
        tapBox(0).findViewById(R.id.getChanneltextView).performClick();
        awaitPlaying("/live/smil:102.smil/playlist.m3u8");
        // Taking over goes through the provider's control call and a streamer lookup for channel
        // 102, and only then plays channel 102's playlist.
        assertTrue(provider.requests.contains("POST /ctl/gcc/"));
        assertTrue(provider.requests.contains("GET /getStreamer/live/102"));
    }

    @Test
    public void theBoxsDotlessMovieIsRentedAfterTheQuestionAndPlaysHere() throws Exception {
        openBoxes();
        // the second box's movie has a link with no dot
        tapBox(1).findViewById(R.id.getMovieFromSTBTextView).performClick();
        // checkVod for m2 is already requested when the question appears, so the rental is asked
        // about only after that check.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Movie Rental", shadowOf(question).getTitle().toString());
        assertTrue(provider.requests.contains("GET /movies/checkVod/m2/mob"));

        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPlaying("/vod/smil:laughlines.smil/playlist.m3u8");
        // Agreeing both plays the movie's playlist and records m2 as rented on the account.
        assertTrue(provider.account("alice").rented.contains("m2"));

        // an answer that comes after the wait leaves no earlier movie in use
        provider.boxes.get("box-STB-002").movieAnswerDelay = 3500;
        // The second box now answers 3500 ms late. The count of checkVod requests must stay at the
        // one from the first round, so this tap does not start a second rental check for m2.
        tapBox(1).findViewById(R.id.getMovieFromSTBTextView).performClick();
        assertEquals(1, Collections.frequency(provider.requests, "GET /movies/checkVod/m2/mob"));
    }

    @Test
    public void theRemoteSendsKeysColoursMediaTextSwipesAndChannels() throws Exception {
        openBoxes();
        // In a box's options dialog, checkTextView opens the remote, which then becomes the latest
        // dialog.
        tapBox(0).findViewById(R.id.checkTextView).performClick();
        Dialog remote = ShadowDialog.getLatestDialog();
        remote.findViewById(R.id.homeSTBTextView).performClick();
        remote.findViewById(R.id.redImageView).performClick();
        remote.findViewById(R.id.mediaPlayImageButton).performClick();
        EditText text = (EditText) remote.findViewById(R.id.enterTextToSendEditText);
        text.setText("Hi");
        // Enter in the text field sends the typed text. An ACTION_DOWN alone is enough here.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // a tap on the pad, then a swipe down that stays on it
        final View pad = remote.findViewById(R.id.stbRemoteTouchView);
        // Touches are sent only once the pad has a height, so they land on a laid-out view.
        awaitUntil(() -> pad.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. The tap is
        // a down and an up at the same point, 20 ms apart.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 20, 0));
        t = SystemClock.uptimeMillis();
        // The swipe shares one down time t across its events and moves from y 20 through 100 to
        // 180, a drop of 160 px. It drifts only 4 px sideways and stays inside the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 12, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 14, 180, 0));
        // containsAll ignores order and repeats. The wait ends once each of these seven codes has
        // reached the box at least once.
        awaitUntil(() -> box().keys.containsAll(java.util.Arrays.asList("11", "112", "2", "10", "072", "0105", "40")));

        // a swipe left on the remote before the channel list was ever opened
        final View remoteLayout = remote.findViewById(R.id.llremotestbdlg);
        t = SystemClock.uptimeMillis();
        // This swipe goes from x 300 through 200 to 100 at a fixed y of 5, 200 px to the left
        // across the remote's layout. The frequency check at the end relies on it.
        remoteLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 5, 0));
        remoteLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 5, 0));
        remoteLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 5, 0));

        // channel 103 has nothing on air
        SQLiteHelper.getInstance(boxes).getWritableDatabase().execSQL("DELETE FROM programs WHERE chan = '103'");
        remote.findViewById(R.id.channelsTextView).performClick();
        Dialog channelsDialog = ShadowDialog.getLatestDialog();
        final ListView channels = (ListView) channelsDialog.findViewById(R.id.channelslistview);
        shadowOf(channels).populateItems();
        // The third row of the remote's channel list is channel 103, as the wait below confirms.
        channels.performItemClick(channels.getChildAt(2), 2, 0);
        awaitUntil(() -> "103".equals(box().channel));

        ((EditText) channelsDialog.findViewById(R.id.contractIdEditText)).setText("Sport");
        // The filter typed as "Sport" takes effect later, so the test polls for a single row. The
        // rows are then filled again, because the old children are stale.
        awaitUntil(() -> channels.getAdapter().getCount() == 1);
        shadowOf(channels).populateItems();
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        awaitUntil(() -> "102".equals(box().channel));
        // the swipe sent only its own code
        assertEquals(1, java.util.Collections.frequency(box().keys, "10"));
    }
}
