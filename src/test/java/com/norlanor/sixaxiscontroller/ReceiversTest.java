/*
 * Robolectric tests of the app's broadcast-driven parts: the home screen widget, the start and
 * stop intents, the boot receiver, and the input method's key and switch intents. Each test sends
 * intents through the application and idles the main looper. It then reads which service start or
 * stop was queued, which drawable the widget shows, or what reached a recording input connection.
 * The boot test takes a new child process of the test JVM as the sign that a command was launched.
 */
package com.norlanor.sixaxiscontroller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.ImageView;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
    /**
     * Prefix of the app's own broadcast actions; tests append the action name, such as
     * START_SERVICE or keydown.
     */
    private static final String ACTION = "com.norlanor.sixaxiscontroller.";
    /**
     * Queued service intents are compared with this by component class name.
     */
    private static final String SERVICE = SixaxisService.class.getName();

    private SixaxisApplication app;

    @Before
    public void setUp()
    {
        app = (SixaxisApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void widgetShowsTheDriverStateAndATapTogglesIt()
    {
        // A new widget shows widget_off, and tapping it while the driver is stopped queues a start
        // of the service.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(SixaxisWidget.class, R.layout.widget_layout);
        assertEquals(R.drawable.widget_off, image(widgets, widget));
        tap(widgets, widget);
        assertEquals(SERVICE, started());

        // Once setRunning(true) has run and the looper is idle, the widget shows widget_on; a tap
        // then queues a stop and shows widget_busy at once, while the app still reports running.
        app.setRunning(true);
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.widget_on, image(widgets, widget));
        tap(widgets, widget);
        assertEquals(SERVICE, stopped());
        assertEquals(R.drawable.widget_busy, image(widgets, widget));
    }

    @Test
    public void toggleStartsAndStopsTheServiceOnlyWhenNeeded()
    {
        // START_SERVICE and STOP_SERVICE act only when they change the state; a stop while stopped
        // and a start while running queue nothing, so the helpers return null.
        send(new Intent(ACTION + "START_SERVICE"));
        assertEquals(SERVICE, started());
        send(new Intent(ACTION + "STOP_SERVICE"));
        assertNull(stopped());

        app.setRunning(true);
        send(new Intent(ACTION + "START_SERVICE"));
        assertNull(started());
        send(new Intent(ACTION + "STOP_SERVICE"));
        assertEquals(SERVICE, stopped());
    }

    @Test
    public void bootAutostartsTheServiceElseReEnablesADisabledBluetoothThroughSu()
    {
        // Autostart on starts the service and launches no process within 500 ms. Autostart off
        // with Bluetooth enabled does neither. Autostart off with the Bluetooth package disabled
        // launches a process, which is given up to 5 s.
        assertFalse(boot(true, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 500));
        assertEquals(SERVICE, started());
        assertFalse(boot(false, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 500));
        assertNull(started());
        assertTrue(boot(false, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 5000));
    }

    @Test
    public void imeSendsTheDriverKeysAndSwitchesToTheDefault() throws Exception
    {
        // The input connection records every key event sent to it, and the private mPrivOps target
        // is replaced so that each requested input method id is recorded.
        SixaxisIME ime = Robolectric.setupService(SixaxisIME.class);
        List<KeyEvent> keys = new ArrayList<>();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(new BaseInputConnection(new View(app), false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event)
            {
                return keys.add(event);
            }
        }, new EditorInfo());
        List<String> switched = new ArrayList<>();
        ((InputMethodPrivilegedOperations) ReflectionHelpers.getField(ime, "mPrivOps"))
            .set(new IInputMethodPrivilegedOperations.Default() {
                @Override
                public void setInputMethod(String id, AndroidFuture future)
                {
                    switched.add(id);
                    // Completing the future lets any caller that waits on the switch return.
                    future.complete(null);
                }
            });

        // keydown and keyup carry key_code and switchdefault carries ime_id; each broadcast should
        // become one key event or one switch request.
        send(new Intent(ACTION + "keydown").putExtra("key_code", KeyEvent.KEYCODE_BUTTON_A));
        send(new Intent(ACTION + "keyup").putExtra("key_code", KeyEvent.KEYCODE_BUTTON_A));
        send(new Intent(ACTION + "switchdefault").putExtra("ime_id", "com.example.keyboard/.Keyboard"));
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, keys.get(1).getKeyCode());
        assertEquals(List.of("com.example.keyboard/.Keyboard"), switched);

        // another app's broadcasts are not heard
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // A context of another installed package sends the same actions, and the counts must stay
        // at two keys and one switch.
        Context foreign = app.createPackageContext(other.packageName, 0);
        foreign.sendBroadcast(new Intent(ACTION + "keydown").putExtra("key_code", KeyEvent.KEYCODE_ENTER));
        foreign.sendBroadcast(new Intent(ACTION + "switchdefault").putExtra("ime_id", "com.example.other/.Spy"));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, keys.size());
        assertEquals(1, switched.size());
    }

    private String started()
    {
        // Takes the next queued service start, so each call consumes one; returns null when none
        // is left.
        Intent service = shadowOf(app).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    private String stopped()
    {
        Intent service = shadowOf(app).getNextStoppedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    private void send(Intent intent)
    {
        // Idling after the broadcast lets the receivers run before the caller checks.
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /** Sends BOOT_COMPLETED; true when a process (su) is started within the given time. */
    private boolean boot(boolean autostart, int bluetoothState, long millis)
    {
        // Each call installs a Bluetooth package with the given enabled state and sets the
        // general_autostart preference before the boot broadcast.
        PackageInfo bluetooth = new PackageInfo();
        bluetooth.packageName = "com.android.bluetooth";
        bluetooth.applicationInfo = new ApplicationInfo();
        bluetooth.applicationInfo.packageName = bluetooth.packageName;
        shadowOf(app.getPackageManager()).installPackage(bluetooth);
        app.getPackageManager().setApplicationEnabledSetting(bluetooth.packageName, bluetoothState, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("general_autostart", autostart).commit();

        // Children that exist before the broadcast are recorded, so only a process started after
        // it counts.
        Set<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toSet());
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Polls without sleeping until a new child appears or the time runs out.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (ProcessHandle.current().children().anyMatch(child -> !before.contains(child))) {
                return true;
            }
        }
        return false;
    }

    private static ImageView toggle(ShadowAppWidgetManager widgets, int widget)
    {
        return widgets.getViewFor(widget).findViewById(R.id.sixaxis_toggle);
    }

    private static int image(ShadowAppWidgetManager widgets, int widget)
    {
        // The resource id the toggle's drawable was created from, such as widget_on.
        return shadowOf(toggle(widgets, widget).getDrawable()).getCreatedFromResId();
    }

    private void tap(ShadowAppWidgetManager widgets, int widget)
    {
        toggle(widgets, widget).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
