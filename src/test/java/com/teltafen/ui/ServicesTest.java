/*
 * Checks ExternalWebViewActivity, built directly from intents. The url extra picks the page, with
 * google as the default. The path extra plays in a small VideoView, and uuid is handed back to
 * VideoController when back is pressed. Horizontal flings open and close the right panel, and taps
 * on the video frame widen it and restore it. The last test goes from VideoController's right menu
 * and services view to these activities, and checks that remote commands reach the VideoController
 * opened on the way back.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.teltafen.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;

public class ServicesTest extends AppTestCase {

    /**
     * A local stream URL used as the path extra and as the stream VideoController plays.
     */
    private static final String PREVIEW = "http://127.0.0.1:8180/live/smil:101.smil/playlist.m3u8?bcod=x";

    private static ExternalWebViewActivity web(Intent intent) {
        return Robolectric.buildActivity(ExternalWebViewActivity.class, intent).setup().get();
    }

    private static String loaded(ExternalWebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** A horizontal fling on the page's container, below the video frame. */
    private static void fling(View view, float fromX, float toX) {
        // All three events share downtime t and are 20 ms apart at y 300, below the video frame.
        // From 400 to 100 the move is at 250, a leftward fling of 300 px.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void aPageOpensInTheAppAndItsTitleShowsWhenLoaded() {
        ExternalWebViewActivity activity = web(new Intent().putExtra("url", "http://www.weather.com").putExtra("path", PREVIEW).putExtra("uuid", "u1"));
        WebView page = (WebView) activity.findViewById(R.id.webview);
        assertEquals("http://www.weather.com", loaded(activity));

        // The test pushes a history entry and calls onPageFinished by hand. The title label must
        // equal page.getTitle(), where String.valueOf turns a null title into "null".
        shadowOf(page).pushEntryToHistory("http://www.weather.com");
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://www.weather.com");
        assertEquals(String.valueOf(page.getTitle()), ((TextView) activity.findViewById(R.id.pageTitleTxvView)).getText().toString());
    }

    @Test
    public void quickLinksOpenTheirPagesAndThePanelFollowsFlings() {
        ExternalWebViewActivity activity = web(new Intent().putExtra("path", PREVIEW).putExtra("uuid", "u1"));
        assertEquals("http://www.google.com", loaded(activity));
        ListView links = (ListView) activity.findViewById(R.id.controlslistview);
        shadowOf(links).populateItems();
        // Nine quick links. Positions 1, 5 and 8 give the weather, maps and sports URLs checked
        // below.
        assertEquals(9, links.getAdapter().getCount());

        links.performItemClick(links.getChildAt(1), 1, 0);
        assertEquals("http://www.weather.com", loaded(activity));
        links.performItemClick(links.getChildAt(5), 5, 0);
        assertEquals("http://maps.google.com?", loaded(activity));
        links.performItemClick(links.getChildAt(8), 8, 0);
        assertEquals("http://yahoo.sports.com", loaded(activity));

        View container = activity.findViewById(R.id.flContainer);
        // A right-to-left fling shows the right panel; the reverse fling hides it.
        fling(container, 400, 100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFromRight).getVisibility());
        fling(container, 100, 400);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFromRight).getVisibility());
    }

    @Test
    public void thePathPlaysInPictureInPictureAndBackReturnsToVideoController() {
        ExternalWebViewActivity activity = web(new Intent().putExtra("url", "http://www.imdb.com").putExtra("path", PREVIEW).putExtra("uuid", "u1"));
        assertEquals(PREVIEW, shadowOf((VideoView) activity.findViewById(R.id.servicesVideoView)).getVideoURIString());
        // the player's frame stays in the screen
        assertTrue(activity.findViewById(R.id.surface).isShown());
        // a tap on the frame widens the video, a second tap puts both back
        View video = activity.findViewById(R.id.servicesVideoView);
        int width = video.getLayoutParams().width;
        activity.findViewById(R.id.surface).performClick();
        // Idling after each tap lets posted layout work finish before the width is read.
        idle();
        assertTrue(video.getLayoutParams().width > width);
        activity.findViewById(R.id.surface).performClick();
        idle();
        assertEquals(width, video.getLayoutParams().width);
        // After the second tap, relativeLayout1 is again the first child of linear.
        assertEquals(activity.findViewById(R.id.relativeLayout1), ((ViewGroup) activity.findViewById(R.id.linear)).getChildAt(0));

        // Back starts VideoController and passes on the uuid the page was given.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoController.class.getName(), back.getComponent().getClassName());
        assertEquals("u1", back.getStringExtra("uuid"));
    }

    @Test
    public void withoutAPathThePageStillOpens() {
        ExternalWebViewActivity activity = web(new Intent().putExtra("url", "http://www.wikipedia.com"));
        assertEquals("http://www.wikipedia.com", loaded(activity));
        // Without a path the VideoView gets no URI, but the page still loads.
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.servicesVideoView)).getVideoURIString());
    }

    @Test
    public void rightMenuAndServicesViewOpenTheAppsScreensInPlaceOfVideoController() throws Exception {
        VideoController screen = syncedVideoController();
        screen.showRightMenu();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rightMenuLayout).getVisibility());
        ListView services = (ListView) screen.findViewById(R.id.servicesMenuList);
        shadowOf(services).populateItems();
        assertEquals("Web", ((TextView) services.getChildAt(0).findViewById(R.id.controlCaptionTxt)).getText().toString());

        services.performItemClick(services.getChildAt(0), 0, 0);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExternalWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://www.google.com", page.getStringExtra("url"));
        // nothing has played yet
        assertNull(page.getStringExtra("path"));
        assertEquals(VideoController.uuid, page.getStringExtra("uuid"));
        assertEquals(View.GONE, screen.findViewById(R.id.rightMenuLayout).getVisibility());
        // The screen hides the menu and finishes as it hands over to the page.
        assertTrue(screen.isFinishing());

        // Back from the page: the remote-control commands reach the new screen
        destroyVideoController();
        // Builds the page from the very intent the screen started, and opens the next
        // VideoController from the intent that back produces.
        ExternalWebViewActivity activity = web(page);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        final VideoController next = openVideoController(shadowOf(activity).getNextStartedActivity());
        // A plain GET; the reply is ignored and only the menu's visibility is checked.
        new URL("http://127.0.0.1:9292/?cmd=right").openStream().close();
        awaitUntil(() -> next.findViewById(R.id.rightMenuLayout).getVisibility() == View.VISIBLE);
        screen = next;

        // Playing PREVIEW first makes the movies item pass it on as the path extra.
        screen.playVideoURL(PREVIEW);
        services = (ListView) screen.findViewById(R.id.servicesMenuList);
        shadowOf(services).populateItems();
        services.performItemClick(services.getChildAt(1), 1, 0);
        Intent movies = shadowOf(screen).getNextStartedActivity();
        assertEquals(MoviesActivity.class.getName(), movies.getComponent().getClassName());
        assertEquals(PREVIEW, movies.getStringExtra("path"));
        assertTrue(screen.isFinishing());

        // Item 1 of the services view's list starts a page with the weather URL, and hiding the
        // view sets it to GONE.
        screen.showServicesView();
        ListView links = (ListView) screen.findViewById(R.id.webServicesList);
        shadowOf(links).populateItems();
        links.performItemClick(links.getChildAt(1), 1, 0);
        assertEquals("http://www.weather.com", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
        screen.hideServicesView();
        assertEquals(View.GONE, screen.findViewById(R.id.servicesLayout).getVisibility());
    }
}
