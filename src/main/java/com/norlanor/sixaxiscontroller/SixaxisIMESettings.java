/*
 * Builds the input method's settings screen and keeps stored settings rebuilt as the user edits
 * them. onCreate fills the lists that depend on the device or resources: other enabled input
 * methods, button names for the app toggle and gamepad key labels. onSharedPreferenceChanged then
 * sends each changed key to the matching SettingsUtil rebuild call. Clicks on the load, save and
 * delete entries open chains of AlertDialogs that read, write, import or delete ".key" profiles
 * through SettingsUtil, and several of these reopen the previous list when declined. The change
 * listener is registered in onCreate and removed in onDestroy, so it only runs while the activity
 * exists.
 */
package com.norlanor.sixaxiscontroller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.norlanor.SeekBarPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SixaxisIMESettings extends PreferenceActivity implements DialogInterface.OnDismissListener, SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.prefs);

        /* default ime list */
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only enabled input methods are offered, and each entry's value is the method's id, so
        // the stored default can be matched back to an installed input method.
        List<InputMethodInfo> imeList = im.getEnabledInputMethodList();
        List<String> names = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        names.add(getString(R.string.none));
        // "-1" is paired with the None label at index 0, so entries and values stay aligned by
        // index as the loop appends in step.
        values.add("-1");
        for (InputMethodInfo ime : imeList) {
            // This application's own input methods are left out, so the list offers only input
            // methods from other packages.
            if (!ime.getPackageName().equals(getPackageName())) {
                names.add(ime.loadLabel(getPackageManager()).toString());
                values.add(ime.getId());
            }
        }

        ListPreference defaultIME = (ListPreference) findPreference("default_ime");
        defaultIME.setEntries(names.toArray(new String[names.size()]));
        defaultIME.setEntryValues(values.toArray(new String[values.size()]));

        /* app toggle list */
        String[] buttonLabels = getResources().getStringArray(R.array.button_only_labels);
        // One extra slot is kept at index 0 for None; for example, 3 resource labels give an array
        // of 4 with the labels copied into slots 1 to 3.
        String[] formattedButtonLabels = new String[buttonLabels.length + 1];
        System.arraycopy(buttonLabels, 0, formattedButtonLabels, 1, buttonLabels.length);
        formattedButtonLabels[0] = getString(R.string.none);

        ListPreference appTogglePreference = (ListPreference) findPreference("app_toggle");
        appTogglePreference.setEntries(formattedButtonLabels);
        // Entries and values are the same array, so the stored value is the label text itself, the
        // None string included.
        appTogglePreference.setEntryValues(formattedButtonLabels);
        // A null value means nothing has been saved yet; setValueIndex(0) stores the None text so
        // the toggle starts empty.
        if (appTogglePreference.getValue() == null) {
            appTogglePreference.setValueIndex(0); // select the "None"
        }

        /* gamepad key labels */
        setGamepadKeyLabels("gamepad_up");
        setGamepadKeyLabels("gamepad_right");
        setGamepadKeyLabels("gamepad_down");
        setGamepadKeyLabels("gamepad_left");
        setGamepadKeyLabels("gamepad_select");
        setGamepadKeyLabels("gamepad_start");
        setGamepadKeyLabels("gamepad_cross");
        setGamepadKeyLabels("gamepad_circle");
        setGamepadKeyLabels("gamepad_square");
        setGamepadKeyLabels("gamepad_triangle");
        setGamepadKeyLabels("gamepad_l1");
        setGamepadKeyLabels("gamepad_r1");
        setGamepadKeyLabels("gamepad_l2d");
        setGamepadKeyLabels("gamepad_r2d");
        setGamepadKeyLabels("gamepad_l3");
        setGamepadKeyLabels("gamepad_r3");
        setGamepadKeyLabels("gamepad_power");

        // Runs after the key labels are set, once for each creation of the activity, using the
        // application context like the other SettingsUtil calls here.
        SettingsUtil.loadMappings(getApplicationContext());

        /* poll rate */
        SeekBarPreference pollRate = (SeekBarPreference) findPreference("gamepad_poll_rate");
        // Raises the seek bar's lower bound to 1 for the poll rate preference.
        pollRate.setMin(1);

        /* remove gamepad option for pre API 12 */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            PreferenceScreen imeSettings = (PreferenceScreen) findPreference("sixaxis_ime_settings");
            // After this removal findPreference("gamepad") returns null, which is why
            // onSharedPreferenceChanged checks gamepad for null before searching it.
            imeSettings.removePreference(findPreference("gamepad"));
        }

        // The listener is registered against the application-wide default preferences and is
        // unregistered in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Both resource arrays are read again on every call. Only the displayed entries are replaced;
     * the entry values defined in the XML stay as they are.
     */
    private void setGamepadKeyLabels(String name) {
        ListPreference pref = (ListPreference) findPreference(name);
        String keyCodes[] = getResources().getStringArray(R.array.gamepad_mapping_values);
        String keyLabels[] = getResources().getStringArray(R.array.gamepad_mapping_labels);
        pref.setEntries(SettingsUtil.getGamepadKeyLabels(getApplicationContext(), keyCodes, keyLabels));
    }

    /**
     * Sends each profile key to its dialog, passing the trailing digit 1 to 4 as the slot id. Any
     * non-null key returns true, including keys not listed; only a null key is reported as
     * unhandled.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = true;
        String key = preference.getKey();

        if (key == null) {
            handled = false;
        } else if (key.equals("delete_mapping")) {
            showDeleteProfileDialog();
        } else if (key.equals("load_mapping_1")) {
            showLoadProfileDialog(1);
        } else if (key.equals("load_mapping_2")) {
            showLoadProfileDialog(2);
        } else if (key.equals("load_mapping_3")) {
            showLoadProfileDialog(3);
        } else if (key.equals("load_mapping_4")) {
            showLoadProfileDialog(4);
        } else if (key.equals("save_mapping_1")) {
            showSaveProfileDialog(1);
        } else if (key.equals("save_mapping_2")) {
            showSaveProfileDialog(2);
        } else if (key.equals("save_mapping_3")) {
            showSaveProfileDialog(3);
        } else if (key.equals("save_mapping_4")) {
            showSaveProfileDialog(4);
        }

        return handled;
    }

    /**
     * Keys matched by name run first, so a key such as use_uinput is never also looked up in the
     * controller screens. The rest are found by the screen that holds them: controller_N selects
     * rebuildMappings(N) and the gamepad screen selects rebuildGamepadMappings.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        PreferenceScreen controller1 = (PreferenceScreen) findPreference("controller_1");
        PreferenceScreen controller2 = (PreferenceScreen) findPreference("controller_2");
        PreferenceScreen controller3 = (PreferenceScreen) findPreference("controller_3");
        PreferenceScreen controller4 = (PreferenceScreen) findPreference("controller_4");
        PreferenceScreen gamepad = (PreferenceScreen) findPreference("gamepad");

        if (key.equals("general_timeout")) {
            SettingsUtil.rebuildSettings(getApplicationContext());
        } else if (key.equals("general_vibrate")) {
            SettingsUtil.rebuildSettings(getApplicationContext());
        } else if (key.equals("analog_threshold")) {
            SettingsUtil.rebuildSettings(getApplicationContext());
        } else if (key.equals("touch_orientation_offset")) {
            SettingsUtil.rebuildSettings(getApplicationContext());
        } else if (key.equals("use_uinput")) {
            SettingsUtil.rebuildSettings(getApplicationContext());
            // i+1 gives slots 1 to 4, matching the numbering of controller_1 to controller_4, so
            // every slot's mappings are rebuilt as well as the settings.
            for (int i=0; i < 4; i++) {
                SettingsUtil.rebuildMappings(getApplicationContext(), i+1);
            }
        } else if (key.equals("mouse_toggle") || key.equals("mouse_stick") || key.equals("left_mouse_button") || key.equals("left_mouse_touch") || key.equals("right_mouse_button") || key.equals("mouse_speed")) {
            SettingsUtil.rebuildSettings(getApplicationContext());
        } else if (key.equals("touchpad_enabled") || key.equals("touchpad_mode")) {
            SettingsUtil.rebuildSettings(getApplicationContext());
        } else if (controller1.findPreference(key) != null) {
            SettingsUtil.rebuildMappings(getApplicationContext(), 1);
        } else if (controller2.findPreference(key) != null) {
            SettingsUtil.rebuildMappings(getApplicationContext(), 2);
        } else if (controller3.findPreference(key) != null) {
            SettingsUtil.rebuildMappings(getApplicationContext(), 3);
        } else if (controller4.findPreference(key) != null) {
            SettingsUtil.rebuildMappings(getApplicationContext(), 4);
        } else if (gamepad != null && gamepad.findPreference(key) != null) {
            SettingsUtil.rebuildGamepadMappings(getApplicationContext());

            // These two gamepad keys also feed the general settings, so both rebuilds run; for
            // example, changing gamepad_poll_rate calls rebuildGamepadMappings and then
            // rebuildSettings.
            if (key.equals("gamepad_enabled") || key.equals("gamepad_poll_rate") ) {
                SettingsUtil.rebuildSettings(getApplicationContext());
            }
        } else if (key.equals("app_toggle")) {
            SettingsUtil.rebuildSettings(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onDismiss(DialogInterface dialog) {
    }

    //
    // Keyboard profiles
    //

    public void showLoadProfileDialog(final int id) {
        // Lists saved ".key" profiles for slot id. Tapping a name loads it into that slot and
        // shows the returned message, and Import opens a file browser at the root of external
        // storage.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.profile_load));

        // The listener captures this same array, so the tapped position indexes the names exactly
        // as they were shown.
        final String[] profiles = SettingsUtil.getProfileNames(this, ".key");

        alert.setItems(profiles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                String result = SettingsUtil.loadKeyboardProfile(SixaxisIMESettings.this, profiles[position], id);
                sendToast(result, Toast.LENGTH_LONG);
            }
        });

        alert.setPositiveButton(getString(R.string.import_), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showImportDialog(Environment.getExternalStorageDirectory(), id);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // ignore
            }
        });

        alert.show();
    }

    public void showSaveProfileDialog(final int id) {
        // Picking an existing name goes through the overwrite confirmation, while New asks for a
        // fresh name; both then save the slot id's keys.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.profile_save_as));

        final String[] profiles = SettingsUtil.getProfileNames(this, ".key");

        alert.setItems(profiles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                showOverwriteConfirmDialog(profiles[position], id);
            }
        });

        alert.setNeutralButton(getString(R.string.new_), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            showNewProfileDialog(id);
        }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // ignore
            }
        });

        alert.show();
    }

    public void showNewProfileDialog(final int id) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.profile_new_name));

        // A single-line field, so the name cannot contain line breaks.
        final EditText input = new EditText(this);
        input.setSingleLine();
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Surrounding spaces are trimmed, so "  " becomes empty; the dialog is then shown
                // again, because pressing the button has already dismissed it.
                String name = input.getText().toString().trim();
                if (name.length() == 0) {
                    sendToast(getString(R.string.profile_enter_name), Toast.LENGTH_LONG);
                    showNewProfileDialog(id);
                } else {
                    // Names are read again at click time, so the duplicate check sees the profiles
                    // as they are now, not as they were when the save list opened.
                    List<String> nameList = Arrays.asList(SettingsUtil.getProfileNames(SixaxisIMESettings.this, ".key"));
                    // List.contains compares with equals, so the match is exact and
                    // case-sensitive; an existing name is confirmed before anything is written.
                    if (nameList.contains(name)) {
                        showOverwriteConfirmDialog(name, id);
                    } else {
                        String result = SettingsUtil.saveKeyboardProfile(SixaxisIMESettings.this, name, id);
                        // A null result means there is no message to show.
                        if (result != null) {
                            sendToast(result, Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // ignore
            }
        });

        alert.show();
    }

    public void showImportDialog(File path, final int id) {
        // Browsing needs mounted external storage; otherwise only a toast is shown and no dialog
        // opens.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sendToast(getString(R.string.profile_storage), Toast.LENGTH_LONG);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.profile_file));

            final File pathFinal = path;

            // Index 0 is always "..", so tapping it builds path/.. which is a directory and moves
            // the browser up one level without normalising the path.
            final String[] filenames = getFileList(pathFinal);

            alert.setItems(filenames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    File target = new File(pathFinal, filenames[position]);
                    if (target.isDirectory()) {
                        showImportDialog(target, id);
                    } else {
                        importFile(target, id);
                    }
                }
            });

            // Cancel returns to the load list for the same slot instead of closing the flow.
            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showLoadProfileDialog(id);
                }
            });

            alert.show();
        }
    }

    /**
     * Shown only when the target profile already exists. Both answers return to the load list, and
     * the copy overwrites the existing file only on Yes.
     */
    private void showImportConfirmDialog(final File srcFile, final File dstFile, final int id) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.profile_import_confirm));
        alert.setMessage(getString(R.string.profile_import_exists));

        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                copyFile(srcFile, dstFile);
                showLoadProfileDialog(id);
            }
        });

        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showLoadProfileDialog(id);
            }
        });

        alert.show();
    }

    /**
     * Yes saves the slot id's keys under name, replacing the existing profile; No returns to the
     * save list so another name can be chosen.
     */
    private void showOverwriteConfirmDialog(final String name, final int id) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.profile_overwrite_confirm));
        alert.setMessage(String.format(getString(R.string.profile_overwrite_sure), name));

        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String result = SettingsUtil.saveKeyboardProfile(SixaxisIMESettings.this, name, id);
                if (result != null) {
                    sendToast(result, Toast.LENGTH_LONG);
                }
            }
        });

        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showSaveProfileDialog(id);
            }
        });

        alert.show();
    }

    /**
     * Lists the current ".key" profiles. A tap goes to a confirmation, and that dialog reopens
     * this list whichever answer is given.
     */
    public void showDeleteProfileDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.profile_delete));

        final String[] profiles = SettingsUtil.getProfileNames(this, ".key");

        alert.setItems(profiles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                showDeleteConfirmDialog(profiles[position]);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // ignore
            }
        });

        alert.show();
    }

    private void showDeleteConfirmDialog(final String name) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.profile_delete_confirm));
        alert.setMessage(String.format(getString(R.string.profile_delete_sure), name));

        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String result = SettingsUtil.deleteKeyboardProfile(SixaxisIMESettings.this, name);
                if (result != null) {
                    sendToast(result, Toast.LENGTH_LONG);
                }
                // The list is rebuilt from the files, so a deleted profile no longer appears.
                showDeleteProfileDialog();
            }
        });

        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showDeleteProfileDialog();
            }
        });

        alert.show();
    }

    //
    // import
    //

    private String[] getFileList(File path) {
        try {
            // Creates the directory when it is missing; a SecurityException is logged and listing
            // continues, ending in the "..-only" result below if the path still does not exist.
            path.mkdirs();
        }
        catch(SecurityException e) {
            Log.e(getString(R.string.app_name), String.format(getString(R.string.profile_unable), e.toString()));
        }

        String[] resultArray;

        if (path.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Keeps readable ".key" files and readable directories, so the user can both
                    // pick profiles and descend into folders.
                    return (filename.endsWith(".key") || sel.isDirectory()) && sel.canRead();
                }
            };

            String[] fileArray = path.list(filter);
            // File.list returns null when the directory cannot be read, so an empty array stands
            // in and the copy below still works.
            if (fileArray == null) {
                fileArray = new String[0];
            }
            // Slot 0 is kept for ".."; for example, matches a.key and sub give {"..", "a.key",
            // "sub"}.
            resultArray = new String[fileArray.length + 1];
            System.arraycopy(fileArray, 0, resultArray, 1, fileArray.length);
        } else {
            // A path that does not exist yields only "..", so the user can still move up.
            resultArray = new String[1];
        }
        resultArray[0] = "..";

        return resultArray;
    }

    private void importFile(File srcFile, int id) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sendToast(getString(R.string.profile_storage), Toast.LENGTH_LONG);
        } else {
            // Imports always land in the fixed profiles folder under external storage and keep the
            // source file name, which is how the profile list later finds them.
            final File dstFile = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + srcFile.getName());

            // An existing file with that name needs confirmation; otherwise the copy runs at once
            // and the load list reopens to show the new entry.
            if (dstFile.exists()) {
                showImportConfirmDialog(srcFile, dstFile, id);
            } else {
                copyFile(srcFile, dstFile);
                showLoadProfileDialog(id);
            }
        }
    }

    private void copyFile(File srcFile, File dstFile) {
        // Try-with-resources closes both streams on every path. Opening the output creates or
        // truncates dstFile, and it throws FileNotFoundException if its folder does not exist.
        try (InputStream is = new FileInputStream(srcFile);
             OutputStream os = new FileOutputStream(dstFile)) {

            byte[] buf = new byte[1024];
            int len;
            // Copies 1024 bytes at a time until read returns a count that is not positive.
            while((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            // A missing source or an output that cannot be created is reported as a toast; any
            // other I/O error is rethrown unchecked.
            sendToast(String.format(getString(R.string.profile_unable), e.getMessage()), Toast.LENGTH_LONG);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    //
    // Utility methods
    //

    private void sendToast(String text, int duration) {
        // Uses the application context, so the toast does not hold a reference to this activity.
        Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        toast.show();
    }
}
