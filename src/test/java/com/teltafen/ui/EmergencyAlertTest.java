/*
 * Runs the alert service's link against StbProxyServer. open() goes through the start-up, starts
 * the service by hand with the intent the screen sent, and waits for connInit. Commands go out as
 * CommandObjects: type 1 for ping, 4 for alerts and 5 for other actions. The tests read the
 * ResponseObjects the proxy collected, the alert text view, the player view and LogServer's
 * records. The link's static instance and isStarted flag outlive a test, so teardown terminates
 * and clears them before it stops both servers.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.AppTestCase;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.EmergencyAlertSystemService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fenvonia.StbSocketCommunicator;
import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;
import stubs.LogServer;
import stubs.StbProxyServer;

public class EmergencyAlertTest extends AppTestCase {

    private StbProxyServer proxy;
    private LogServer logServer;
    private VideoController screen;

    @Before
    public void startServers() throws Exception {
        proxy = new StbProxyServer();
        logServer = new LogServer();
    }

    @After
    public void stopServersAndTheLink() throws Exception {
        // the link is one per process: the next test's process starts without it
        Object link = ReflectionHelpers.getStaticField(StbSocketCommunicator.class, "instance");
        // A link that is still running is told to terminate before its reference is dropped.
        if (link != null) {
            ReflectionHelpers.callInstanceMethod(link, "terminate");
        }
        ReflectionHelpers.setStaticField(StbSocketCommunicator.class, "instance", null);
        ReflectionHelpers.setStaticField(StbSocketCommunicator.class, "isStarted", false);
        proxy.stop();
        logServer.stop();
    }

    /** The start-up, then the player screen, whose alert service the host starts. */
    private void open() throws Exception {
        screen = syncedVideoController();
        // The screen asks for the service to start, but the host only records that request, so it
        // is delivered here through onStartCommand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EmergencyAlertSystemService.class.getName(), started.getComponent().getClassName());
        alertService.onStartCommand(started, 0, 1);
        awaitUntil(() -> proxy.receivedObject("connInit"));
    }

    private void send(int type, String command) throws Exception {
        // Every command sent this way carries id 77; the one sent directly below carries 78.
        proxy.send(new CommandObject(command, (byte) type, 77));
    }

    /** A ping, and its pong back: what was sent before it has been read. */
    private void pong() throws Exception {
        // Pongs are counted rather than looked for, since the pongs of earlier pings are still in
        // received.
        final long pongs = proxy.received.stream().filter(r -> "pong".equals(r.getObject())).count();
        send(1, "ping");
        awaitUntil(() -> proxy.received.stream().filter(r -> "pong".equals(r.getObject())).count() > pongs);
    }

    private String alert() {
        TextView alert = (TextView) screen.findViewById(R.id.easAlertTxt);
        // A hidden alert reads as empty, and so does one cleared by an end alert.
        return alert.getVisibility() == View.VISIBLE ? alert.getText().toString() : "";
    }

    private PlayerView playerView() {
        return (PlayerView) screen.findViewById(R.id.playerView);
    }

    @Test
    public void theServiceConnectsAsTheBoxAnswersPingAndReconnects() throws Exception {
        open();
        ResponseObject init = proxy.received.get(0);
        // The box id is the account id the session got in registeredDevice, and the MAC is
        // Config's.
        assertEquals("acc1", init.getStbId());
        assertEquals(Config.getInstance().getMacAddress(), init.getStbMac());

        pong();
        // a command that holds an object of another class is not read: no pong for it
        proxy.send(new CommandObject(new StringBuilder("ping"), (byte) 1, 78));
        pong();
        // No response carries id 78, so the StringBuilder command went unanswered.
        assertFalse(proxy.received.stream().anyMatch(r -> r.getAsynchTypeId() == 78));

        final int received = proxy.received.size();
        proxy.dropBox();
        // the link comes back (a refused attempt is retried after 5 s)
        awaitUntil(() -> proxy.connections == 2 && proxy.received.size() > received, 30);
        // The first object on the new connection is connInit again.
        assertEquals("connInit", proxy.received.get(received).getObject());

        // the service's end ends the link
        final int ended = proxy.disconnections;
        // Kept before onDestroy so that join can wait up to 10 s for the thread to end.
        Thread link = ReflectionHelpers.getStaticField(StbSocketCommunicator.class, "instance");
        alertService.onDestroy();
        awaitUntil(() -> proxy.disconnections > ended);
        // and opens no new one
        link.join(10000);
        // Equal counts mean no connection is left open.
        awaitUntil(() -> proxy.disconnections == proxy.connections);
    }

    @Test
    public void textAlertsForThisAreaShowOthersAreIgnoredVideoAlertsTuneAndEndStops() throws Exception {
        open();
        // Fields are split on |, and the fifth is the area, so 54321 shows nothing while 12345
        // shows its text.
        send(4, "s1|1|T|L|54321|ACTIVE|Elsewhere");
        send(4, "s2|1|T|L|12345|ACTIVE|Flood warning");
        awaitUntil(() -> alert().equals("Emergency Alert: Flood warning"));
        // XXX000 is every area whose code starts with XXX
        send(4, "s5|1|T|L|12000|ACTIVE|County wide");
        awaitUntil(() -> alert().equals("Emergency Alert: County wide"));

        // A V alert for area 000000 tunes the player to the URL in its last field, which carries
        // the screen's own uuid.
        send(4, "s3|1|V|H|000000|ACTIVE|http://127.0.0.1:8180/live/smil:101.smil/playlist.m3u8?bcod=" + VideoController.uuid);
        awaitUntil(() -> playerView().getPlayer() != null && playerView().getPlayer().getPlaybackState() == Player.STATE_READY);
        assertTrue(provider.requests.contains("GET /live/smil:101.smil/playlist.m3u8"));

        // An E alert for the area pauses playback and hides the text.
        send(4, "s4|1|E|H|12345|ACTIVE|");
        awaitUntil(() -> !playerView().getPlayer().getPlayWhenReady());
        assertEquals("", alert());
    }

    @Test
    public void aMultiPartAlertArrivesWholeWithItsPriority() throws Exception {
        open();
        send(4, "m1|2|T|H|12345|ACTIVE|Tornado warning, ");
        // each command runs on its own thread: the next part goes once this one is taken
        awaitUntil(() -> "m1".equals(ReflectionHelpers.getField(alertService, "mCurrentSid")));
        // The part numbers run 2 then 1, and the texts are joined in that order.
        send(4, "m1|1|T|H|12345|ACTIVE|take shelter");
        awaitUntil(() -> alert().equals("Emergency Alert: Tornado warning, take shelter"));
        // Compared as an ARGB int taken from the view's ColorDrawable.
        assertEquals(0xE6B71C1C, ((ColorDrawable) screen.findViewById(R.id.easAlertTxt).getBackground()).getColor());
    }

    @Test
    public void notificationsCallerIdAndRemoteKeys() throws Exception {
        open();
        send(5, "displayLocalNotification:warningMsg=Boil water before use");
        // warningMsg= yields a toast prefixed "Warning: ". The next command's ^-separated for,
        // from and name fields are rearranged into "Message: from, name for for".
        awaitUntil(() -> ShadowToast.showedToast("Warning: Boil water before use"));
        send(5, "displayLocalNotification:for=Alice^from=555-0100^name=Bob");
        awaitUntil(() -> ShadowToast.showedToast("Message: 555-0100, Bob for Alice"));

        send(5, "action;remote;kc 40");
        // kc 40 reaches the screen as KEYCODE_DPAD_DOWN, and the link answers that it was handled.
        awaitUntil(() -> proxy.received.stream().anyMatch(r -> String.valueOf(r.getObject()).startsWith("KEYCODE_DPAD_DOWN handled")));
        // kc 115 finishes the screen.
        send(5, "action;remote;kc 115");
        awaitUntil(() -> screen.isFinishing());
    }

    @Test
    public void remoteLoggingForwardsTheLibraryLogAndStartsTheAppLog() throws Exception {
        open();
        send(5, "remoteout_on");
        // what the link logs from now on goes to the server too, such as reading the next command
        pong();
        // Forwarded log lines come back with asynchTypeId 10.
        awaitUntil(() -> proxy.received.stream().anyMatch(r -> r.getAsynchTypeId() == 10 && String.valueOf(r.getObject()).contains("{READER}")));
        // the app's own records go to the log server, at their level
        awaitUntil(() -> logServer.received("Cookie: " + VideoController.uuid));
        // Playing stream 999 ends in a playback error, which is logged at SEVERE after the INFO
        // record of the tune.
        screen.playVideoURL("http://127.0.0.1:8180/live/smil:999.smil/playlist.m3u8?bcod=" + VideoController.uuid);
        awaitUntil(() -> logServer.received("SEVERE Playback error"));
        assertTrue(logServer.received("INFO playVideoURL: Tuning HTTP stream"));

        send(5, "remoteout_off");
        send(5, "triggerStop");
        // The first pong makes sure both commands were read; only what comes after it is checked
        // for forwarded {READER} lines.
        pong();
        final int count = proxy.received.size();
        pong();
        assertFalse(proxy.received.subList(count, proxy.received.size()).stream()
                .anyMatch(r -> String.valueOf(r.getObject()).contains("{READER}")));
    }

    @Test
    public void theAlertSoundPlaysOnceOnThePlayerItReturns() throws Exception {
        android.net.Uri tone = android.net.Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
                + "/" + R.raw.eas_alert);
        final com.google.android.exoplayer2.SimpleExoPlayer player =
                new com.teltafen.utils.SimpleExoplayerImplementation().playEASAudio(tone, RuntimeEnvironment.getApplication(), 1);
        assertTrue(player != null);
        // Polled in real time for up to 200 × 25 ms, that is 5 s, for the tone to end.
        for (int i = 0; i < 200 && player.getPlaybackState() != Player.STATE_ENDED; i++) {
            Thread.sleep(25);
        }
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
    }
}
