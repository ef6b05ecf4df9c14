/*
 * Base for the Robolectric tests. Before each test it clears the static Config and SQLiteHelper
 * instances, sets the local address and starts a new ProviderServer; after each test it stops that
 * server and tears down any player screen still open. The helpers run the app's start-up in its
 * own order: registeredDevice writes the session and runs MainTVActivity, then
 * SelectDeviceActivity and FillDBActivity each run on the intent the one before started.
 * openVideoController opens the screen the sync ends on, and every wait in the subclasses goes
 * through awaitUntil, which pumps the main looper.
 */
package com.teltafen;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.FillDBActivity;
import com.teltafen.ui.MainTVActivity;
import com.teltafen.ui.R;
import com.teltafen.ui.SelectDeviceActivity;
import com.teltafen.ui.VideoController;
import com.teltafen.utils.EmergencyAlertSystemService;
import com.teltafen.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.ProviderServer;

/**
 * Each test runs as a fresh process of the app (its singletons reset) against a fresh provider
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ProviderServer provider;
    /**
     * Set only by openVideoController and cleared by destroyVideoController, so teardown never
     * destroys the same screen twice.
     */
    private ActivityController<VideoController> videoController;
    protected EmergencyAlertSystemService alertService;

    @Before
    public void freshProcessAndProvider() throws Exception {
        // Nulling these makes the next getInstance build a new object, so no configuration or
        // database handle carries over from the previous test.
        ReflectionHelpers.setStaticField(Config.class, "configuration", null);
        ReflectionHelpers.setStaticField(SQLiteHelper.class, "dbInstance", null);
        // as the launcher sets it at start
        Config.getInstance().setLocalAddress(RuntimeEnvironment.getApplication().getString(R.string.local_address));
        provider = new ProviderServer().start();
    }

    @After
    public void stopProviderAndPlayerScreen() {
        provider.stop();
        if (videoController != null) {
            // its remote-control server goes with it
            idle();
            videoController.pause().stop().destroy();
        }
    }

    /** A device of account "alice" in the stand-in, with the session its registration leaves, and the launcher started. */
    protected ProviderServer.Device registeredDevice() {
        ProviderServer.Device device = provider.addDevice(provider.account("alice"), "Phone", "pw-phone");
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The account id "acc1" is what the alert link later sends as the box id.
        session.createLoginSession(device.key, "acc1", device.pin, "");
        session.createFirstLoginFalse("false");
        session.createAppUI("teltafen", "Teltafen", "Television everywhere", "/logo/provider.png", "#101820", "Teltafen TV");
        // Points the app's server address at ProviderServer on loopback.
        session.saveIpAddress("127.0.0.1:" + ProviderServer.PORT);
        // the launcher's start: the registered home, which also sets the device's settings
        Robolectric.buildActivity(MainTVActivity.class).setup();
        return device;
    }

    /**
     * Registers a device and runs the start-up as the app does against the stand-in (device
     * validation, then the sync), and opens the screen it ends on.
     */
    protected VideoController syncedVideoController() throws Exception {
        return openVideoController(syncToVideoController());
    }

    /** The start-up up to the intent that opens VideoController. */
    protected Intent syncToVideoController() throws Exception {
        registeredDevice();
        Activity validation = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        // Built with the intent that validation started, so the extras validation put on it reach
        // the sync as they would in the app.
        Activity sync = Robolectric.buildActivity(FillDBActivity.class, nextStarted(validation)).setup().get();
        return nextStarted(sync);
    }

    /**
     * Opens the player screen. As the host, Robolectric gives its bindService the alert service's
     * binder; the service's start (its link to the proxy) is left to the tests of that link.
     */
    protected VideoController openVideoController(Intent intent) {
        alertService = Robolectric.buildService(EmergencyAlertSystemService.class).create().get();
        // Registering the binder makes the screen's bindService connect to this same instance, so
        // a test can drive it through alertService.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), EmergencyAlertSystemService.class), alertService.onBind(null));
        videoController = Robolectric.buildActivity(VideoController.class, intent).setup();
        return videoController.get();
    }

    /** Destroys the player screen, as the system does once it has finished. */
    protected void destroyVideoController() {
        videoController.pause().stop().destroy();
        videoController = null;
    }

    protected static Intent nextStarted(final Activity activity) throws Exception {
        // A one-element array lets the lambda store the intent it finds.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off its queue, so the intent is kept as soon as
        // it is non-null rather than read a second time.
        awaitUntil(() -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper until a condition holds: background tasks post their results there. */
    public static void awaitUntil(Callable<Boolean> condition) throws Exception {
        awaitUntil(condition, 15);
    }

    public static void awaitUntil(Callable<Boolean> condition, int seconds) throws Exception {
        // seconds * 1000L is computed in long; for example, 15 gives a deadline 15000 ms from now
        // by the wall clock, not by the looper's clock.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            // Each round advances the looper 25 ms so that posted results run, then checks, then
            // sleeps 25 ms of real time so background threads can work; at least 25 ms pass per
            // round, so 15 s allows at most 600 checks.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        // Reached only when no check passed before the deadline.
        fail("condition not met in time");
    }

    /** Runs what is due within the next 100 ms of the looper's clock. */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
