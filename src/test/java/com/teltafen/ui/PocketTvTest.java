/*
 * Tests discovery of, and control of, a second device simulated by PocketTvPeer, which is started
 * before and stopped after each test. One test lists nearby devices found over UDP and mDNS and
 * sends a greeting to the remote-control HTTP port. The other connects the remote activity to the
 * peer and checks that pad gestures, buttons, a hardware key and Wi-Fi setup reach the peer as
 * operations. Assertions read the peer's recorded discoveries and ops, which background work
 * fills, so they are polled with awaitUntil.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.teltafen.AppTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.PocketTvPeer;

public class PocketTvTest extends AppTestCase {

    private PocketTvPeer peer;

    @Before
    public void startPeer() throws Exception {
        peer = new PocketTvPeer().start();
    }

    @After
    public void stopPeer() throws Exception {
        peer.stop();
    }

    /**
     * Sends one gesture along y = 50 with the x positions given, 20 ms apart. The first point is
     * DOWN, the last is UP and any between are MOVE. Two equal values make a tap, three make a
     * drag, and a single value sends only DOWN.
     */
    private static void touch(View view, float... xs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], 50, 0));
        }
    }

    @Test
    public void nearbyDevicesListsThePeerFoundOverUdpAndMdnsAndTappingSaysHello() throws Exception {
        // the peer takes remote-control commands on 9292
        final List<String> commands = new CopyOnWriteArrayList<String>();
        // Stands in for the peer's remote-control server on the peer address. Each request is
        // recorded as query, a space, then the body.
        HttpServer control = HttpServer.create(new InetSocketAddress(PocketTvPeer.ADDRESS, 9292), 0);
        control.createContext("/", exchange -> {
            commands.add(exchange.getRequestURI().getQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // The length 2 matches the two bytes of "OK" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        control.start();
        try {
            final ShowDevicesActivity activity = Robolectric.buildActivity(ShowDevicesActivity.class,
                    new Intent().putExtra("uuid", "u1").putExtra("nowplaying", "channel")).setup().get();
            activity.findViewById(R.id.nearbyDevicesBtn).performClick();
            final ListView list = (ListView) activity.findViewById(R.id.devicesListView2);
            awaitUntil(() -> list.getAdapter() instanceof android.widget.SimpleAdapter);
            // The peer records five discovery probes by the time the adapter exists. The first
            // carries the payload asserted here.
            assertEquals(5, peer.discoveries.size());
            assertEquals("where2", peer.discoveries.get(0));
            // the peer's mDNS announcement, resolved by DNS
            awaitUntil(() -> list.getAdapter().getCount() > 0);
            ((android.widget.SimpleAdapter) list.getAdapter()).notifyDataSetChanged();
            shadowOf(list).populateItems();
            assertEquals("PeerBox", ((TextView) list.getChildAt(0).findViewById(R.id.regTextView)).getText().toString());
            assertEquals(PocketTvPeer.ADDRESS, ((TextView) list.getChildAt(0).findViewById(R.id.deleteInfotextView)).getText().toString());

            list.performItemClick(list.getChildAt(0), 0, 0);
            // Tapping a device sends a msg command with a JSON greeting, remembers the address in
            // the static remoteIP and closes the activity.
            assertTrue(commands.get(0).startsWith("cmd=msg {\"mess\":\"Hello from"));
            assertEquals(PocketTvPeer.ADDRESS, ShowDevicesActivity.remoteIP);
            assertTrue(activity.isFinishing());
            // Stops the activity's DNS service before the HTTP server closes in finally.
            activity.dns.stop();
        } finally {
            control.stop(0);
        }
    }

    @Test
    public void theRemoteConnectsAndSendsPadKeysTextAndWifiSetup() throws Exception {
        final ShowPtDevicesActivity remote = Robolectric.buildActivity(ShowPtDevicesActivity.class,
                new Intent().putExtra("activity", "main")).setup().get();
        // Waiting for all five probes shows that discovery has started before the gestures.
        awaitUntil(() -> peer.discoveries.size() == 5);
        // a two-finger move before anything is connected
        View pad = remote.findViewById(R.id.epgnowlineview);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // A MOVE with two pointers while nothing is connected. The test only needs dispatch to
        // pass without an exception.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 50, 0));

        remote.findViewById(R.id.button2).performClick();
        final ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.devicesListView);
        awaitUntil(() -> found.getAdapter().getCount() > 0);
        assertEquals(PocketTvPeer.ADDRESS, found.getAdapter().getItem(0));
        shadowOf(found).populateItems();
        found.performItemClick(found.getChildAt(0), 0, 0);
        // Choosing the found address connects, and the button shows the peer's address and name.
        assertEquals("Connected to (127.0.0.2)  PocketTV", ((TextView) remote.findViewById(R.id.button2)).getText().toString());

        touch(pad, 100, 100);
        touch(pad, 100, 140, 180);
        remote.findViewById(R.id.searchButton).performClick();
        remote.findViewById(R.id.button4).performClick();
        remote.findViewById(R.id.button3).performClick();
        remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Each button and the A key arrives as a matching down and up pair. The tap gives click
        // and release, and the drag adds at least one move.
        awaitUntil(() -> peer.ops.containsAll(Arrays.asList("click", "release", "down 172", "up 172", "down 158",
                "up 158", "down 580", "up 580", "down 30", "up 30")));
        assertTrue(peer.ops.stream().anyMatch(op -> op.startsWith("move ")));

        remote.findViewById(R.id.ConfigPocketTvWifitxtView).performClick();
        ListView networks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.devicesListView);
        // The peer reports two networks. Choosing the first and entering a password sends a join
        // with the network name and that password.
        assertEquals(2, networks.getAdapter().getCount());
        shadowOf(networks).populateItems();
        networks.performItemClick(networks.getChildAt(0), 0, 0);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.passwordEditText)).setText("secret");
        password.findViewById(R.id.connectWifiButton).performClick();
        awaitUntil(() -> peer.ops.contains("wifi-join HomeNet secret"));
    }
}
