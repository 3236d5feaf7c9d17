/*
 * Robolectric tests that drive the settings screens and the FileUtils writers, then check both the
 * default SharedPreferences and the .dat files in the app's files directory. The first test clicks
 * down through nested preference screens with click(), picks a mapping in a list dialog and goes
 * back one screen. The others write preferences directly, call FileUtils and read back slots of a
 * generated file with lines(). The prefs field and the settings stubs read the same default
 * preference store, so a value written on either side is seen on the other.
 */
package com.norlanor.sixaxiscontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.d;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * The profile test gives button i the value 100 + i, so "left" gets "100" and "analog2_down"
     * (index 24) gets "124"; a distinct value per button shows up any two entries swapped on
     * import.
     */
    private static final String[] BUTTONS = { "left", "right", "up", "down", "select", "power", "start", "square",
        "triangle", "circle", "cross", "l1", "l2", "r1", "r2", "analog1", "analog2", "analog1_left", "analog1_right",
        "analog1_up", "analog1_down", "analog2_left", "analog2_right", "analog2_up", "analog2_down" };

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void mappingPickedInControllerScreenRewritesItsFile() throws Exception
    {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(activity, "Input method");
        click(activity, "Keyboard emulation");
        click(activity, "Controller 1");
        assertEquals("Controller 1", activity.getTitle().toString());

        // Cross opens the colour-coded list; BUTTON_B (key code 97) is picked
        click(activity, "Cross");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The position is looked up by label, so reordering controller_mapping_labels does not
        // break the test.
        int b = Arrays.asList(app.getResources().getStringArray(R.array.controller_mapping_labels)).indexOf("BUTTON_B");
        choices.performItemClick(choices.getAdapter().getView(b, null, choices), b, b);
        // Runs the posted click handling before the stored value and the file are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("97", prefs.getString("controller1_cross", null));
        // slot 14 of the file is cross
        assertEquals("97", lines("controller_1.dat").get(14));

        // Back pops the fragment back stack first, so the title goes up one level to "Keyboard
        // emulation", not out of the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Keyboard emulation", activity.getTitle().toString());
    }

    @Test
    public void keyProfileSavedAndLoadedRestoresEveryMapping()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < BUTTONS.length; i++)
            editor.putString("controller2_" + BUTTONS[i], Integer.toString(100 + i));
        editor.commit();
        FileUtils.listProfiles(app, ".key");
        FileUtils.exportKeyProfile(app, "mine", 2);

        // Every button is overwritten with "-1" so that only the import can bring back 100 + i; a
        // button left out of the profile fails with its name as the message.
        editor = prefs.edit();
        for (String button : BUTTONS)
            editor.putString("controller2_" + button, "-1");
        editor.commit();
        FileUtils.importKeyProfile(app, "mine", 2);

        for (int i = 0; i < BUTTONS.length; i++)
            assertEquals(BUTTONS[i], Integer.toString(100 + i), prefs.getString("controller2_" + BUTTONS[i], null));
    }

    @Test
    public void defaultsAreStoredWithTheTypesTheyAreReadAs()
    {
        // With readAgain false, defaults are stored only while the "_has_set_default_values" flag
        // is unset.
        android.support.v7.preference.k.a(app, R.xml.prefs, false);

        assertEquals(50, prefs.getInt("analog_threshold", -1));
        // The colour is stored as an int, so reading it with getString would throw
        // ClassCastException.
        assertEquals(0xff0000ff, prefs.getInt("general_controller_colour_1", 0));
        assertEquals(0, prefs.getInt("bluetooth_method", -1));
        assertTrue(prefs.getBoolean("touchpad_enabled", false));
        // Gamepad codes stay hex text as written in the XML.
        assertEquals("0x130", prefs.getString("gamepad_cross", null));
        assertEquals(app.getString(R.string.always_off), prefs.getString("mouse_toggle", null));
    }

    @Test
    public void negatedTriggerAxisDropsItsDigitalButton() throws Exception
    {
        // The left trigger axis is negated ("-0x0a") and the right one is not ("0x09").
        prefs.edit().putString("gamepad_l2d", "0x138").putString("gamepad_r2d", "0x139")
            .putString("gamepad_ltrigger", "-0x0a").putString("gamepad_rtrigger", "0x09").commit();

        FileUtils.writeGamepadFile(app);

        List<String> pad = lines("gamepad.dat");
        // A negated axis clears its digital button: slot 8 (l2d) becomes -1 and slot 21 gets the
        // axis 0x0a as 10, without the sign; r2 keeps 0x139 (313) in slot 9 and 9 in slot 22.
        assertEquals("-1", pad.get(8));
        assertEquals("10", pad.get(21));
        assertEquals(Integer.toString(0x139), pad.get(9));
        assertEquals("9", pad.get(22));
    }

    @Test
    public void uinputMapTranslatesKeyCodesThroughTheKeyboardLayout() throws Exception
    {
        FileUtils.loadKeyCodes(app);
        // BUTTON_A is given 304, so cross (key code 96) is written as 304 in slot 14.
        FileUtils.key_name_codes.put("BUTTON_A", 304);
        prefs.edit().putBoolean("use_uinput", true).putString("controller3_cross", "96")
            .putString("controller3_circle", "97").commit();

        FileUtils.exportControllerMap(app, 3);

        List<String> map = lines("controller_3.dat");
        assertEquals("304", map.get(14));
        // BUTTON_B is missing from the layout
        assertEquals("0", map.get(13));
    }

    /**
     * Finds the row by preference title on the screen currently shown and clicks it, which runs
     * that preference's click handling. The looper is idled first so that a pending fragment
     * replace has finished; it is idled again so that the click's effects land. An unmatched title
     * fails with AssertionError.
     */
    private static void click(SettingsActivity activity, String title)
    {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((d) activity.getFragmentManager().findFragmentById(R.id.settings_fragment)).aa();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).w()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * List index equals slot number, e.g. get(14) is the cross slot.
     */
    private List<String> lines(String name) throws Exception
    {
        return Files.readAllLines(new File(app.getFilesDir(), name).toPath());
    }
}
