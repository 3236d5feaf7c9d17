/*
 * Launches the app the way the launcher would, by resolving the package's launch intent instead of
 * naming a class, and checks that the driver, address, profile and output views start with their
 * idle texts.
 */
package com.norlanor.sixaxiscontroller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    @Test
    public void launcherShowsStoppedDriverAndQuickStart() throws Exception
    {
        // getLaunchIntentForPackage resolves the launcher activity from the manifest, so the test
        // also fails if none is declared there.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.norlanor.sixaxiscontroller");
        Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertEquals(activity.getString(R.string.start), text(activity, R.id.driver_text));
        assertEquals(activity.getString(R.string.bluetooth_click_start), text(activity, R.id.address));
        assertEquals(activity.getString(R.string.active_touch_profile) + "\n" + activity.getString(R.string.none),
            text(activity, R.id.profile_text));
        assertEquals(activity.getString(R.string.quick_start), text(activity, R.id.output));
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
