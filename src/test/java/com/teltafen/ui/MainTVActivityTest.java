/*
 * Drives the TV launcher activity with Robolectric against the ProviderServer stub that the base
 * test case exposes as provider. The tests cover registration by form, deep-link validation,
 * registering a box through its remote-control HTTP server and mDNS advertisement, the
 * user-and-password fallback, the start screen of a registered install, and crash and logout
 * handling. Each test builds the activity and acts on its views. Registration work finishes off
 * the main thread, so each test then polls with awaitUntil. Last, it checks the intents the
 * activity started, the requests and devices the stub recorded, and what SessionManager stored.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltafen.AppTestCase;
import com.teltafen.utils.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Scanner;

import stubs.ProviderServer;

public class MainTVActivityTest extends AppTestCase {

    /**
     * Sets the text directly instead of simulating key presses. Views whose text change starts an
     * action therefore react as if the user typed.
     */
    private static void type(MainTVActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Robolectric removes the intent from its queue when it returns it. A second call gives the
     * next intent, or null, so callers that poll must keep the first non-null result.
     */
    private static Intent nextStarted(MainTVActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds a new manager on each call, so every assertion reads what was persisted at that
     * moment.
     */
    private SessionManager session(MainTVActivity activity) {
        return new SessionManager(activity.getApplicationContext());
    }

    /**
     * Fills the three registration fields and taps the button in one step. Callers wait for the
     * asynchronous outcome themselves.
     */
    private MainTVActivity registerForm(String user, String contract, String device) {
        MainTVActivity activity = Robolectric.buildActivity(MainTVActivity.class).setup().get();
        type(activity, R.id.userNameeditText, user);
        type(activity, R.id.contractIdEditText, contract);
        type(activity, R.id.deviceNameEditText, device);
        activity.findViewById(R.id.loadBtn).performClick();
        return activity;
    }

    @Test
    public void unregisteredStartShowsTheRegistrationForm() {
        // The session is empty here, so setup() leaves the activity in its unregistered layout.
        MainTVActivity activity = Robolectric.buildActivity(MainTVActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.contractIdEditText));
        assertNotNull(activity.findViewById(R.id.deviceNameEditText));
        assertNotNull(activity.findViewById(R.id.userNameeditText));
        TextView register = (TextView) activity.findViewById(R.id.loadBtn);
        assertEquals("Register", register.getText().toString());
        assertEquals(View.VISIBLE, register.getVisibility());
        // The device spinner stays INVISIBLE rather than GONE until the provider returns a device
        // list.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinnerDevices).getVisibility());
    }

    @Test
    public void selfRegistrationStoresTheSessionAndOpensDeviceSelection() throws Exception {
        final MainTVActivity activity = registerForm("alice", "C-1001", "Phone");
        // A one-slot array lets the lambda keep the intent it polled, because locals captured by a
        // lambda must be effectively final and nextStarted consumes what it returns.
        final Intent[] started = new Intent[1];
        awaitUntil(() -> (started[0] = nextStarted(activity)) != null);

        assertEquals(SelectDeviceActivity.class.getName(), started[0].getComponent().getClassName());
        // Index 1 because the stub account already holds one device, which a later test reads at
        // index 0, and the new device is appended after it.
        ProviderServer.Device device = provider.account("alice").devices.get(1);
        assertEquals("Phone", device.name);
        // the device's password is not the hash of its name
        StringBuilder nameHash = new StringBuilder();
        // Rebuilds a hex MD5 digest of the name. toHexString drops leading zeros, so each byte
        // gives one or two characters. The only purpose is to show that the stored password
        // differs from this value.
        for (byte b : MessageDigest.getInstance("MD5").digest("Phone".getBytes()))
            nameHash.append(Integer.toHexString(0xFF & b));
        assertNotEquals(nameHash.toString(), device.pw);
        // The session keys "d" and "a" hold the device key and account id the provider returned,
        // and the server address is stored beside them.
        assertEquals(device.key, session(activity).getUserDetails().get("d"));
        assertEquals("acc1", session(activity).getUserDetails().get("a"));
        assertEquals("127.0.0.1:8180", session(activity).getIpAddress());
        assertEquals("Teltafen TV", session(activity).getUIDetails().get("title"));
    }

    @Test
    public void wrongContractShowsTheAnswerAndStoresNothing() throws Exception {
        final MainTVActivity activity = registerForm("alice", "WRONG", "Phone");
        final TextView info = (TextView) activity.findViewById(R.id.deleteInfotextView);
        // Polls for the exact message the provider's refusal is shown as; any other text keeps the
        // loop waiting.
        awaitUntil(() -> info.getText().toString().equals("Credentials cannot be verified."));

        // A null first-connection flag means registration wrote nothing to the session.
        assertNull(session(activity).isFirstConnection());
        assertEquals(1, provider.account("alice").devices.size());
    }

    @Test
    public void emptyFieldIsRefused() throws Exception {
        MainTVActivity activity = registerForm("alice", "", "Phone");
        // With an empty field no request may go out. Idling, sleeping and idling again gives any
        // stray background task time to post its result before the negative checks run.
        idle();
        Thread.sleep(300);
        idle();

        assertNull(nextStarted(activity));
        assertTrue(provider.requests.isEmpty());
    }

    @Test
    public void aNameAlreadyInUseListsTheAccountsDevices() throws Exception {
        final MainTVActivity activity = registerForm("alice", "C-1001", "Kitchen TV");
        final Spinner devices = (Spinner) activity.findViewById(R.id.spinnerDevices);
        // The name matches the device already on the account, so the activity shows the account's
        // devices in the spinner instead of registering.
        awaitUntil(() -> devices.getVisibility() == View.VISIBLE && devices.getAdapter() != null);

        assertEquals("Kitchen TV", devices.getAdapter().getItem(0));
        assertEquals(1, provider.account("alice").devices.size());
        assertNull(nextStarted(activity));
    }

    @Test
    public void fullAccountListsItsDevicesAndDeleteFreesOne() throws Exception {
        // A second device fills the account, so registering a third is refused and the spinner
        // lists both existing devices.
        provider.addDevice(provider.account("alice"), "Bedroom", "pw-bedroom");
        final MainTVActivity activity = registerForm("alice", "C-1001", "Phone");
        final Spinner devices = (Spinner) activity.findViewById(R.id.spinnerDevices);
        awaitUntil(() -> devices.getVisibility() == View.VISIBLE && devices.getAdapter() != null);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("Bedroom", devices.getAdapter().getItem(1));

        // Selects the second entry so the delete button acts on that device. The idle lets the
        // selection listener run first.
        devices.setSelection(1);
        idle();
        activity.findViewById(R.id.buttonDelete).performClick();
        awaitUntil(() -> provider.account("alice").devices.size() == 1);
        // The hidden delete button shows the list flow has ended, and the form can be submitted
        // again.
        awaitUntil(() -> activity.findViewById(R.id.buttonDelete).getVisibility() == View.INVISIBLE);
        assertEquals("Kitchen TV", provider.account("alice").devices.get(0).name);

        // Submitting the same form now succeeds. The new device lands at index 1 behind the
        // remaining one.
        activity.findViewById(R.id.loadBtn).performClick();
        awaitUntil(() -> nextStarted(activity) != null);
        assertEquals("Phone", provider.account("alice").devices.get(1).name);
    }

    @Test
    public void deepLinkValidatesAndOpensDeviceSelection() throws Exception {
        ProviderServer.Device device = provider.addDevice(provider.account("alice"), "Tablet", "pw-tablet");
        // The link carries the provider address as its authority, with the account id in "a" and
        // the device pin in "p".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("teltafen://127.0.0.1:8180/?a=acc1&p=" + device.pin));
        final MainTVActivity activity = Robolectric.buildActivity(MainTVActivity.class, link).setup().get();
        // Waits for the device key, the last value the validation writes, before it checks the
        // rest of the session.
        awaitUntil(() -> session(activity).getUserDetails().get("d") != null);

        assertEquals(device.key, session(activity).getUserDetails().get("d"));
        assertEquals(device.pin, session(activity).getUserDetails().get("p"));
        assertEquals("127.0.0.1:8180", session(activity).getIpAddress());
        Intent started = nextStarted(activity);
        assertEquals(SelectDeviceActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void deepLinkWithAWrongPinStoresNothing() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("teltafen://127.0.0.1:8180/?a=acc1&p=0000"));
        final MainTVActivity activity = Robolectric.buildActivity(MainTVActivity.class, link).setup().get();
        // Waits until the validation request reaches the stub. The sleep and idle then let its
        // answer be handled before the test asserts that nothing was stored.
        awaitUntil(() -> provider.requests.contains("GET /validate/"));
        Thread.sleep(500);
        idle();

        assertNull(session(activity).getUserDetails().get("d"));
        assertNull(session(activity).isFirstConnection());
        assertNull(nextStarted(activity));
    }

    /**
     * Plain blocking HTTP GET to the activity's remote-control server. Connection failures surface
     * as IOException so pollers can retry.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes the whole body one token. An empty body makes next() throw
            // NoSuchElementException instead of returning an empty string.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void remoteRegistrationOfABoxThroughTheRemoteControlServer() throws Exception {
        // Setting Build.DEVICE to this value puts the activity into its box mode, which shows the
        // manual-registration link and starts the remote-control server on 9292.
        ShadowBuild.setDevice("infinitec");
        ProviderServer.Device device = provider.addDevice(provider.account("alice"), "Box", "pw-box");
        final MainTVActivity activity = Robolectric.buildActivity(MainTVActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registerManuallyTxtView).getVisibility());
        try {
            awaitUntil(() -> {
                try {
                    // IOException means the server is not listening yet, so the poll retries.
                    // "ERROR" is the answer before registration and "OK" after it.
                    return get("http://127.0.0.1:9292/?cmd=isregistered").equals("ERROR");
                } catch (java.io.IOException notYet) {
                    return false;
                }
            });
            // A separate JmDNS instance on loopback browses for the service the activity
            // advertises. It polls until exactly one instance is listed, with a 200 ms timeout per
            // browse.
            final javax.jmdns.JmDNS peer = javax.jmdns.JmDNS.create(java.net.InetAddress.getByName("127.0.0.1"));
            final javax.jmdns.ServiceInfo[][] advertised = new javax.jmdns.ServiceInfo[1][];
            awaitUntil(() -> (advertised[0] = peer.list("_fscdna._tcp.local.", 200)).length == 1);
            peer.close();
            assertEquals(9292, advertised[0][0].getPort());
            // a tap on an id that names no view touches nothing and the form goes on
            get("http://127.0.0.1:9292/?cmd=tap&v=1&x=1&y=1");
            get("http://127.0.0.1:9292/?cmd=register&a=acc1&p=" + device.pin + "&host=127.0.0.1:8180");
            final Intent[] started = new Intent[1];
            awaitUntil(() -> (started[0] = nextStarted(activity)) != null);
            assertEquals(SelectDeviceActivity.class.getName(), started[0].getComponent().getClassName());
            // The register command takes the same account, pin and host values as a deep link and
            // stores the same device key.
            assertEquals(device.key, session(activity).getUserDetails().get("d"));

            // device selection asks the provider for the account, which registers the box
            Robolectric.buildActivity(SelectDeviceActivity.class, started[0]).setup();
            // The "sid" value appears only after SelectDeviceActivity's account request completes,
            // which is when the box counts as registered.
            awaitUntil(() -> session(activity).getPocketTvRegValues().get("sid") != null);
            assertEquals("OK", get("http://127.0.0.1:9292/?cmd=isregistered"));
        } finally {
            // Stops the advertisement and the remote-control server even when an assertion fails,
            // so port 9292 and the mDNS name are free for later tests.
            activity.dns.stop();
        }
    }

    @Test
    public void boxFallsBackToTheFormOrContinuesWithUserAndPassword() throws Exception {
        ShadowBuild.setDevice("infinitec");
        final MainTVActivity activity = Robolectric.buildActivity(MainTVActivity.class).setup().get();
        // A non-null dns field shows the box-mode services have started. The test waits for that
        // before it touches the form.
        awaitUntil(() -> activity.dns != null);
        idle();
        // With both fields empty the continue button must start nothing.
        activity.findViewById(R.id.loadBtn).performClick();
        assertNull(nextStarted(activity));

        // Continue also stops the registration service
        type(activity, R.id.providerEditTxt, "alice");
        // In this layout the user name is read from providerEditTxt and the password from
        // userNameeditText, as the stored user name confirms.
        type(activity, R.id.userNameeditText, "secret");
        activity.findViewById(R.id.loadBtn).performClick();
        assertEquals(SelectDeviceActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("alice", session(activity).getUserName());

        // The manual-registration link brings back the full registration form.
        activity.findViewById(R.id.registerManuallyTxtView).performClick();
        assertNotNull(activity.findViewById(R.id.contractIdEditText));
    }

    @Test
    public void registeredStartShowsTheProviderAndOpensDeviceSelection() {
        // The session is written before the activity is built, so onCreate already finds a
        // registered install and fills the header from the saved UI values.
        SessionManager session = new SessionManager(org.robolectric.RuntimeEnvironment.getApplication());
        session.createLoginSession("key", "acc1", "1234", "");
        session.createFirstLoginFalse("false");
        session.createAppUI("ref", "Teltafen", "Television everywhere", "/logo/provider.png", "#000", "Teltafen TV");
        session.saveIpAddress("127.0.0.1:8180");
        MainTVActivity activity = Robolectric.buildActivity(MainTVActivity.class).setup().get();

        assertEquals("Teltafen TV", ((TextView) activity.findViewById(R.id.pageTitleTxvView)).getText().toString());
        assertEquals("Television everywhere", ((TextView) activity.findViewById(R.id.seriesRecTxt)).getText().toString());
        assertEquals("Teltafen", ((TextView) activity.findViewById(R.id.editText3)).getText().toString());
        activity.findViewById(R.id.loadBtn).performClick();
        assertEquals(SelectDeviceActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void crashRestartsTheLauncherAndLogoutExits() {
        MainTVActivity activity = Robolectric.buildActivity(MainTVActivity.class).setup().get();
        // Calls the default handler that the activity installed during setup. That handler starts
        // MainTVActivity again instead of letting the process die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        assertEquals(MainTVActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // the provider's config logs the app out: the next resume ends it
        com.teltafen.tvepg.config.Config.getInstance().setLoginOut(true);
        final boolean[] exited = new boolean[1];
        // Exit is intercepted by a security manager that records the call and throws, so
        // System.exit cannot end the test JVM. Every other permission check is allowed, so
        // installing the manager and restoring the previous one never fail.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            org.robolectric.Robolectric.buildActivity(MainTVActivity.class).setup();
        } finally {
            // Restored in finally so later tests run without the interceptor.
            System.setSecurityManager(previous);
        }
        assertTrue(exited[0]);
    }
}
