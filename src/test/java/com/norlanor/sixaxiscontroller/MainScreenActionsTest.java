/*
 * Robolectric tests of the main screen's buttons: choosing a touch profile after the storage
 * permission prompt, sending the user to enable the input method or to the system picker, writing
 * a Bluetooth address into a plugged controller over USB, opening help, and keeping and copying
 * the output text. Three nested shadows replace system calls: UsbManager grants permission at
 * once, UsbDeviceConnection records the last control transfer or fails it, and InputMethodManager
 * records that its picker was shown. Their state is static, so setUp clears it before each test so
 * that nothing carries over from one test to the next.
 */
package com.norlanor.sixaxiscontroller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MainScreenActionsTest.UserAllowsUsb.class, MainScreenActionsTest.ControllerReport.class,
    MainScreenActionsTest.SystemImePicker.class })
public class MainScreenActionsTest
{
    private ActivityController<SixaxisActivity> controller;
    private SixaxisActivity activity;

    @Before
    public void setUp()
    {
        controller = Robolectric.buildActivity(SixaxisActivity.class).setup();
        activity = controller.get();
        ControllerReport.report = null;
        ControllerReport.rejects = false;
        SystemImePicker.shown = false;
    }

    @Test
    public void touchProfileAsksForStorageThenStoresTheChoice() throws Exception
    {
        // The profile button first requests write access to external storage; a denial, answered
        // here with request code 1234, shows the storage_permission message.
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        activity.findViewById(R.id.profile).performClick();
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1234, storage, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(activity.getString(R.string.storage_permission),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The picker lists a none entry and then fps and racing, with the .map extension dropped
        // and the .key file left out.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File profiles = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles");
        profiles.mkdirs();
        for (String name : new String[] { "racing.map", "fps.map", "keys.key" }) {
            new File(profiles, name).createNewFile();
        }
        shadowOf(activity.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(1234, storage, new int[] { PackageManager.PERMISSION_GRANTED });

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] { activity.getString(R.string.none), "fps", "racing" },
            shadowOf(picker).getItems());
        // Item 2 is racing; the choice goes to the touch_profile preference, to the on-screen
        // text, and into settings.dat in the app's private files as a racing.map line.
        shadowOf(picker).clickOnItem(2);
        assertEquals("racing", PreferenceManager.getDefaultSharedPreferences(activity).getString("touch_profile", ""));
        assertEquals(activity.getString(R.string.active_touch_profile) + "\nracing", text(R.id.profile_text));
        assertTrue(new String(Files.readAllBytes(activity.getFileStreamPath("settings.dat").toPath()))
            .contains("\nracing.map\n"));
    }

    @Test
    public void imeOffersItsSettingsUntilEnabledThenTheSystemPicker()
    {
        // While none of this app's input methods is enabled, the button shows the enable_ime
        // prompt, whose positive button starts the system input method settings.
        activity.findViewById(R.id.ime).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.enable_ime), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // Once the enabled list holds this package's SixaxisIME, the same button opens the system
        // picker instead.
        shadowOf(activity.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(List.of(
            new InputMethodInfo(activity.getPackageName(), SixaxisIME.class.getName(), "Sixaxis", null)));
        activity.findViewById(R.id.ime).performClick();
        assertTrue(SystemImePicker.shown);
    }

    @Test
    public void pairWritesTheStoredAddressIntoADualShock3()
    {
        // The stored address is expected to prefill the pair dialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("bluetooth_address", "00:1A:7D:DA:71:13").commit();
        // With product 0x0268 from vendor 0x054c, pairing sends one control transfer whose wValue
        // is 0x03f5 and whose data is 1, 0 and then the six address bytes in written order.
        plugController(0x0268);
        assertEquals("00:1A:7D:DA:71:13", openPairDialog().getText().toString());
        pair();
        assertEquals(0x03f5, ControllerReport.value);
        assertArrayEquals(new byte[] { 1, 0, 0x00, 0x1a, 0x7d, (byte) 0xda, 0x71, 0x13 }, ControllerReport.report);
        assertTrue(output().endsWith(activity.getString(R.string.pair_updated) + "\n"));

        // When the transfer fails, the output ends with pair_failed instead.
        ControllerReport.rejects = true;
        openPairDialog();
        pair();
        assertTrue(output().endsWith(activity.getString(R.string.pair_failed) + "\n"));
    }

    @Test
    public void dualShock4GetsTheAddressReversed()
    {
        // For product 0x05c4 the transfer uses wValue 0x0313, and its data starts with 0x13
        // followed by the address bytes from last to first; only the first 7 bytes are compared.
        plugController(0x05c4);
        openPairDialog().setText("01:02:03:04:05:06");
        pair();
        assertEquals(0x0313, ControllerReport.value);
        assertArrayEquals(new byte[] { 0x13, 6, 5, 4, 3, 2, 1 }, Arrays.copyOf(ControllerReport.report, 7));
    }

    @Test
    public void invalidAddressAsksAgainAndAMissingControllerIsReported()
    {
        // No controller is plugged in here. An empty address, one with a non-hex digit and the
        // all-zero address each give the bluetooth_valid toast and a new dialog, so the EditText
        // is fetched again from that dialog.
        EditText address = openPairDialog();
        for (String invalid : new String[] { "", "00:1A:7D:DA:71:1G", "00:00:00:00:00:00" }) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            address.setText(invalid);
            pair();
            assertEquals(activity.getString(R.string.bluetooth_valid), ShadowToast.getTextOfLatestToast());
            assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
            address = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        }
        // Twelve hex digits without colons pass validation and reach the controller search, which
        // reports pair_not_found.
        address.setText("001A7DDA7113");
        pair();
        assertTrue(output().endsWith(activity.getString(R.string.pair_not_found) + "\n"));
    }

    @Test
    public void helpOpensItsText()
    {
        // Help starts SixaxisHelpActivity by class; the content view's first child is a container
        // whose first child is the TextView holding help_text.
        activity.findViewById(R.id.help).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SixaxisHelpActivity.class.getName(), started.getComponent().getClassName());
        SixaxisHelpActivity help = Robolectric.buildActivity(SixaxisHelpActivity.class, started).setup().get();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void outputSurvivesRecreationAndALongPressCopiesIt()
    {
        ((SixaxisApplication) activity.getApplication()).queueCommand("driver says hello");
        // The queued command's text shows in the output after a refresh and is still there after
        // recreate.
        output();
        activity = controller.recreate().get();
        TextView output = activity.findViewById(R.id.output);
        assertTrue(output.getText().toString().endsWith("driver says hello\n"));

        // A long press puts the whole output text on the clipboard as the first item of the
        // primary clip and shows the text_copied toast.
        output.performLongClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(output.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The output as the main screen shows it after its next refresh. */
    private String output()
    {
        // Runs 500 ms of main looper time, which is taken to be enough for the screen's output
        // refresh to fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return text(R.id.output);
    }

    private void plugController(int productId)
    {
        // A device with vendor 0x054c and the given product, with one configuration holding one
        // interface of USB class 3, HID; adding it with true marks the app as already permitted to
        // use it.
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, "", 3, 0, 0) });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x054c, productId, 0, 0, 0, "Sony",
            "Controller", "1.0", new UsbConfiguration[] { configuration }, "", false, false, false, false, false)
            .build(new IUsbSerialReader.Default());
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    private EditText openPairDialog()
    {
        // The pair dialog's custom view is its address field.
        activity.findViewById(R.id.pair).performClick();
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private void pair()
    {
        // Presses the positive button of whichever dialog is latest, then idles so that the work
        // it posts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The user allows the app to use the controller: Android answers through the app's pending intent. */
    @Implements(UsbManager.class)
    public static class UserAllowsUsb extends ShadowUsbManager
    {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException
        {
            // The pending intent is sent at once, carrying the device and a granted flag, as
            // happens when the user accepts.
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }

    /** The controller's end of the USB connection: keeps the last report written to it, or rejects it. */
    @Implements(UsbDeviceConnection.class)
    public static class ControllerReport extends ShadowUsbDeviceConnection
    {
        /**
         * The last wValue seen, a copy of the bytes written up to the given length, and whether
         * transfers fail.
         */
        static int value;
        static byte[] report;
        static boolean rejects;

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout)
        {
            ControllerReport.value = value;
            report = Arrays.copyOf(buffer, length);
            // A negative return marks a failed transfer; returning the full length reports
            // success.
            return rejects ? -1 : length;
        }
    }

    /** The system's input method picker. */
    @Implements(InputMethodManager.class)
    public static class SystemImePicker extends ShadowInputMethodManager
    {
        static boolean shown;

        @Implementation
        protected void showInputMethodPicker()
        {
            // Records the call instead of showing a picker.
            shown = true;
        }
    }
}
