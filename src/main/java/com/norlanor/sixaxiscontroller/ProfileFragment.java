/*
 * Lists the per-application profiles held in FileUtils.profiles, with a trailing row that starts
 * AppPickerActivity and turns the returned package into a new profile named after its label.
 * Tapping a profile opens a dialog of its settings; choosing a file setting opens a second dialog
 * of files with the matching extension, and each choice writes into the Profile and reopens the
 * first dialog so it shows the new values. Changes are made on the shared list and its objects,
 * followed by notifyDataSetChanged where rows are added or removed.
 */
package com.norlanor.sixaxiscontroller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

// fragment for the application profile screen
public class ProfileFragment extends android.support.v7.preference.m {
  /**
   * Null until a(Context) stores it; the row clicks, dialogs and result handling all use it.
   */
  private Context context = null;
  private ProfileAdapter adapter = null;

  @Override
  public void b (Bundle state, String key) {
    // the profiles are read again each time the screen opens
    FileUtils.loadProfiles(context);
  }

  @Override
  public void a (Context c) {
    super.a(c);
    context = c;
  }

  @Override
  public void a (View view, Bundle state) {
    super.a(view, state);

    RecyclerView recyclerView = aa();
    // the row after the profiles adds a new one
    TextView newRow = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, recyclerView, false);
    newRow.setText(a(R.string.new_));
    // Being after every profile, this row's position equals profiles.size(), which the click
    // handler relies on.
    recyclerView.addFooterView(newRow);

    // the list shows the profiles with their enable boxes
    adapter = new ProfileAdapter(context, FileUtils.profiles);
    recyclerView.setAdapter(adapter);
    recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // With two profiles, positions 0 and 1 open their dialogs and position 2, the new row,
        // starts the picker.
        if (position < FileUtils.profiles.size()) {
          showProfileDialog(FileUtils.profiles.get(position));
        }
        else {
          // onActivityResult does not check this request code, only the result code.
          startActivityForResult(new Intent(context, AppPickerActivity.class), 0);
        }
      }
    });
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    // A cancelled pick adds nothing.
    if (resultCode == Activity.RESULT_OK) {
      // a new profile is named after the chosen application
      Profile profile = new Profile();
      profile.applicationName = data.getStringExtra("name");
      PackageManager manager = context.getPackageManager();
      try {
        // The label comes from the installed package; if none is found the package name becomes
        // the profile name.
        profile.name = manager.getApplicationInfo(profile.applicationName, 0).loadLabel(manager).toString();
      }
      catch (PackageManager.NameNotFoundException e) {
        profile.name = profile.applicationName;
      }
      // Appended at the end, so it shows just above the new row.
      FileUtils.profiles.add(profile);
      adapter.notifyDataSetChanged();
    }
  }

  private String nameOrNone (String name) {
    // A null setting means unset and is shown with the none string.
    return name == null ? a(R.string.none) : name;
  }

  public void showProfileDialog (final Profile profile) {
    // ask for storage access first if it has not been granted
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // The method returns without a dialog, so the user has to tap the row again once access is
      // granted.
      ActivityCompat.requestPermissions(o(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1234);
      return;
    }
    // one row per setting showing its value, then delete
    String[] items = new String[8];
    items[0] = String.format(a(R.string.profile_touch), nameOrNone(profile.touchProfile));
    for (int i = 0; i < 4; i++) {
      // Slots are shown 1-based but stored at index i.
      items[i + 1] = String.format(a(R.string.profile_keyboard), i + 1, nameOrNone(profile.keyboardProfileList[i]));
    }
    items[5] = String.format(a(R.string.profile_native_gamepad), a(profile.useGamepad ? R.string.yes : R.string.no));
    items[6] = String.format(a(R.string.profile_gamepad), nameOrNone(profile.gamepadProfile));
    items[7] = a(R.string.profile_delete);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(profile.name);
    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick (DialogInterface dialog, int which) {
        if (which == 0) {
          showFileDialog(profile, which, ".map");
        }
        else if (which <= 4) {
          showFileDialog(profile, which, ".key");
        }
        else if (which == 5) {
          // The items of a shown AlertDialog are fixed, so the dialog is rebuilt to display the
          // toggled value.
          profile.useGamepad = !profile.useGamepad;
          showProfileDialog(profile);
        }
        else if (which == 6) {
          showFileDialog(profile, which, ".pad");
        }
        else {
          confirmDeleteProfile(profile);
        }
      }
    });
    // This button only closes; every choice has already been written into the profile.
    builder.setNegativeButton(a(R.string.ok), null);
    builder.show();
  }

  private void showFileDialog (final Profile profile, final int item, String extension) {
    final String[] names = FileUtils.listProfiles(context, extension);
    // "None" comes first and clears the setting
    String[] entries = new String[names.length + 1];
    entries[0] = a(R.string.none);
    // Entries are the file names shifted one place down behind none.
    System.arraycopy(names, 0, entries, 1, names.length);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(a(R.string.profile_load));
    builder.setItems(entries, new DialogInterface.OnClickListener() {
      @Override
      public void onClick (DialogInterface dialog, int which) {
        // Example: which 0 clears the setting, which 2 picks names[1].
        String name = which == 0 ? null : names[which - 1];
        // item is the row from showProfileDialog: 0 sets the touch file, 1 to 4 set slot item - 1,
        // and anything else, which here is only 6, sets the gamepad file.
        if (item == 0) {
          profile.touchProfile = name;
        }
        else if (item <= 4) {
          profile.keyboardProfileList[item - 1] = name;
        }
        else {
          profile.gamepadProfile = name;
        }
        // Cancel skips this, leaving the setting as it was and the profile dialog closed.
        showProfileDialog(profile);
      }
    });
    builder.setNegativeButton(a(R.string.cancel), null);
    builder.show();
  }

  private void confirmDeleteProfile (final Profile profile) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(a(R.string.profile_delete_confirm));
    builder.setMessage(String.format(a(R.string.profile_delete_sure), profile.name));
    builder.setPositiveButton(a(R.string.yes), new DialogInterface.OnClickListener() {
      @Override
      public void onClick (DialogInterface dialog, int which) {
        // Only the in-memory list changes here.
        FileUtils.profiles.remove(profile);
        adapter.notifyDataSetChanged();
      }
    });
    builder.setNegativeButton(a(R.string.no), null);
    builder.show();
  }
}
