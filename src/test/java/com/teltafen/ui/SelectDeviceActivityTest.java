/*
 * Checks the start-up of SelectDeviceActivity against the fake provider. A registered device leads
 * to boxes stored in SQLite, session values saved, a list of boxes, and FillDBActivity started
 * with the device uuid. A deleted device wipes the registration, exits the process and schedules
 * an alarm that restarts the app. An HTTP error or a non-JSON reply shows a message and starts
 * nothing. Session state is read through fresh SessionManager instances, so the assertions see
 * what the activity stored.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.teltafen.AppTestCase;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.ProviderServer;

public class SelectDeviceActivityTest extends AppTestCase {

    /**
     * A fresh SessionManager over the application context on each call, so it reads whatever the
     * activity stored.
     */
    private SessionManager session() {
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void validationStoresTheBoxesAndOpensTheSyncWithTheDeviceUuid() throws Exception {
        ProviderServer.Device device = registeredDevice();
        final SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        final Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the started intent once polling finds it; the
        // array works around the rule that lambdas capture only effectively final locals.
        awaitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(FillDBActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(device.uuid, started[0].getStringExtra("uuid"));
        // Sorted by stbid, so the first row of the two boxes is deterministic.
        Cursor boxes = SQLiteHelper.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT stbid, description, uuid FROM connecteddevices ORDER BY stbid", null);
        assertEquals(2, boxes.getCount());
        boxes.moveToFirst();
        assertEquals("Living room", boxes.getString(1));
        assertEquals("box-STB-001", boxes.getString(2));
        boxes.close();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("sid-acc1", session().getPocketTvRegValues().get("sid"));
        assertEquals("Phone", session().getDeviceInfoValues().get("dname"));

        // a row opens the sync for its box
        shadowOf(list).populateItems();
        // A row click starts the sync for that row's box. The prefix check accepts whichever of
        // the two boxes sits at position 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent row = shadowOf(activity).getNextStartedActivity();
        assertTrue(row.getStringExtra("uuid").startsWith("box-STB-00"));
    }

    @Test
    public void aDeletedDeviceWipesTheRegistrationAndRestartsTheApp() throws Exception {
        registeredDevice();
        // Stores a login session under the id "deleted-device"; the test then expects the deletion
        // path.
        session().createLoginSession("deleted-device", "acc1", "0000", "");
        SecurityManager previous = System.getSecurityManager();
        final AtomicBoolean exited = new AtomicBoolean();
        // Turns System.exit into a SecurityException and records it, so the test JVM keeps
        // running. The empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exited.set(true);
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            Robolectric.buildActivity(SelectDeviceActivity.class).setup();
            awaitUntil(exited::get);
        } finally {
            // Restored in finally, so later tests never run under the exit-blocking manager.
            System.setSecurityManager(previous);
        }
        // After deletion the registration flag reads "delete" and the first-connection value is
        // gone.
        assertEquals("delete", session().getIfDeleteRegistered());
        assertNull(session().isFirstConnection());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The restart is checked through the pending intent of the next scheduled alarm, which
        // must target MainTVActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainTVActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void anHttpErrorIsShownAndGoesNoFurther() throws Exception {
        registeredDevice();
        // The appended path points the requests at an address the fake provider answers with an
        // HTTP error.
        session().saveIpAddress("127.0.0.1:" + ProviderServer.PORT + "/missing");
        final SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        final TextView description = (TextView) activity.findViewById(R.id.description);
        awaitUntil(() -> description.getText().toString().startsWith("A problem occured"));

        assertNull(shadowOf(activity).getNextStartedActivity());

        // a reply that is not JSON (here an image) is an error too
        session().saveIpAddress("127.0.0.1:" + ProviderServer.PORT + "/assets");
        // The same flow with the provider's assets path, where the reply parses as no JSON and
        // gives "Select Device Error" instead of the HTTP message.
        final SelectDeviceActivity again = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        final TextView error = (TextView) again.findViewById(R.id.description);
        awaitUntil(() -> error.getText().toString().startsWith("Select Device Error"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
