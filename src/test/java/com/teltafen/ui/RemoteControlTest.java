package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.AppTestCase;
import com.teltafen.controller.DNS;
import com.teltafen.controller.Device;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;

public class RemoteControlTest extends AppTestCase {

    private VideoController screen;

    /** A request to the running screen's remote-control server. */
    private static String send(String query, String body) throws Exception {
        // The query is appended raw, so callers must URL-encode values themselves, as the play and
        // msg commands do.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9292/?" + query).openConnection();
        // Writing a body through getOutputStream turns the request into a POST with a JSON content
        // type; with a null body it stays a GET.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // getInputStream throws an IOException when the status is 400 or higher, so a server error
        // fails the test here.
        try (InputStream in = connection.getInputStream()) {
            // The "\\A" delimiter reads the whole reply as one token. An empty reply makes next()
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * First asserts that the server acknowledged the command with "OK", then polls, since the
     * effect may appear on the screen only after the reply.
     */
    private void command(String query, java.util.concurrent.Callable<Boolean> shown) throws Exception {
        assertEquals("OK", send(query, null));
        awaitUntil(shown);
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void menusAndViewsFollowTheCommands() throws Exception {
        screen = syncedVideoController();
        // The commands are cumulative and run in order: each hide command is checked for GONE
        // after its show command has made the view visible.
        command("cmd=left", () -> visibility(R.id.leftMenuLayout) == View.VISIBLE);
        command("cmd=tscroll&ix=2", () -> ((ListView) screen.findViewById(R.id.channelslistview)).getSelectedItemPosition() == 2);
        command("cmd=hleft", () -> visibility(R.id.leftMenuLayout) == View.GONE);
        command("cmd=right", () -> visibility(R.id.rightMenuLayout) == View.VISIBLE);
        command("cmd=hright", () -> visibility(R.id.rightMenuLayout) == View.GONE);
        command("cmd=progs", () -> VideoController.programGuideDialog.isShowing());
        command("cmd=hprogs", () -> !VideoController.programGuideDialog.isShowing());
        // "history" and "hist" both open the history panel; type 0, 1 and 2 select the channel,
        // recordings and movies titles.
        command("cmd=history&type=0", () -> text(R.id.bottomTitleTxt).equals("Channel history"));
        command("cmd=hist&type=1", () -> text(R.id.bottomTitleTxt).equals("Recordings watched"));
        command("cmd=history&type=2", () -> text(R.id.bottomTitleTxt).equals("Movies watched"));
        command("cmd=recs", () -> text(R.id.bottomTitleTxt).equals("Recordings"));
        command("cmd=sched", () -> text(R.id.bottomTitleTxt).equals("Scheduled recordings"));
        command("cmd=ser", () -> text(R.id.bottomTitleTxt).equals("Series recordings"));
        // Hides the bottom panel that the history and recordings commands opened.
        command("cmd=hbottom", () -> visibility(R.id.fromBottomLayout) == View.GONE);
        command("cmd=search", () -> visibility(R.id.searchLayout) == View.VISIBLE);
        command("cmd=hsearch", () -> visibility(R.id.searchLayout) == View.GONE);
        command("cmd=movies", () -> visibility(R.id.moviesLayout) == View.VISIBLE);
        command("cmd=cscroll&ix=1", () -> ((android.widget.GridView) screen.findViewById(R.id.moviesGridView)).getSelectedItemPosition() == 1);
        // movie=1 opens the popup for the movie at that index, identified by the title in its info
        // view.
        command("cmd=showmpop&movie=1", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "Laugh Lines".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.channelInfotextView)).getText().toString()));
        command("cmd=hidempop", () -> !ShadowDialog.getLatestDialog().isShowing());
        command("cmd=hmovies", () -> visibility(R.id.moviesLayout) == View.GONE);
        command("cmd=web", () -> visibility(R.id.servicesLayout) == View.VISIBLE);
        command("cmd=hweb", () -> visibility(R.id.servicesLayout) == View.GONE);
        // The account dialog is recognised by its accountIdTxt view.
        command("cmd=acct", () -> ShadowDialog.getLatestDialog().findViewById(R.id.accountIdTxt) != null);
    }

    @Test
    public void playPauseAndResumeByCommand() throws Exception {
        screen = syncedVideoController();
        final PlayerView view = (PlayerView) screen.findViewById(R.id.playerView);
        // The stream URL contains '?', ':' and '=', which would break the outer query, so it is
        // encoded as a single url value. Its bcod carries the screen's uuid.
        command("cmd=play&url=" + java.net.URLEncoder.encode("http://127.0.0.1:8180/live/smil:103.smil/playlist.m3u8?bcod="
                + VideoController.uuid, "UTF-8"), () -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY);
        // vpause and vplay change only playWhenReady; the playback state is not checked.
        command("cmd=vpause", () -> !view.getPlayer().getPlayWhenReady());
        command("cmd=vplay", () -> view.getPlayer().getPlayWhenReady());
    }

    @Test
    public void aMessagePopsUpAndClosesTheMenus() throws Exception {
        screen = syncedVideoController();
        command("cmd=left", () -> visibility(R.id.leftMenuLayout) == View.VISIBLE);
        // The %20 escapes decode to spaces in the toast. A message also closes the left menu,
        // checked after the toast has appeared.
        command("cmd=msg&mess=Dinner%20is%20ready", () -> ShadowToast.showedToast("Dinner is ready"));
        assertEquals(View.GONE, visibility(R.id.leftMenuLayout));
    }

    @Test
    public void appsAreListedAndStartedByLabel() throws Exception {
        screen = syncedVideoController();
        // Installs a package with a label and a launcher activity. The label feeds the app list,
        // and the resolve info lets a launch intent be found.
        PackageInfo weather = new PackageInfo();
        weather.packageName = "org.example.weather";
        weather.applicationInfo = new ApplicationInfo();
        weather.applicationInfo.packageName = weather.packageName;
        weather.applicationInfo.nonLocalizedLabel = "Weather Now";
        shadowOf(screen.getPackageManager()).installPackage(weather);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(weather.packageName);
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = new android.content.pm.ActivityInfo();
        resolve.activityInfo.packageName = weather.packageName;
        resolve.activityInfo.name = "org.example.weather.Main";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(launcher, resolve);

        // The reply is a JSON array of objects, with the label under "n" and the package under
        // "p".
        JSONArray apps = new JSONArray(send("cmd=apps", null));
        boolean listed = false;
        for (int i = 0; i < apps.length(); i++) {
            // The |= keeps a match from any entry, so the order of the list does not matter.
            listed |= apps.getJSONObject(i).getString("n").equals("Weather Now")
                    && apps.getJSONObject(i).getString("p").equals("org.example.weather");
        }
        assertTrue(listed);
        // Apps are started by label; a label that matches no app makes the server answer "ERROR".
        assertEquals("OK", send("cmd=runapp&app=Weather%20Now", null));
        assertEquals("org.example.weather", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("ERROR", send("cmd=runapp&app=No%20Such%20App", null));
    }

    @Test
    public void tapsLongTapsSwipesAndButtonsAreInjected() throws Exception {
        screen = syncedVideoController();
        final List<MotionEvent> touches = new ArrayList<MotionEvent>();
        View info = screen.findViewById(R.id.channelInfotextView);
        // the events reach the view on the UI thread
        info.setOnTouchListener((v, event) -> Looper.myLooper() == Looper.getMainLooper() && touches.add(MotionEvent.obtain(event)));
        // A tap and a long tap each give a down and an up event, four in all. The tap's up comes
        // 100 ms after its down and the long tap's 2000 ms after, both at x 5.
        send("cmd=tap&v=" + R.id.channelInfotextView + "&x=5&y=6", null);
        send("cmd=ltap&v=" + R.id.channelInfotextView + "&x=5&y=6", null);
        awaitUntil(() -> touches.size() == 4);
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        assertEquals(100, touches.get(1).getEventTime() - touches.get(1).getDownTime());
        assertEquals(2000, touches.get(3).getEventTime() - touches.get(3).getDownTime());
        assertEquals(5f, touches.get(3).getX(), 0);
        // an id that names no view touches nothing and the screen goes on
        send("cmd=tap&v=1&x=5&y=6", null);

        final List<Integer> rootEvents = new ArrayList<Integer>();
        View root = screen.findViewById(android.R.id.content);
        root.setOnTouchListener((v, event) -> rootEvents.add(event.getAction()));
        // A swipe up goes to the content root as a down, a move and an up: three events.
        send("cmd=swu", null);
        awaitUntil(() -> rootEvents.size() == 3);
        assertEquals(MotionEvent.ACTION_DOWN, (int) rootEvents.get(0));
        assertEquals(MotionEvent.ACTION_UP, (int) rootEvents.get(rootEvents.size() - 1));
        // Index 0 marks a click from the "ok" name, index 1 a click from a view-id name.
        final boolean[] clicked = new boolean[2];
        root.setOnClickListener(v -> clicked[0] = true);
        // The name "ok" clicks the content root view.
        send("cmd=but&nam=ok", null);
        awaitUntil(() -> clicked[0]);
        // a name that is a view's id clicks that view
        info.setOnClickListener(v -> clicked[1] = true);
        // A name that matches a view's id resource name clicks that view.
        send("cmd=but&nam=channelInfotextView", null);
        awaitUntil(() -> clicked[1]);
    }

    @Test
    public void aPostedJsonBodyCarriesTheParameters() throws Exception {
        screen = syncedVideoController();
        // With a POST, the ix parameter may come from the body while cmd stays in the query.
        assertEquals("OK", send("cmd=tscroll", "{\"ix\":\"1\"}"));
        awaitUntil(() -> ((ListView) screen.findViewById(R.id.channelslistview)).getSelectedItemPosition() == 1);
        // the command itself may come in the body
        assertEquals("OK", send("", "{\"cmd\":\"tscroll\",\"ix\":\"2\"}"));
        awaitUntil(() -> ((ListView) screen.findViewById(R.id.channelslistview)).getSelectedItemPosition() == 2);
    }

    @Test
    public void peersAreResolvedAndDeviceSendsHelloTapsAndSwipes() throws Exception {
        screen = syncedVideoController();
        // Reads the screen's private dns field by reflection to reach its device manager.
        final DNS dns = ReflectionHelpers.getField(screen, "dns");
        JmDNS other = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        // A second JmDNS instance on loopback registers a service of the type the screen browses;
        // the device manager must list it by the name "OtherTV".
        other.registerService(ServiceInfo.create("_fscdna._tcp.local.", "OtherTV", 9393, "__k=Den TV"));
        try {
            awaitUntil(() -> dns.getDeviceManager().getDeviceNames().contains("OtherTV"));
        } finally {
            // Closed in finally, so the second instance is released even when the wait times out.
            other.close();
        }
        // a new service type comes without service info
        dns.serviceTypeAdded(new ServiceEventImpl((JmDNSImpl) ReflectionHelpers.getField(dns, "jmdns"), "_other._tcp.local.", "", null));

        // the peer here is this screen's own server
        Device peer = new Device("self", InetAddress.getByName("127.0.0.1"), 9292);
        // The peer is this screen's own server, so the hello ends as a "Hello from" toast on this
        // screen.
        peer.sendHello();
        awaitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Hello from"));
        final List<Integer> touches = new ArrayList<Integer>();
        View info = screen.findViewById(R.id.channelInfotextView);
        info.setOnTouchListener((v, event) -> touches.add(event.getAction()));
        // sendTap reaches the given view as a down and an up event.
        peer.sendTap(info, 3, 4);
        awaitUntil(() -> touches.size() == 2);
        assertEquals(MotionEvent.ACTION_UP, (int) touches.get(1));
        final List<Integer> rootEvents = new ArrayList<Integer>();
        screen.findViewById(android.R.id.content).setOnTouchListener((v, event) -> rootEvents.add(event.getAction()));
        // sendSwipe reaches the content root as three events ending in an up.
        peer.sendSwipe(info, 0);
        awaitUntil(() -> rootEvents.size() == 3);
        assertEquals(MotionEvent.ACTION_UP, (int) rootEvents.get(rootEvents.size() - 1));
    }
}
