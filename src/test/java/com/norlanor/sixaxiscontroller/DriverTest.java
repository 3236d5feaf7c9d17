/*
 * Robolectric tests that run SixaxisService end to end: the main screen's driver button, moving on
 * to the next Bluetooth method after a failure, battery reports with the low-battery notification,
 * and shutdown when the driver process dies. Lines for the daemon are appended to the input file,
 * key presses come back as broadcasts collected in setUp, and driver output is read from the main
 * screen's views or drained from the application's command queue. waitFor turns the main looper
 * while polling, since results arrive asynchronously.
 */
package com.norlanor.sixaxiscontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The driver run for real: the daemon and su stand-ins of stubs/ talk to it over its socket. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    /**
     * Given to the shadow adapter in setUp; the main screen's address line is expected to contain
     * it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private SixaxisApplication app;
    private SharedPreferences prefs;
    /**
     * Every keydown and switchdefault broadcast, in the order received.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * takeCommand removes what it returns, so drained lines are kept here for later checks.
     */
    private final StringBuilder output = new StringBuilder();

    @Before
    public void setUp() {
        app = (SixaxisApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(SixaxisDriver.getDefaultAdapter()).setAddress(ADDRESS);
        // keydown carries key_code and switchdefault carries ime_id, as the first test reads them.
        IntentFilter filter = new IntentFilter("com.norlanor.sixaxiscontroller.keydown");
        filter.addAction("com.norlanor.sixaxiscontroller.switchdefault");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void driverButtonRunsTheDaemonAndSendsMappedKeys() throws Exception {
        // Maps cross on controller 1 to key code 96 and sets the ime that the stop broadcast is
        // expected to name.
        prefs.edit().putString("controller1_cross", "96").putString("default_ime", "some.ime/.Id").commit();
        ActivityController<SixaxisActivity> activity = Robolectric.buildActivity(SixaxisActivity.class).setup();
        activity.get().findViewById(R.id.driver).performClick();
        // The button only starts the service through an intent, which the test turns into a
        // running service itself.
        ServiceController<SixaxisService> service = Robolectric.buildService(SixaxisService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // bluetooth_address being stored serves as the sign the driver is up.
        waitFor(() -> prefs.contains("bluetooth_address"));

        for (String file : new String[] {"sixaxis_driver", "settings.dat", "controller_1.dat",
                "controller_4.dat", "gamepad.dat"}) {
            assertTrue(file, app.getFileStreamPath(file).exists());
        }
        // The adapter is expected to be off while the driver runs.
        assertFalse(SixaxisDriver.getDefaultAdapter().isEnabled());
        // Controller index 0 in the input maps to the controller1 preferences.
        play("press 0 cross");
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(96, broadcasts.get(0).getIntExtra("key_code", -1));
        waitFor(() -> text(activity, R.id.output).contains(app.getString(R.string.driver_listening)));
        assertTrue(text(activity, R.id.address).contains(ADDRESS));

        // A second click stops the service; the test then destroys it and waits for teardown.
        activity.get().findViewById(R.id.driver).performClick();
        assertEquals(SixaxisService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        stop(service);
        waitFor(() -> text(activity, R.id.output).contains(app.getString(R.string.driver_disconnected)));
        assertEquals(app.getString(R.string.start), text(activity, R.id.driver_text));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(394857));
        // The second broadcast is switchdefault with the ime stored in setUp's preferences.
        assertEquals("some.ime/.Id", broadcasts.get(1).getStringExtra("ime_id"));
    }

    @Test
    public void allZeroAddressTriesTheNextMethod() throws Exception {
        prefs.edit().putString("real_bluetooth_address", "").commit();
        ServiceController<SixaxisService> service = start();
        waitFor(() -> output().contains(app.getString(R.string.driver_fail)));
        // The next method's daemon is given the adapter's address.
        prefs.edit().putString("real_bluetooth_address", ADDRESS).commit();
        waitFor(() -> prefs.contains("bluetooth_address"));
        // The method index is stored from 0, while the driver_type message shows it as 2.
        assertEquals(1, prefs.getInt("bluetooth_method", 0));
        assertTrue(output().contains(String.format(app.getString(R.string.driver_type), 2)));
        stop(service);
    }

    @Test
    public void batteryLevelsReadAsWordsAndALowOneWarns() throws Exception {
        prefs.edit().putBoolean("general_battery_notification", true).commit();
        ServiceController<SixaxisService> service = start();
        // Controller 0 is reported as client 1; level 5 reads Full and level 2 reads Low.
        play("connect 0 5", "battery 0 2", "disconnect 0");
        waitFor(() -> output().contains(String.format(app.getString(R.string.driver_client_disconnect), 1)));
        assertTrue(output().contains(String.format(app.getString(R.string.driver_client_connect), 1, "Full")));
        String low = String.format(app.getString(R.string.driver_client_battery), 1, "Low");
        assertTrue(output().contains(low));
        // Runs the posted work so the notification is issued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(394857);
        assertEquals(low, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        stop(service);
    }

    @Test
    public void daemonThatEndsStopsTheDriver() throws Exception {
        ServiceController<SixaxisService> service = start();
        waitFor(() -> prefs.contains("bluetooth_address"));
        // Kills child processes whose command line names the driver binary.
        ProcessHandle.current().descendants()
                .filter(process -> process.info().commandLine().orElse("").contains("sixaxis_driver"))
                .forEach(ProcessHandle::destroy);
        waitFor(() -> output().contains(app.getString(R.string.driver_disconnected)));
        // The driver is expected to log a read_pipe line once the pipe ends.
        assertTrue(output().contains(app.getString(R.string.driver_read_pipe)));
        stop(service);
    }

    private ServiceController<SixaxisService> start() {
        return Robolectric.buildService(SixaxisService.class).create().startCommand(0, 1);
    }

    /** Destroys the service and waits for the driver to tear down. */
    private void stop(ServiceController<SixaxisService> service) throws Exception {
        service.destroy();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** Appends lines to the input file the daemon stand-in plays. */
    private void play(String... lines) throws Exception {
        // Opened in append mode, so lines from earlier calls stay in the file.
        try (FileWriter writer = new FileWriter(app.getFileStreamPath("input"), true)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
    }

    /** The driver's lines so far (without a main screen to drain them). */
    private String output() {
        // Drains every pending command into the buffer and returns all seen so far.
        while (app.hasPendingCommands()) {
            output.append(app.takeCommand()).append('\n');
        }
        return output.toString();
    }

    private static String text(ActivityController<SixaxisActivity> activity, int id) {
        return ((TextView) activity.get().findViewById(id)).getText().toString();
    }

    /** Turns the main looper until the condition holds, for 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails with timed out after 10 s; each round advances the looper 100 ms and sleeps 50 ms
        // of real time so other threads can progress, and an exception from the condition
        // propagates.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
