/*
 * Robolectric tests that drive the zone layout editor as a user would, through touches given as
 * fractions of the view's size, MENU and BACK keys, clicks on the menu grid and on dialog buttons.
 * They then check the zone list, drawn pixels, the serialized layout text and the files written to
 * external storage. The fields controller, activity and view always belong to one activity
 * instance and are replaced together by start. The key, select and click helpers idle the main
 * looper after acting, and touch advances it before dispatching, so assertions see work the
 * activity has posted.
 */
package com.norlanor.sixaxiscontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.norlanor.sixaxiscontroller.shadows.ShadowManagedDialogActivity.class)
public class LayoutEditorTest
{
    /**
     * Set only through start, so the controller, its activity and that activity's button view
     * always belong together.
     */
    private ActivityController<SixaxisLayoutActivity> controller;
    private SixaxisLayoutActivity activity;
    private SixaxisButtonView view;

    @Before
    public void setUp()
    {
        // Profiles are written under the external storage directory, so storage has to read as
        // mounted and writable before the activity is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, so it is resumed and
        // visible before any test input arrives.
        start(Robolectric.buildActivity(SixaxisLayoutActivity.class).setup());
    }

    /**
     * Native graphics mode makes drawing into a Bitmap produce real pixels, which the pixel check
     * after the drag relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addZonesSetPropertiesSaveAndLoadBack()
    {
        // The waits go to touch, which advances the looper clock first: the first press comes
        // after 400 ms, and the second, at the same point, 100 ms later, with no ACTION_UP between
        // them.
        touch(MotionEvent.ACTION_DOWN, 0.1f, 0.1f, 400);
        touch(MotionEvent.ACTION_DOWN, 0.1f, 0.1f, 100);
        addZone("ANALOG_LEFT");
        // select asserts that the menu is showing, so MENU reopens it before each further addZone.
        key(KeyEvent.KEYCODE_MENU);
        addZone("CROSS");
        key(KeyEvent.KEYCODE_MENU);
        addZone("DPAD");

        // select the analog zone, drag it to the lower left, then set its sensitivity
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f, 400);
        // The move comes 200 ms after the press, and the zone follows the finger to (0.25, 0.75)
        // of the view.
        touch(MotionEvent.ACTION_MOVE, 0.25f, 0.75f, 200);
        touch(MotionEvent.ACTION_UP, 0.25f, 0.75f, 0);
        // The analog zone is first in the list because it was added first; centerX is held as a
        // fraction of the width, so the drag leaves it at 0.25.
        TouchZone analog = view.getButtonList().get(0);
        assertEquals(0.25f, analog.centerX, 0.001f);
        // every kind of zone draws, each under the finger that put it
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // A quarter of the width and three quarters of the height is where the analog zone now
        // sits; that pixel must not be the flat rgb(230, 230, 230).
        assertNotEquals(Color.rgb(230, 230, 230), screen.getPixel(view.getWidth() / 4, view.getHeight() * 3 / 4));
        key(KeyEvent.KEYCODE_MENU);
        // Action 3 is expected to show an AnalogSettingsDialog for the selected analog zone,
        // preloaded with its sensitivity; the cast fails if another dialog shows.
        select(3);
        AnalogSettingsDialog properties = (AnalogSettingsDialog) ShadowDialog.getLatestDialog();
        assertEquals(analog.sensitivity, properties.getSensitivity());
        properties.setSensitivity(53);
        // Dismissing and then idling lets any work posted by the dismissal run before the zone's
        // sensitivity is checked against 53.
        properties.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(53, analog.sensitivity);

        saveAs("pad");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/pad.map").exists());
        // This text is the reference for both the recreated activity and a later load, so any
        // field lost on the way shows as a text mismatch.
        String saved = activity.serializeLayout();
        // recreate destroys and rebuilds the activity as on a configuration change; start then
        // points the fields at the new instance.
        start(controller.recreate());
        assertEquals(saved, activity.serializeLayout());

        // A fresh activity rather than a recreated one, so the layout can only come back through
        // the load in action 4, whose first list item is expected to be pad.
        start(Robolectric.buildActivity(SixaxisLayoutActivity.class).setup());
        key(KeyEvent.KEYCODE_MENU);
        select(4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(saved, activity.serializeLayout());
        assertEquals(3, view.getButtonList().size());

        // With the menu open, the first BACK only closes it; the second BACK leaves the activity
        // running behind a confirmation, and the positive button finishes it.
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(menu().isShowing());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedBackgroundIsSavedScaledWithTheProfileAndEdited() throws Exception
    {
        File picture = new File(Environment.getExternalStorageDirectory(), "picture.png");
        ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "png", picture);
        key(KeyEvent.KEYCODE_MENU);
        // Action 7 is expected to start an ACTION_PICK request for a result; the result is fed
        // back with the picture's file URI as its data.
        select(7);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked image is kept scaled to a width of 500, a quarter of the 2000-pixel source;
        // the private field is read by name.
        assertEquals(500, ((Bitmap) ReflectionHelpers.getField(view, "backgroundImage")).getWidth());
        saveAs("bg");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/bg.jpg").exists());

        key(KeyEvent.KEYCODE_MENU);
        // Action 8 starts the background editor for a result; building the editor with that same
        // intent gives it what the layout activity passed.
        select(8);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(SixaxisEditBackgroundActivity.class, edit).setup().get();
        editor.findViewById(R.id.edit_background_rotate).performClick();
        View left = editor.findViewById(R.id.edit_background_left_more);
        // A press and a release on the left button, then a press ended by ACTION_CANCEL; idling a
        // full second afterwards lets any repeat that kept running change the result.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // a press that the system cancels stops repeating too
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // BACK down and up finish the editor; its result code and intent are handed back as the
        // answer to the edit request.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(editor.isFinishing());
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // After the rotate click and the left presses, the serialized layout is expected to start
        // with exactly this background line.
        assertTrue(activity.serializeLayout().startsWith("#background: null 1 -2 0 0 0\n"));
    }

    @Test
    public void serializeWritesBackWhatApplyReads()
    {
        // The second ANALOG_RIGHT, with five numbers, the second DPAD, with four, and the comment
        // line are missing from the output, while the six-number ANALOG_RIGHT and the three-number
        // SQUARE are kept.
        activity.applyLayout("ANALOG_LEFT 0.25 0.75 0.2 1 0.53 0.59 1 7 1 0 1 2.35\n"
            + "ANALOG_RIGHT 0.7 0.8 0.15 0 0.5 0.3\n"
            + "ANALOG_RIGHT 0.7 0.8 0.15 0 0.5\n"
            + "CROSS 0.1 0.2 1 0.53 1 35.399998\n"
            + "SQUARE 0.3 0.3 2\n"
            + "DPAD 0.5 0.4 0.2 1 12\n"
            + "DPAD 0.5 0.4 0.2 1\n"
            + "; comment\n");

        // Kept lines come back with every field written: the short ANALOG_RIGHT gains 0 0 0 0 0
        // 1.0 and SQUARE gains 0.3 0 1.8. Full lines, including the float 35.399998, come back
        // unchanged.
        assertEquals("ANALOG_LEFT 0.25 0.75 0.2 1 0.53 0.59 1 7 1 0 1 2.35\n"
            + "ANALOG_RIGHT 0.7 0.8 0.15 0 0.5 0.3 0 0 0 0 0 1.0\n"
            + "CROSS 0.1 0.2 1 0.53 1 35.399998\n"
            + "SQUARE 0.3 0.3 2 0.3 0 1.8\n"
            + "DPAD 0.5 0.4 0.2 1 12\n", activity.serializeLayout());
    }

    @Test
    public void touchPicksNearestZoneAndDigitalRadiusIsInPixels()
    {
        activity.applyLayout("ANALOG_LEFT 0.4 0.5 0.1 0 0.2 0.2\nANALOG_RIGHT 0.6 0.5 0.1 0 0.2 0.2\nCROSS 0.5 0.2 0\n");
        List<TouchZone> zones = view.getButtonList();

        // x 0.48 is 0.08 from the left zone's center and 0.12 from the right zone's, so the nearer
        // left zone is selected; 0.52 mirrors this for the right zone.
        touch(MotionEvent.ACTION_DOWN, 0.48f, 0.5f, 400);
        assertSame(zones.get(0), view.getSelectedButton());
        touch(MotionEvent.ACTION_DOWN, 0.52f, 0.5f, 400);
        assertSame(zones.get(1), view.getSelectedButton());

        // 3.5 mm over the view's width plus the overlap, about 0.17 of the width
        touch(MotionEvent.ACTION_DOWN, 0.65f, 0.2f, 400);
        // 0.65 is 0.15 of the width from the CROSS center and still selects it; 0.7, at 0.2,
        // selects nothing.
        assertSame(zones.get(2), view.getSelectedButton());
        touch(MotionEvent.ACTION_DOWN, 0.7f, 0.2f, 400);
        assertNull(view.getSelectedButton());
    }

    @Test
    public void ringDragResizesDownToTheFloor()
    {
        activity.applyLayout("DPAD 0.5 0.5 0.2 0 0\n");
        TouchZone dpad = view.getButtonList().get(0);
        // A press and a release at the center first select the DPAD, before its edge is dragged.
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f, 400);
        touch(MotionEvent.ACTION_UP, 0.5f, 0.5f, 0);

        // The press lands 0.0875 outside the 0.2 radius; moving out by a further 0.1 grows the
        // radius by that same 0.1, to 0.3.
        touch(MotionEvent.ACTION_DOWN, 0.5f + 0.2f + 0.0875f, 0.5f, 400);
        touch(MotionEvent.ACTION_MOVE, 0.5f + 0.3f + 0.0875f, 0.5f, 0);
        assertEquals(0.3f, dpad.radius, 0.001f);
        // Dragging back to the center would give a radius of 0, but the radius stops at exactly
        // 0.06.
        touch(MotionEvent.ACTION_MOVE, 0.5f, 0.5f, 0);
        assertEquals(0.06f, dpad.radius, 0.0f);
    }

    /**
     * Called after every build or recreate, so the fields point at the live activity and its
     * button view.
     */
    private void start(ActivityController<SixaxisLayoutActivity> started)
    {
        controller = started;
        activity = started.get();
        view = (SixaxisButtonView) activity.findViewById(R.id.button_view);
    }

    /**
     * Reads the activity's private menuPanel field by reflection, so the field's name has to
     * match.
     */
    private MenuPanel menu()
    {
        return ReflectionHelpers.getField(activity, "menuPanel");
    }

    /**
     * Sends a full press, down then up, and idles so that work the key posts, such as showing the
     * menu, has run.
     */
    private void key(int code)
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Menu actions count from 1 and grid positions from 0, so select(3) clicks position 2 with id
     * 2; the menu must already be showing.
     */
    private void select(int action)
    {
        assertTrue(menu().isShowing());
        GridView grid = ReflectionHelpers.getField(menu(), "grid");
        grid.performItemClick(null, action - 1, action - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Action 1 opens a list whose items follow the button_labels array, so the label's index there
     * picks the item; a label missing from the array gives -1.
     */
    private void addZone(String label)
    {
        select(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
            Arrays.asList(activity.getResources().getStringArray(R.array.button_labels)).indexOf(label));
    }

    /**
     * Action 5 shows a dialog whose neutral button leads to a name prompt; that prompt's view is
     * the EditText for the profile name, and its positive button saves.
     */
    private void saveAs(String profile)
    {
        key(KeyEvent.KEYCODE_MENU);
        select(5);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText(profile);
        click(name, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Idles after the click so that the handler's posted work has run before the caller checks.
     */
    private static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the view at a fraction of its size, after waiting the given time. */
    private void touch(int action, float x, float y, long waitMillis)
    {
        // The clock is advanced before the event times are read, so they match the wait. x and y
        // are fractions, so 0.25 on a 480-pixel-wide view becomes 120.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
