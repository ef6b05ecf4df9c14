/*
 * Runs FillDBActivity against ProviderServer for a registered device and checks what the sync
 * leaves: the rows in each SQLite table, the values it writes into Config, the broadcast to
 * VideoController and the intent that opens it. Later starts within the reload interval must skip
 * the downloads, and an unknown uuid makes the channel download fail.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.teltafen.AppTestCase;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.ProviderServer;

public class FillDBActivityTest extends AppTestCase {

    private static int count(String table) {
        // Counts every row of the named table through a fresh cursor, which is closed before
        // returning.
        android.database.Cursor cursor = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static FillDBActivity sync(String uuid) {
        // The uuid extra names the device whose data the sync requests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FillDBActivity.class).putExtra("uuid", uuid);
        return Robolectric.buildActivity(FillDBActivity.class, intent).setup().get();
    }

    private static Intent awaitStarted(final FillDBActivity activity) throws Exception {
        final Intent[] started = new Intent[1];
        awaitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void firstStartLoadsConfigAndTablesThenOpensVideoController() throws Exception {
        ProviderServer.Device device = registeredDevice();
        FillDBActivity activity = sync(device.uuid);
        Intent started = awaitStarted(activity);

        assertEquals(VideoController.class.getName(), started.getComponent().getClassName());
        assertEquals(device.uuid, started.getStringExtra("uuid"));
        assertEquals(3, count("channels"));
        assertEquals(6, count("programs"));
        // These three tables fill after the screen is opened, so they are awaited rather than read
        // at once.
        awaitUntil(() -> count("movies") == 2 && count("categories") == 3 && count("recordings") == 3);
        Config config = Config.getInstance();
        assertEquals(12, config.getEpgDuration());
        assertEquals(2, config.getRestartHours());
        assertEquals("127.0.0.1", config.getEAS_address());
        assertEquals(19880, config.getEAS_port());
        // Channel 901 is an alias that the loaded config maps to 101.
        assertEquals("101", config.getAliasedChannel("901"));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked: the one that tells VideoController the EPG data
        // changed, with epgDataUpdate 0.
        Intent update = broadcasts.get(broadcasts.size() - 1);
        assertEquals("VideoController", update.getAction());
        assertEquals(0, update.getIntExtra("epgDataUpdate", -1));
    }

    @Test
    public void aStartWithinTheReloadIntervalDoesNotDownloadAgain() throws Exception {
        ProviderServer.Device device = registeredDevice();
        awaitStarted(sync(device.uuid));
        awaitUntil(() -> count("recordings") == 3);
        // Cleared so that only the second start's requests are seen.
        provider.requests.clear();

        Intent started = awaitStarted(sync(device.uuid));
        assertEquals(VideoController.class.getName(), started.getComponent().getClassName());
        assertFalse(provider.requests.contains("GET /chans/mob"));
        assertFalse(provider.requests.contains("GET /progs/mob"));

        // once the interval (48 h) has passed, the next start downloads again
        new com.teltafen.utils.SessionManager(RuntimeEnvironment.getApplication())
                .saveLastDBEntryTime(Long.toString(System.currentTimeMillis() - 49 * 3600000L));
        // The entry time above is 49 × 3600000 ms back, one hour past the interval, so this start
        // downloads again.
        awaitStarted(sync(device.uuid));
        assertTrue(provider.requests.contains("GET /chans/mob"));
    }

    @Test
    public void aFailedChannelDownloadShowsTheError() throws Exception {
        registeredDevice();
        // A uuid the provider doesn't know makes the channel download fail after its request was
        // sent.
        sync("not-a-known-box");
        awaitUntil(() -> ShadowToast.showedToast("ERROR WHILE RECEIVING CHANNELS!"));
        assertTrue(provider.requests.contains("GET /chans/mob"));
    }
}
