/*
 * Drives IcomExoPlayer without a screen. player() builds it on a bare PlayerView with a proxy
 * callback that logs each call. play() starts a URL, hooks an analytics listener on the view's
 * player to catch every track selection, and waits for READY. The tests then read tracks and
 * selections, switch audio and captions, play a multicast stream sent from the test itself, and
 * run a DVB scan whose progress comes back through its own callback.
 */
package com.teltafen.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IcomExoPlayerTest extends AppTestCase {

    /**
     * Callbacks may arrive on threads other than the test's, hence a copy-on-write list.
     */
    private final List<String> reports = new CopyOnWriteArrayList<String>();
    private PlayerView view;
    private IcomExoPlayer player;
    /**
     * Written by the analytics listener and read by awaitUntil's checks; volatile makes the newest
     * array visible to the reader.
     */
    private volatile TrackSelectionArray selections;

    /** The player as a screen builds it: its callback records what the player reports. */
    private IcomExoPlayer player() {
        view = new PlayerView(RuntimeEnvironment.getApplication());
        IcomExoPlayer.IcomExoPlayerCallback callback = (IcomExoPlayer.IcomExoPlayerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IcomExoPlayer.IcomExoPlayerCallback.class}, (proxy, method, args) -> {
                    // getAppContext is the one call that needs an answer. Every other call is
                    // logged as its name, plus its second argument when it has more than one, so a
                    // call with no arguments logs just "playbackStateReady".
                    if (method.getName().equals("getAppContext")) return RuntimeEnvironment.getApplication();
                    reports.add(method.getName() + (args != null && args.length > 1 ? " " + args[1] : ""));
                    return null;
                });
        return player = new IcomExoPlayer(callback, view);
    }

    private void play(String url) throws Exception {
        assertEquals(0, player.playVideo(url));
        // The view's player is read only after playVideo, and the listener only sees selections
        // made after it is added.
        view.getPlayer().addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                selections = trackSelections;
            }
        });
        awaitUntil(() -> view.getPlayer().getPlaybackState() == Player.STATE_READY);
    }

    private String selected(int renderer) {
        // In these streams renderer 0 carries video, 1 audio and 2 text. A renderer with nothing
        // selected gives null; otherwise the result is the language of its first selected format.
        TrackSelection selection = selections.get(renderer);
        return selection == null ? null : selection.getFormat(0).language;
    }

    /**
     * The device uuid is appended after bcod=.
     */
    private static final String CHANNEL = "http://127.0.0.1:8180/live/smil:101.smil/playlist.m3u8?bcod=";

    @Test
    public void tracksAreListedSelectedAndReset() throws Exception {
        player();
        play(CHANNEL + provider.addDevice(provider.account("alice"), "TV", "pw").uuid);
        ArrayList<ArrayList<String>> tracks = player.getRendererTracks();
        assertEquals(3, tracks.size());
        assertEquals(2, tracks.get(0).size());
        assertTrue(tracks.get(1).get(0).contains("language=en"));
        assertTrue(tracks.get(1).get(1).contains("language=de"));
        assertTrue(tracks.get(2).get(0).contains("id=English CC"));
        assertEquals("en", selected(1));

        // Index 1 of the audio renderer is the German track listed above; the reset with -1 brings
        // back the default English one.
        assertEquals(0, player.selectRendererTrack(1, 1));
        awaitUntil(() -> "de".equals(selected(1)));
        player.resetRendererTrackSelection(-1);
        awaitUntil(() -> "en".equals(selected(1)));
    }

    @Test
    public void closedCaptionsOnAndOff() throws Exception {
        player();
        play(CHANNEL + provider.addDevice(provider.account("alice"), "TV", "pw").uuid);
        assertNull(selected(2));
        // As asserted, newToggleClosedCaptions(false) switches captions on and
        // toggleClosedCaptions(true) switches them off.
        player.newToggleClosedCaptions(false);
        awaitUntil(() -> "en".equals(selected(2)));
        player.toggleClosedCaptions(true);
        awaitUntil(() -> selected(2) == null);
    }

    @Test
    public void aMulticastStreamPlaysFromASenderOnThisMachine() throws Exception {
        player();
        // sender and player use the loopback interface only (the local_address setting)
        final InetAddress group = InetAddress.getByName("239.255.12.1");
        final MulticastSocket sender = new MulticastSocket();
        sender.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
        // A TTL of 0 keeps the packets on this host.
        sender.setTimeToLive(0);
        // Seven 188-byte transport packets, 1316 bytes in all, each opening with the 0x47 sync
        // byte and zeros after it.
        final byte[] packet = new byte[7 * 188];
        for (int i = 0; i < packet.length; i += 188) packet[i] = 0x47;
        Thread sending = new Thread(() -> {
            try {
                // Sends every 2 ms until close(); the send that fails after close ends the thread
                // through the catch.
                while (!sender.isClosed()) {
                    sender.send(new DatagramPacket(packet, packet.length, group, 5004));
                    Thread.sleep(2);
                }
            } catch (Exception stopped) {
                // closed
            }
        });
        sending.start();
        try {
            play("igmp://239.255.12.1:5004");
            assertTrue(reports.contains("playbackStateReady"));
        } finally {
            sender.close();
            player.release();
        }
    }

    @Test
    public void aDvbScanReportsEachChannelAndNoCarrier() throws Exception {
        player();
        // Before a scan callback is set getCarrierStatus returns false; afterwards it returns true
        // and reports no lock.
        assertFalse(player.getCarrierStatus((locked, strength) -> { }));
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        final List<Integer> found = new CopyOnWriteArrayList<Integer>();
        player.setScanProgressCallback(new DvbTIngester.ScanProgressCallback() {
            public void scanProgress(int channel, int percentDone) {
                progress.add(channel);
            }

            public void scanFinished(int channelsFound) {
                found.add(channelsFound);
            }
        });
        final Boolean[] carrier = new Boolean[1];
        assertTrue(player.getCarrierStatus((locked, strength) -> carrier[0] = locked));
        assertEquals(Boolean.FALSE, carrier[0]);

        // Five channels from 21: progress reports 21 to 25 in order, then scanFinished reports 0
        // found and no channels are kept.
        player.startScan(21, 5);
        awaitUntil(() -> found.size() == 1);
        assertEquals(java.util.Arrays.asList(21, 22, 23, 24, 25), progress);
        assertEquals(Integer.valueOf(0), found.get(0));
        assertTrue(player.channels.isEmpty());

        progress.clear();
        // A scan far too long to finish is cancelled at once. scanFinished still comes, and fewer
        // than its 100000 channels were reported.
        player.startScan(21, 100000);
        player.cancelScan();
        awaitUntil(() -> found.size() == 2);
        assertTrue(progress.size() < 100000);
    }
}
