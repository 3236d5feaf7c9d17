/*
 * Robolectric tests of per-application profiles: making one on the profile screen through the app
 * picker and having the service apply its touch profile when that app is in front, the row opened
 * after ticking a box, concurrent settings writes, the XML round trip, filtering by package, and
 * what Profile.apply writes. Each test starts with mounted external storage, storage permission
 * granted, the profile directory created and the shared list cleared; FileUtils.profiles is
 * static, so without the clear profiles would carry from one test to the next.
 */
package com.norlanor.sixaxiscontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class AppProfilesTest {
    /**
     * Package name used by the installed app and by the profiles built in these tests.
     */
    private static final String GAME = "com.example.game";

    private SixaxisApplication app;
    private File profileDir;

    @Before
    public void setUp() {
        app = (SixaxisApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The directory whose .map, .key and .pad files the file dialogs list and Profile.apply
        // reads.
        profileDir = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles");
        profileDir.mkdirs();
        FileUtils.profiles.clear();
    }

    @Test
    public void profileMadeOnTheScreenSetsItsTouchProfileWhenTheAppComesToTheFront() throws Exception {
        // An empty file is enough for the touch file dialog to list racing after none.
        new File(profileDir, "racing.map").createNewFile();
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        // The label is what the new profile is named after.
        game.applicationInfo.nonLocalizedLabel = "Racer";
        shadowOf(app.getPackageManager()).installPackage(game);

        ActivityController<ProfileSettings> settings = Robolectric.buildActivity(ProfileSettings.class).setup();
        // The list is the first child of the fragment container.
        ListView list = (ListView) ((ViewGroup) settings.get().findViewById(R.id.profile_settings_fragment)).getChildAt(0);
        // "New" is the row after the (no) profiles: it picks an app
        click(list, 0);
        Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        ActivityController<AppPickerActivity> picker = Robolectric.buildActivity(AppPickerActivity.class, pick).setup();
        ListView apps = (ListView) picker.get().findViewById(R.id.app_picker_list);
        // The picker fills its list later, so the test waits before scanning it.
        DriverTest.waitFor(() -> apps.getAdapter() != null);
        for (int i = 0; i < apps.getCount(); i++) {
            if (GAME.equals(((ApplicationInfo) apps.getItemAtPosition(i)).packageName)) {
                click(apps, i);
            }
        }
        // Hands the picker's result to the settings screen, which runs onActivityResult and adds
        // the profile.
        shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());

        // the new profile's dialog: touch profile -> racing
        click(list, 0);
        // Item 0 opens the touch file dialog; its item 1 is racing, the only file, and choosing it
        // reopens the profile dialog showing it in row 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Touch profile: racing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        // enable it
        list.getAdapter().getView(0, null, list).findViewById(R.id.profile_enabled).performClick();
        settings.pause().stop().destroy();

        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // A daily usage record for the game, whose time span covers its last use, so the service
        // finds it as the app in front.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(GAME).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(1).build());
        shadowOf(SixaxisDriver.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ServiceController<SixaxisService> service = Robolectric.buildService(SixaxisService.class).create().startCommand(0, 1);
        // Success is seen in two places: the touch_profile preference and the racing.map line in
        // settings.dat.
        DriverTest.waitFor(() -> "racing".equals(prefs.getString("touch_profile", null)));
        DriverTest.waitFor(() -> Files.readAllLines(app.getFileStreamPath("settings.dat").toPath()).contains("racing.map"));
        service.destroy();
        DriverTest.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void tickingABoxResortsTheRowsThatTapsOpen() {
        ActivityController<ProfileSettings> settings = Robolectric.buildActivity(ProfileSettings.class).setup();
        ListView list = (ListView) ((ViewGroup) settings.get().findViewById(R.id.profile_settings_fragment)).getChildAt(0);
        for (String name : new String[] {"Kart Rally", "Chess Clock"}) {
            // The new row is always last, so count - 1 reaches it however many profiles exist.
            click(list, list.getCount() - 1);
            Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
            // These names are not installed packages, so each profile's name falls back to the
            // string given.
            shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("name", name));
        }
        // Lets the list lay out its rows so getChildAt(0) returns a view.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.profile_enabled).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View row = list.getChildAt(0);
        list.performItemClick(row, 0, 0);
        // The dialog title is the profile name, so equality shows that position 0 opens the
        // profile the first row shows after the tick.
        assertEquals(((TextView) row.findViewById(R.id.profile_name)).getText(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void settingsFileWritersOnTwoThreadsWaitForEachOther() throws Exception {
        ExecutorService driver = Executors.newSingleThreadExecutor();
        // 300 writes on a second thread race 300 on the test thread; the test passes when none
        // throws.
        Future<?> applying = driver.submit(() -> {
            for (int i = 0; i < 300; i++) {
                FileUtils.writeSettingsFile(app);
            }
        });
        for (int i = 0; i < 300; i++) {
            FileUtils.writeSettingsFile(app);
        }
        // get rethrows any exception raised on the executor thread.
        applying.get();
        driver.shutdown();
    }

    @Test
    public void profilesXmlKeepsKeyboardSlotsAndGamepadProfile() {
        Profile profile = profile(GAME, true);
        profile.touchProfile = "racing";
        profile.keyboardProfileList[2] = "arrows";
        profile.useGamepad = true;
        profile.gamepadProfile = "pad";
        FileUtils.saveProfiles(app);
        // Save then load replaces the list with objects read back from the file.
        FileUtils.loadProfiles(app);

        Profile read = FileUtils.profiles.get(0);
        // A different object shows the values came from the file, not the old instance.
        assertTrue(read != profile && read.isEnabled && read.useGamepad);
        assertEquals(Arrays.asList("Racer", GAME, "racing", "pad"), Arrays.asList(read.name, read.applicationName, read.touchProfile, read.gamepadProfile));
        // Only slot 2 was set, so the other three must come back null.
        assertArrayEquals(new String[] {null, null, "arrows", null}, read.keyboardProfileList);
    }

    @Test
    public void onlyEnabledProfilesOfExactlyThatPackage() {
        Profile first = profile(GAME, true);
        profile(GAME, false);
        profile(GAME + ".lite", true);
        profile(null, true);
        Profile second = profile(GAME, true);
        // Disabled profiles, another package even with GAME as prefix, and a null package are left
        // out; matches keep their list order.
        assertEquals(Arrays.asList(first, second), FileUtils.getProfilesForApplication(GAME));
    }

    @Test
    public void applyLoadsSetKeyboardSlotsAndTheGamepadProfile() throws Exception {
        // Files of identical lines, so the copies can be compared line by line.
        write("arrows.key", Collections.nCopies(25, "21"));
        write("pad.pad", Collections.nCopies(23, "304"));
        Profile profile = profile(GAME, true);
        profile.keyboardProfileList[1] = "arrows";
        profile.useGamepad = true;
        profile.gamepadProfile = "pad";
        profile.apply(app);

        assertEquals(Collections.nCopies(25, "21"), Files.readAllLines(app.getFileStreamPath("controller_2.dat").toPath()));
        assertFalse(app.getFileStreamPath("controller_1.dat").exists());
        // Slot index 1 goes to controller_2.dat, and unset slot 0 leaves controller_1.dat
        // unwritten; in settings.dat the first sixteen lines come before index 16, so that line is
        // the native gamepad flag, 1 for useGamepad true.
        assertEquals(Collections.nCopies(23, "304"), Files.readAllLines(app.getFileStreamPath("gamepad.dat").toPath()));
        // settings.dat: 12 colour lines, timeout, vibrate, 0, accel/gyro, then the native gamepad
        assertEquals("1", Files.readAllLines(app.getFileStreamPath("settings.dat").toPath()).get(16));
    }

    private static Profile profile(String application, boolean enabled) {
        // Each call appends to the shared list, so call order is list order.
        Profile profile = new Profile();
        profile.name = "Racer";
        profile.applicationName = application;
        profile.isEnabled = enabled;
        FileUtils.profiles.add(profile);
        return profile;
    }

    private void write(String name, List<String> lines) throws Exception {
        Files.write(new File(profileDir, name).toPath(), lines);
    }

    private static void click(ListView list, int position) {
        // Builds the row fresh and passes the position as its id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
