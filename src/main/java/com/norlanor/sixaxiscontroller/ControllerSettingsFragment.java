/*
 * Builds the controller preference screens and turns each preference change into writes of
 * settings, controller map or gamepad files through FileUtils. The chain in b fills list entries
 * and hooks seek bars for whichever screen key is opened, then registers this fragment as a
 * shared-preference listener. onSharedPreferenceChanged routes each changed key to the file it
 * belongs to, while a(Preference) routes taps on action rows to the profile dialogs. Those dialogs
 * chain into each other to load, save, delete and import .key and .pad profiles. The context
 * field, stored in a(Context), is shared by all of them.
 */
package com.norlanor.sixaxiscontroller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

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

import net.callelix.android.support.preference.ListPreference;
import net.callelix.android.support.preference.SeekBarPreference;

// fragment for controller preference screens
public class ControllerSettingsFragment extends android.support.v7.preference.m implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Assigned only in a(Context) and read by every dialog, toast, FileUtils call and listener
   * registration, so a(Context) must run before any of them; until then it is null.
   */
  private Context context = null;

  @Override
  public void b (Bundle state, String key) {
    // Exactly one branch of the chain below runs for each key, and every path, the null key
    // included, ends at the listener registration after it.
    a(R.xml.prefs, key);

    // remove Gamepad option from Preferences for Android versions below API level 12
    // a null key means the root preference screen
    if (key == null) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
        PreferenceScreen imeSettings =(PreferenceScreen) a("sixaxis_ime_settings");
        Preference gamepad = a("gamepad");
        imeSettings.e(gamepad);
      }
    }
    // sub menu only options
    else if ("keyboard_emulation".equals(key)) {
      // populate input method list, leaving out this app's own input method
      InputMethodManager methods = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
      // Only enabled input methods are offered, not every installed one.
      List<InputMethodInfo> list = methods.getEnabledInputMethodList();
      List<CharSequence> entries = new ArrayList<>();
      List<CharSequence> values = new ArrayList<>();

      // The "none" label and the value "-1" both sit at index 0, so entries and values stay
      // index-aligned for the rest of the loop.
      entries.add(a(R.string.none));
      values.add("-1");

      for (InputMethodInfo i : list) {
        // Example: with two enabled methods, one from this app's own package, the lists end as
        // [none, other label] and ["-1", other id].
        if (!(i.getPackageName().equals(n().getPackageName()))) {
          entries.add(i.loadLabel(n().getPackageManager()).toString());
          values.add(i.getId());
        }
      }
      ListPreference imePref = (ListPreference) a("default_ime");
      // Both arrays come from the same loop, so they have the same length, and entry i pairs with
      // value i.
      imePref.a(entries.toArray(new CharSequence[entries.size()]));
      imePref.b(values.toArray(new CharSequence[values.size()]));

      // show the threshold as a percentage while dragging
      SeekBarPreference seekBarPreference = (SeekBarPreference) a("analog_threshold");
      seekBarPreference.a(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
          // Each drag step passes the value as text with a percent sign, so a progress of 35 gives
          // "35%".
          seekBarPreference.b(Integer.toString(progress) + "%");
        }

        @Override
        public void onStartTrackingTouch (SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch (SeekBar seekBar) {
        }
      });
    }
    else if ("app_profile".equals(key)) {
      // Populate app toggle list, with "none" as the first entry
      String[] entries = p().getStringArray(R.array.button_only_labels);
      // One slot longer than the labels, so the "none" text fits in front. Example: three labels
      // give four values, with values[0] = none and values[1..3] = the labels.
      String[] values = new String[entries.length + 1];
      System.arraycopy(entries, 0, values, 1, entries.length);
      values[0] = a(R.string.none);

      ListPreference button = (ListPreference) a("app_toggle");
      // The same array serves as both entries and values, so the stored value is the label text
      // itself.
      button.a(values);
      button.b(values);
      // Index 0 is the "none" text placed at values[0] above.
      if (button.o() == null) {
        // set default to "NONE"
        button.e(0);
      }
    }

    // populate mapping list entries
    else if ("gamepad_edit_mappings".equals(key)) {
      // All seventeen mapping lists get the same code and label arrays; only the preference key
      // differs.
      populateMappingPreference("gamepad_up");
      populateMappingPreference("gamepad_right");
      populateMappingPreference("gamepad_down");
      populateMappingPreference("gamepad_left");
      populateMappingPreference("gamepad_select");
      populateMappingPreference("gamepad_start");
      populateMappingPreference("gamepad_cross");
      populateMappingPreference("gamepad_circle");
      populateMappingPreference("gamepad_square");
      populateMappingPreference("gamepad_triangle");
      populateMappingPreference("gamepad_l1");
      populateMappingPreference("gamepad_r1");
      populateMappingPreference("gamepad_l2d");
      populateMappingPreference("gamepad_r2d");
      populateMappingPreference("gamepad_l3");
      populateMappingPreference("gamepad_r3");
      populateMappingPreference("gamepad_power");
    }
    // Controller specific options
    else if (!("controller_1".equals(key)) && !("controller_2".equals(key)) && !("controller_3".equals(key)) && !("controller_4".equals(key))) {
      if ("gamepad".equals(key)) {
        // poll rate
        SeekBarPreference seekBarPreference = (SeekBarPreference) a("gamepad_poll_rate");
        seekBarPreference.a(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
            // Unlike the analog threshold, the poll rate is shown as a bare number with no percent
            // sign.
            seekBarPreference.b(Integer.toString(progress));
          }

          @Override
          public void onStartTrackingTouch (SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch (SeekBar seekBar) {
          }
        });
      }
      // mouse speed
      else if ("mouse_emulation".equals(key)) {
        SeekBarPreference seekBarPreference = (SeekBarPreference) a("mouse_speed");
        seekBarPreference.a(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
            // Mouse speed is also shown as a bare number; its change is saved by the mouse branch
            // of onSharedPreferenceChanged.
            seekBarPreference.b(Integer.toString(progress));
          }
          @Override
          public void onStartTrackingTouch (SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch (SeekBar seekBar) {
          }
        });
      }
    }
    // load keycodes for the controller screens
    else {
      // Reached only for controller_1 to controller_4, because the condition above takes every
      // other non-null key.
      FileUtils.loadKeyCodes(context);
    }

    // Every fragment built for a screen or sub screen registers itself, so each open screen sees
    // each change, until it is destroyed. The routing in onSharedPreferenceChanged relies on this.
    android.support.v7.preference.g.a(context).registerOnSharedPreferenceChangeListener(this);
    net.callelix.android.support.preference.e.a.a(this, key);
  }

  @Override
  public void onDestroy () {
    // Undoes the registration made in b; without it the preferences object would keep calling this
    // fragment after it is gone.
    android.support.v7.preference.g.a(context).unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public void f () {
    // super.f() runs first, then the title is set from the current screen.
    super.f();
    // change toolbar label after returning from sub menu
    o().setTitle(b().w());
  }

  /**
   * Routes each changed key to the file it feeds. Settings keys are tested first by name. Any
   * other key goes to the first screen, controller 1 to 4 then gamepad, whose b(key) is non-null,
   * and "app_toggle" comes last. A key matched nowhere writes nothing. Example: a key held by the
   * controller_3 screen exports map 3 only.
   */
  @Override
  public void onSharedPreferenceChanged (SharedPreferences pref, String key) {
    // Main settings
    PreferenceScreen controller1_screen = (PreferenceScreen) a("controller_1");
    // Looked up again on each change; a lookup that gives null is skipped by the null checks in
    // the last branch.
    PreferenceScreen controller2_screen = (PreferenceScreen) a("controller_2");
    PreferenceScreen controller3_screen = (PreferenceScreen) a("controller_3");
    PreferenceScreen controller4_screen = (PreferenceScreen) a("controller_4");
    PreferenceScreen gamepad_screen = (PreferenceScreen) a("gamepad");

    // sub menu preferences
    if (key.equals("general_timeout")) {
      FileUtils.writeSettingsFile(context);
    }
    else if (key.equals("general_vibrate")) {
      FileUtils.writeSettingsFile(context);
    }
    else if ((key.equals("general_controller_colour_1")) || (key.equals("general_controller_colour_2")) || (key.equals("general_controller_colour_3")) || (key.equals("general_controller_colour_4"))) {
      FileUtils.writeSettingsFile(context);
    }
    else if (key.equals("analog_threshold")) {
      FileUtils.writeSettingsFile(context);
    }
    else if (key.equals("touch_orientation_offset")) {
      FileUtils.writeSettingsFile(context);
    }
    else if (key.equals("use_uinput")) {
      // Rewrites the settings file and then all four controller maps, since i + 1 runs from 1 to
      // 4.
      FileUtils.writeSettingsFile(context);

      for (int i = 0; i < 4; i++) {
        FileUtils.exportControllerMap(context, i + 1);
      }
    }
    else if ((key.equals("mouse_toggle")) || (key.equals("mouse_stick")) || (key.equals("left_mouse_button")) || (key.equals("left_mouse_touch")) || (key.equals("right_mouse_button")) || (key.equals("mouse_speed"))) {
      FileUtils.writeSettingsFile(context);
    }
    else if (key.equals("touchpad_enabled") || key.equals("touchpad_mode")) {
      FileUtils.writeSettingsFile(context);
    }
    else {
      // write the key mapping of the controller screen that holds this preference
      if ((controller1_screen != null) && (controller1_screen.b(key) != null)) {
        FileUtils.exportControllerMap(context, 1);
      }
      else if ((controller2_screen != null) && (controller2_screen.b(key) != null)) {
        FileUtils.exportControllerMap(context, 2);
      }
      else if ((controller3_screen != null) && (controller3_screen.b(key) != null)) {
        FileUtils.exportControllerMap(context, 3);
      }
      else if ((controller4_screen != null) && (controller4_screen.b(key) != null)) {
        FileUtils.exportControllerMap(context, 4);
      }
      else if ((gamepad_screen != null) && (gamepad_screen.b(key) != null)) {
        // Every key on the gamepad screen rewrites the gamepad file; only the two keys below also
        // rewrite the settings file.
        FileUtils.writeGamepadFile(context);

        // only write settings file for poll rate and enable setting
        if (key.equals("gamepad_enabled") || key.equals("gamepad_poll_rate")) {
          FileUtils.writeSettingsFile(context);
        }
      }
      else if (key.equals("app_toggle")) {
        // Reached only when no screen above holds the key.
        FileUtils.writeSettingsFile(context);
      }
    }
  }

  /**
   * Maps action rows to dialogs. Example: "load_mapping_3" opens the load dialog for controller 3.
   * It returns false only for a null key and true for every other key, matched or not.
   */
  @Override
  public boolean a (Preference preference) {
    String key = preference.B();

    if (key == null) {
      return false;
    }
    else if (key.equals("delete_mapping")) {
      showKeyDeleteDialog();
    }
    else if (key.equals("load_mapping_1")) {
      showKeyLoadDialog(1);
    }
    else if (key.equals("load_mapping_2")) {
      showKeyLoadDialog(2);
    }
    else if (key.equals("load_mapping_3")) {
      showKeyLoadDialog(3);
    }
    else if (key.equals("load_mapping_4")) {
      showKeyLoadDialog(4);
    }
    else if (key.equals("save_mapping_1")) {
      showKeySaveDialog(1);
    }
    else if (key.equals("save_mapping_2")) {
      showKeySaveDialog(2);
    }
    else if (key.equals("save_mapping_3")) {
      showKeySaveDialog(3);
    }
    else if (key.equals("save_mapping_4")) {
      showKeySaveDialog(4);
    }
    else if (key.equals("gamepad_delete_profile")) {
      showPadDeleteDialog();
    }
    else if (key.equals("gamepad_load_profile")) {
      showPadLoadDialog();
    }
    else if (key.equals("gamepad_save_profile")) {
      showPadSaveDialog();
    }
    return true;
  }

  @Override
  public void a (Context c) {
    // super.a(c) runs before the context is stored for the rest of the class.
    super.a(c);
    context = c;
  }

  @Override
  public void a (int requestCode, String[] permissions, int[] grantResults) {
    // Only index 0 is read, since each request names just the storage permission. An empty result
    // array matches neither branch, so nothing is shown.
    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      // permission granted, nothing to do
    }
    // if the user denies the permission, tell them that file listing won't work
    else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
      // The dialog that asked is not reopened on either answer; the user taps its row again.
      new AlertDialog.Builder(context).setTitle(a(R.string.important)).setMessage(a(R.string.storage_permission)).setPositiveButton(a(R.string.ok), null).show();
    }
  }

  @Override
  public void a (View view, Bundle state) {

    super.a(view, state);

    RecyclerView recyclerView = aa();
    recyclerView.a(new net.callelix.android.support.preference.c(context).a(true).b(false));
    a((Drawable) null);
    // keep the list itself from taking focus
    recyclerView.setFocusable(false);
  }


  /**
   * Shows one directory level as a list. Tapping a directory opens a new dialog for it, tapping a
   * file imports it, and cancel returns to the pad load dialog instead of closing.
   */
  public void browsePadFiles (final File directory) {
    // make sure storage is available
    if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
      showToast(a(R.string.profile_storage), Toast.LENGTH_LONG);
    }
    else {
      AlertDialog.Builder builder= new AlertDialog.Builder(context);
      builder.setTitle(a(R.string.profile_file));
      // Listed once when the dialog opens, so which indexes the same array that was shown.
      final String[] names = listProfileFiles(directory, ".pad");
      builder.setItems(names, new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          // Picking ".." builds directory/.., which is a directory, so the browser moves to the
          // parent level.
          File file = new File(directory, names[which]);

          if (file.isDirectory()) {
            browsePadFiles(file);
          }
          else {
            importPadFile(file);
          }
        }
      });

      // Cancel leads back to the load list rather than ending the flow.
      builder.setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          showPadLoadDialog();
        }
      });

      builder.show();
    }
  }

  /**
   * Same walk as browsePadFiles, but lists .key files and carries the controller number through
   * each level to the import and back to that controller's load dialog.
   */
  public void browseKeyFiles (final File directory, final int controller) {
    if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
      showToast(a(R.string.profile_storage), Toast.LENGTH_LONG);
    }
    else {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(a(R.string.profile_file));
      final String[] names = listProfileFiles(directory, ".key");
      builder.setItems(names, new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          File file = new File(directory, names[which]);

          if (file.isDirectory()) {
            browseKeyFiles(file, controller);
          }
          else {
            importKeyFile(file, controller);
          }
        }
      });

      builder.setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          showKeyLoadDialog(controller);
        }
      });

      builder.show();
    }
  }

  // lists readable profile files and subdirectories, with ".." first to go up a directory
  private String[] listProfileFiles (final File directory, final String extension) {
    try {
      // Creates the directory if it is missing. A refusal is only logged, and the exists check
      // below decides what is listed.
      directory.mkdirs();
    }
    catch(SecurityException se) {
      Log.e(a(R.string.app_name), String.format(a(R.string.profile_unable), se.toString()));
    }

    if (directory.exists()) {
      FilenameFilter filter = new FilenameFilter() {

        public boolean accept (File directory, String name) {
          File file = new File(directory, name);
          // Keeps readable entries that end with the extension or are directories. Example: with
          // ".key", "map.key" and a readable folder pass, and "notes.txt" does not.
          return (name.endsWith(extension) || file.isDirectory()) && file.canRead();
        }
      };
      String[] files = directory.list(filter);

      // list gives null when the directory cannot be read, and that case falls through to the
      // ".."-only result.
      if (files != null) {
        // Example: files {"a.pad", "sub"} become {"..", "a.pad", "sub"}, so ".." is always at
        // index 0.
        String[] result = new String[files.length + 1];
        System.arraycopy(files, 0, result, 1, files.length);
        result[0] = "..";
        return result;
      }
    }

    // When the directory is missing or unreadable, ".." is the only entry, so the user can still
    // go up.
    String[] result = new String[1];
    result[0] = "..";
    return result;
    }

    /**
     * Copies the chosen file into the profiles folder on external storage under its own name. An
     * existing file of that name is replaced only after confirmation; otherwise the copy is made
     * and the pad load list reopens to show it.
     */
    private void importPadFile (File file) {
      if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
        showToast(a(R.string.profile_storage), Toast.LENGTH_LONG);
      }
      else {
        File destination = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + file.getName());

        if (destination.exists()) {
          confirmOverwriteCopy(file, destination);
        }
        else {
          copyFile(file, destination);
          showPadLoadDialog();
        }
      }
    }

    /**
     * Same as importPadFile, but the follow-up dialogs are the key load list for the given
     * controller.
     */
    private void importKeyFile (File file, final int controller) {
      if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
        showToast(a(R.string.profile_storage), Toast.LENGTH_LONG);
      }
      else {
        File destination = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + file.getName());

        if (destination.exists()) {
          confirmOverwriteCopyThenKey(file, destination, controller);
        }
        else {
          copyFile(file, destination);
          showKeyLoadDialog(controller);
        }
      }
    }

    /**
     * Byte copy between two files; both streams are closed by the try block on every path.
     */
    private void copyFile(File source, File destination) {
      // Opening a FileOutputStream truncates its file, so copying a file onto its own path would
      // empty it before it is read; that case is skipped.
      if (!(source.equals(destination))) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {

          byte[] buffer = new byte[1024];
          int length;

          // read gives -1 at end of file, which ends the loop. Example: a 2500-byte file is
          // written as 1024, 1024 and 452 bytes.
          while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
          }
        }
        catch (FileNotFoundException e) {
          // A source or destination that cannot be opened gives a toast, and no file is written.
          showToast(String.format(a(R.string.profile_unable), e.getMessage()), Toast.LENGTH_LONG);
        }

        catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }

    /**
     * Either answer reopens the key delete list, so after "yes" the list already lacks the deleted
     * name and further deletes can follow.
     */
    private void confirmDeleteKeyProfile(final String name) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle(a(R.string.profile_delete_confirm));
      builder.setMessage(String.format(a(R.string.profile_delete_sure), name));
      builder.setPositiveButton(a(R.string.yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          // A non-null message is shown as a toast; null shows nothing.
          String message = FileUtils.deleteKeyFile(context, name);

          if (message != null) {
            showToast(message, Toast.LENGTH_LONG);
          }

          showKeyDeleteDialog();
        }
      });

      builder.setNegativeButton(a(R.string.no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          showKeyDeleteDialog();
        }
      });

      builder.show();
    }

    /**
     * Pad version of confirmDeleteKeyProfile; both answers reopen the pad delete list.
     */
    private void confirmDeletePadProfile (final String name) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle(a(R.string.profile_delete_confirm));
      builder.setMessage(String.format(a(R.string.profile_delete_sure), name));

      builder.setPositiveButton(a(R.string.yes), new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          String message = FileUtils.deletePadProfile(context, name);

          if (message != null) {
            showToast(message, Toast.LENGTH_LONG);
          }

          showPadDeleteDialog();
        }
      });

      builder.setNegativeButton(a(R.string.no), new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          showPadDeleteDialog();
        }
      });

      builder.show();
    }

    /**
     * "Yes" writes the controller's mapping under the existing name and ends the flow; "no"
     * returns to the save list to pick again.
     */
    private void confirmOverwriteProfile(final String name, final int controller) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle(a(R.string.profile_overwrite_confirm));
      builder.setMessage(String.format(a(R.string.profile_overwrite_sure), name));

      builder.setPositiveButton(a(R.string.yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          String message = FileUtils.exportKeyProfile(context, name, controller);

          if (message != null) {
            showToast(message, Toast.LENGTH_LONG);
          }
        }
      });

      builder.setNegativeButton(a(R.string.no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          showKeySaveDialog(controller);
        }
      });

      builder.show();
    }

    /**
     * Pad version of confirmOverwriteProfile; "no" returns to the pad save list.
     */
    private void confirmOverwritePadProfile (final String name) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle(a(R.string.profile_overwrite_confirm));
      builder.setMessage(String.format(a(R.string.profile_overwrite_sure), name));

      builder.setPositiveButton(a(R.string.yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          String message = FileUtils.exportPadProfile(context, name);

          if (message != null) {
            showToast(message, Toast.LENGTH_LONG);
          }
        }
      });

      builder.setNegativeButton(a(R.string.no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          showPadSaveDialog();
        }
      });

      builder.show();
    }

    /**
     * Reached only when the import destination already exists. Both answers reopen the pad load
     * list, and only "yes" copies first.
     */
    private void confirmOverwriteCopy(final File source, final File destination) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle(a(R.string.profile_import_confirm));
      builder.setMessage(a(R.string.profile_import_exists));

      builder.setPositiveButton(a(R.string.yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          copyFile(source, destination);
          showPadLoadDialog();
        }
      });

      builder.setNegativeButton(a(R.string.no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          showPadLoadDialog();
        }
      });

      builder.show();
    }

    /**
     * Key version of confirmOverwriteCopy; both answers reopen the load list of the same
     * controller.
     */
    private void confirmOverwriteCopyThenKey(final File source, final File destination, final int controller) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      builder.setTitle(a(R.string.profile_import_confirm));
      builder.setMessage(a(R.string.profile_import_exists));

      builder.setPositiveButton(a(R.string.yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          copyFile(source, destination);
          showKeyLoadDialog(controller);
        }
      });

      builder.setNegativeButton(a(R.string.no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          showKeyLoadDialog(controller);
        }
      });

      builder.show();
    }

    /**
     * Used for each of the seventeen mapping keys. The code and label arrays come from resources
     * on each call and go through FileUtils.mapKeyLabels before being handed to the preference.
     */
    private void populateMappingPreference(String preference) {
      ListPreference listPreference = (ListPreference) a(preference);

      String[] codes = p().getStringArray(R.array.gamepad_mapping_values);
      String[] actions = p().getStringArray(R.array.gamepad_mapping_labels);
      listPreference.a(FileUtils.mapKeyLabels(context, codes, actions));
    }

    /**
     * Single place for toasts, so all of them use the shared context.
     */
    private void showToast (String message, int duration) {
      Toast.makeText(context, message, duration).show();
    }

    /**
     * Lists .key profiles for deletion; tapping one asks for confirmation first, and cancel only
     * closes the list.
     */
    public void showKeyDeleteDialog() {
      // ask for storage access first if it has not been granted
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        // Without the storage permission the request is made and no list is shown this time; the
        // result arrives in a(int, String[], int[]).
        ActivityCompat.requestPermissions(o(),new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },1234);
      }
      else
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(a(R.string.profile_delete));
        final String[] names = FileUtils.listProfiles(context, ".key");

        builder.setItems(names, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            confirmDeleteKeyProfile(names[which]);
          }
        });

        builder.setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });

        builder.show();
      }
    }

    /**
     * Tapping a name imports that .key profile into the given controller. Import starts the file
     * browser at the external storage root, and cancel just closes.
     */
    public void showKeyLoadDialog(final int controller) {
      // ask for storage access first if it has not been granted
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(o(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1234);
      }
      else {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(a(R.string.profile_load));
        final String[] names = FileUtils.listProfiles(context, ".key");

        builder.setItems(names, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String message = FileUtils.importKeyProfile(context, names[which], controller);

            if (message != null) {
              showToast(message, Toast.LENGTH_LONG);
            }
          }
        });

        builder.setPositiveButton(a(R.string.import_), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            browseKeyFiles(Environment.getExternalStorageDirectory(), controller);
          }
        });

        builder.setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });

        builder.show();
      }
    }

    /**
     * Tapping an existing name always goes through the overwrite confirmation; New asks for a
     * fresh name instead.
     */
    public void showKeySaveDialog(final int controller) {
      // ask for storage access first if it has not been granted
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(o(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1234);
      }
      else {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(a(R.string.profile_save_as));
        final String[] names = FileUtils.listProfiles(context, ".key");

        builder.setItems(names, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            confirmOverwriteProfile(names[which], controller);
          }
        });

        builder.setNeutralButton(a(R.string.new_), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showNewKeyDialog(controller);
          }
        });

        builder.setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });

        builder.show();
      }
    }

    /**
     * Does not check the storage permission itself; it is reached from the save list, which has
     * already checked it.
     */
    public void showNewKeyDialog(final int controller) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(a(R.string.profile_new_name));

      final EditText editText = new EditText(context);
      editText.setSingleLine();
      builder.setView(editText);

      builder.setPositiveButton(a(R.string.save), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Surrounding spaces are trimmed, so "  race " is saved as "race", and a name made only
          // of spaces counts as empty.
          String name = editText.getText().toString().trim();

          if (name.length() == 0) {
            showToast(a(R.string.profile_enter_name), Toast.LENGTH_LONG);
            // An empty name shows a toast and reopens this dialog, so the user stays in the flow.
            showNewKeyDialog(controller);
          } else {
            String[] names = FileUtils.listProfiles(context, ".key");

            // Exact match against the names listed; a match goes through the overwrite
            // confirmation, any other name is written directly.
            if (Arrays.asList(names).contains(name)) {
              confirmOverwriteProfile(name, controller);
            } else {
              String message = FileUtils.exportKeyProfile(context, name, controller);

              if (message != null) {
                showToast(message, Toast.LENGTH_LONG);
              }
            }
          }
        }
      });

      builder.setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });

      builder.show();
    }

    /**
     * Pad version of showKeyDeleteDialog, listing .pad profiles.
     */
    public void showPadDeleteDialog() {
      // ask for storage access first if it has not been granted
      if(ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(o(),new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
      }
      else {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(a(R.string.profile_delete));
        final String[] names = FileUtils.listProfiles(context, ".pad");

        builder.setItems(names, new DialogInterface.OnClickListener() {

          @Override
          public void onClick (DialogInterface dialog, int which) {
            confirmDeletePadProfile(names[which]);
          }
        });

        builder.setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {

          @Override
          public void onClick (DialogInterface dialog, int which) {
          }
        });

        builder.show();
      }
    }

    /**
     * Tapping a name imports that .pad profile. Import starts the pad file browser at the external
     * storage root.
     */
    public void showPadLoadDialog() {
      // ask for storage access first if it has not been granted
      if(ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(o(),new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
      }
      else {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(a(R.string.profile_load));
        final String[] names = FileUtils.listProfiles(context, ".pad");
        builder.setItems(names, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String message = FileUtils.importPadProfile(context, names[which]);

            if (message != null) {
              showToast(message, Toast.LENGTH_LONG);
            }
          }
        });

        builder.setPositiveButton(a(R.string.import_), new DialogInterface.OnClickListener() {

          @Override
          public void onClick (DialogInterface dialog, int which) {
            browsePadFiles(Environment.getExternalStorageDirectory());
          }
        });

        builder.setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {

          @Override
          public void onClick (DialogInterface dialog, int which) {
          }
        });

        builder.show();
      }
    }

    /**
     * Pad version of showKeySaveDialog: an existing name goes to confirmOverwritePadProfile, New
     * to showNewPadDialog.
     */
    public void showPadSaveDialog() {
      // ask for storage access first if it has not been granted
      if(ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(o(),new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
      }
      else {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(a(R.string.profile_save_as));
        final String[] names = FileUtils.listProfiles(context, ".pad");

        builder.setItems(names, new DialogInterface.OnClickListener() {

          @Override
          public void onClick (DialogInterface dialog, int which) {
            confirmOverwritePadProfile(names[which]);
          }
        });

        builder.setNeutralButton(a(R.string.new_), new DialogInterface.OnClickListener() {

          @Override
          public void onClick (DialogInterface dialog, int which) {
            showNewPadDialog();
          }
        });

        builder.setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {

          @Override
          public void onClick (DialogInterface dialog, int which) {
          }
        });

        builder.show();
      }
    }

    /**
     * Pad version of showNewKeyDialog; it also relies on the save list having checked the
     * permission.
     */
    public void showNewPadDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(a(R.string.profile_new_name));

      final EditText editText = new EditText(context);
      editText.setSingleLine();
      builder.setView(editText);

      builder.setPositiveButton(a(R.string.save), new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
          // Same trimming and empty-name rule as showNewKeyDialog: an empty name reopens this
          // dialog.
          String name = editText.getText().toString().trim();

          if (name.length() == 0) {
            showToast(a(R.string.profile_enter_name), Toast.LENGTH_LONG);
            showNewPadDialog();
          }
          else {
            String[] names = FileUtils.listProfiles(context, ".pad");

            // An existing .pad name needs confirmation; any other name is exported at once, and a
            // returned message is toasted.
            if (Arrays.asList(names).contains(name)) {
              confirmOverwritePadProfile(name);
            }
            else {
              String message = FileUtils.exportPadProfile(context, name);

              if (message != null) {
                showToast(message, Toast.LENGTH_LONG);
              }
            }
          }
        }
      });

      builder.setNegativeButton(a(R.string.cancel), new DialogInterface.OnClickListener() {

        @Override
        public void onClick (DialogInterface dialog, int which) {
        }
      });

      builder.show();
    }
  }
