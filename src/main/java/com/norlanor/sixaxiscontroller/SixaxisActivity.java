/*
 * Main screen of the controller app. It offers buttons to start or stop SixaxisService, pick a
 * touch profile, choose the input method, pair a device by address, and open settings or help,
 * along with a scrolling output log. Driver state is read from SixaxisApplication; it is shown on
 * creation and again whenever the "state" or "address" broadcasts arrive. While the activity is
 * resumed, a handler drains the application's command queue every 500 ms into the log, which is
 * trimmed to its last 256 lines and carried across recreation in the saved instance state.
 * Receivers are registered in onCreate and unregistered in onDestroy; polling runs from onResume
 * until onPause.
 */
package com.norlanor.sixaxiscontroller;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.c;
import android.support.v7.preference.g;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SixaxisActivity
    extends c
    implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener
{
    /**
     * Created by the pair dialog. Each valid pairing unregisters and replaces the previous
     * connection, and onDestroy unregisters the last one.
     */
    private SixaxisConnection bluetoothConnection = null;

    private SixaxisApplication getSixaxisApp()
    {
        return (SixaxisApplication) getApplicationContext();
    }

    /**
     * Shows the stored "bluetooth_address", or a prompt to start when it is empty. The CaptionSpan
     * covers the last address.length() characters of the formatted text. For example, in a
     * 30-character string ending with a 17-character address it spans 13 to 30, which matches the
     * address only when the format places it last.
     */
    private void updateAddress()
    {
        TextView addressText = (TextView) findViewById(R.id.address);

        SharedPreferences settings = g.a(this);
        String address = settings.getString("bluetooth_address", "");

        if (address.length() > 0) {
            SpannableString str = new SpannableString(
                String.format(getString(R.string.bluetooth_address), address));

            str.setSpan(
                new CaptionSpan(),
                str.length() - address.length(), str.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            addressText.setText(str, TextView.BufferType.SPANNABLE);
        }
        else {
            addressText.setText(getString(R.string.bluetooth_click_start));
        }
    }

    private void updateProfileText()
    {
        TextView profileText = (TextView) findViewById(R.id.profile_text);

        SharedPreferences settings = g.a(this);
        String selected = settings.getString("touch_profile", "");

        // An empty stored value means no profile is selected. It is stored that way by the profile
        // picker's "None" entry.
        if (selected.isEmpty()) {
            selected = getString(R.string.none);
        }

        profileText.setText(getString(R.string.active_touch_profile) + "\n" + selected);
    }

    private void updateDriverState()
    {
        SixaxisApplication app = (SixaxisApplication) getApplicationContext();
        ImageButton driverButton = (ImageButton) findViewById(R.id.driver);
        TextView driverText = (TextView) findViewById(R.id.driver_text);

        if (app.isRunning()) {
            driverButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_on));
            driverText.setText(getString(R.string.stop));
        }
        else {
            driverButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_off));
            driverText.setText(getString(R.string.start));
        }
    }

    /**
     * The button shows the in-between "toggling" state until updateDriverState runs again, for
     * example when the state receiver fires.
     */
    private void startDriver()
    {
        ImageButton driverButton = (ImageButton) findViewById(R.id.driver);
        driverButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_toggle));

        TextView driverText = (TextView) findViewById(R.id.driver_text);
        driverText.setText(getString(R.string.toggling));

        Intent startIntent = new Intent(this, SixaxisService.class);
        startService(startIntent);
    }

    private void stopDriver()
    {
        ImageButton driverButton = (ImageButton) findViewById(R.id.driver);
        driverButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_toggle));

        TextView driverText = (TextView) findViewById(R.id.driver_text);
        driverText.setText(getString(R.string.toggling));

        Intent stopIntent = new Intent(this, SixaxisService.class);
        stopService(stopIntent);
    }

    private void toggleDriver()
    {
        SixaxisApplication app = (SixaxisApplication) getApplicationContext();

        // The choice follows the application's running flag, not the button's look. A second press
        // while the button shows "toggling" still goes by the flag.
        if (app.isRunning()) {
            stopDriver();
        }
        else {
            startDriver();
        }
    }

    public void showProfilePicker()
    {
        // Without storage permission, the picker is not shown. onRequestPermissionsResult reopens
        // it once the permission is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1234);
        }
        else {
            String[] profiles = FileUtils.listProfiles(this, ".map");

            List<String> pProfiles = new ArrayList<String>();

            for (int i = 0; i < profiles.length; ++i) {
                pProfiles.add(profiles[i]);
            }

            Collections.sort(pProfiles);

            // Add a "None" option at the start.
            pProfiles.add(0, getString(R.string.none));

            final CharSequence[] items = pProfiles.toArray(new CharSequence[pProfiles.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.profile_select_touch));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selected = "";
                    // Index 0 ("None") stores an empty string. For items [None, A, B], which = 2
                    // stores "B".
                    if (which > 0) selected = items[which].toString();

                    SharedPreferences.Editor settings = g.a(SixaxisActivity.this).edit();
                    settings.putString("touch_profile", selected);
                    // commit writes synchronously, so updateProfileText below reads the new value.
                    settings.commit();

                    updateProfileText();
                    FileUtils.writeSettingsFile(SixaxisActivity.this);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void showImePicker()
    {
        InputMethodManager ime =
            (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        boolean enabled = false;

        // The IME counts as enabled when any enabled input method belongs to this package.
        // Otherwise a dialog offers to open the input method settings.
        for (InputMethodInfo info : ime.getEnabledInputMethodList()) {
            if (info.getPackageName().equals(getPackageName())) {
                enabled = true;
                break;
            }
        }

        if (!enabled) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.important))
                .setMessage(getString(R.string.enable_ime))
                .setPositiveButton(getString(R.string.yes), imeSettingsListener)
                .setNegativeButton(getString(R.string.no), imeSettingsListener)
                .show();
        }
        else {
            ime.showInputMethodPicker();
        }
    }

    public void showPairDialog()
    {
        SharedPreferences settings = g.a(this);
        // The dialog is prefilled with the stored address. After an invalid entry, the reopened
        // dialog shows the stored address again, not the rejected text.
        String storedAddress = settings.getString("bluetooth_address", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.bluetooth_pair));
        builder.setMessage(getString(R.string.bluetooth_pair_desc));

        final EditText addressInput = new EditText(this);
        addressInput.setSingleLine();
        addressInput.setText(storedAddress);
        addressInput.setGravity(Gravity.CENTER);
        builder.setView(addressInput);

        builder.setPositiveButton(getString(R.string.pair),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    byte[] macAddress = FileUtils.parseMacAddress(addressInput.getText().toString().trim());

                    // A parse result with no non-zero byte is rejected with a toast, and the
                    // dialog is shown again.
                    if (FileUtils.hasNonZeroByte(macAddress)) {
                        if (bluetoothConnection != null) {
                            bluetoothConnection.unregister();
                        }

                        bluetoothConnection = new SixaxisConnection(SixaxisActivity.this);
                        bluetoothConnection.pairWith(macAddress);
                    }
                    else {
                        Toast toast = Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.bluetooth_valid),
                            Toast.LENGTH_SHORT);
                        toast.show();

                        // Show the dialog again.
                        showPairDialog();
                    }
                }
            });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.show();
    }

    // Only the last MAX_LINES lines of output are kept.
    private static final int MAX_LINES = 256;

    /**
     * Drains the application's queue into the log and keeps only the last MAX_LINES lines. Whether
     * the queue had lines is sampled before draining, so autoscroll happens only when new output
     * arrived.
     */
    void refreshOutput()
    {
        boolean outputChanged = getSixaxisApp().hasPendingCommands();

        TextView outputText = (TextView) findViewById(R.id.output);
        String cleanText = outputText.getText().toString();

        // takeCommand blocks on an empty queue, so it is called only after hasPendingCommands
        // reports a line waiting.
        while (getSixaxisApp().hasPendingCommands()) {
            cleanText += (getSixaxisApp().takeCommand() + "\n");
        }

        String split[] = cleanText.split("\n");

        // String.split drops trailing empty strings. With 300 lines, the loop keeps indexes 44 to
        // 299, and each kept line ends with "\n".
        if (split.length > MAX_LINES) {
            cleanText = "";

            for (int i = split.length - MAX_LINES; i < split.length; i++) {
                cleanText += split[i] + "\n";
            }
        }

        outputText.setText(cleanText);

        // Autoscroll if we changed the output.
        if (outputChanged) {
            final ScrollView scroll = (ScrollView) findViewById(R.id.output_scroll);
            // Posting delays the scroll until the new text has been laid out, so FOCUS_DOWN
            // reaches the real bottom.
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Created during construction on the main thread, so refreshTask runs there and may touch
     * views.
     */
    private Handler handler = new Handler();
    /**
     * Reschedules itself after each run. The loop stops only when onPause or onDestroy removes it
     * from the handler.
     */
    private Runnable refreshTask = new Runnable() {
        public void run()
        {
            refreshOutput();

            // Schedule the refresh to run again in 500ms.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Positive opens the system input method settings; negative just closes the dialog.
     */
    DialogInterface.OnClickListener imeSettingsListener
        = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS"));
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

    DialogInterface.OnClickListener restartListener
        = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        startDriver();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

    /**
     * Refreshes the driver button when the service's state broadcast arrives.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDriverState();
        }
    };

    /**
     * A new address also refreshes the driver state, since both change around pairing.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAddress();
            updateDriverState();
        }
    };

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.driver:
                toggleDriver();
                break;
            case R.id.profile:
                showProfilePicker();
                break;
            case R.id.ime:
                showImePicker();
                break;
            case R.id.pair:
                showPairDialog();
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.help:
                startActivity(new Intent(this, SixaxisHelpActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);

        findViewById(R.id.driver).setOnFocusChangeListener(this);
        findViewById(R.id.profile).setOnFocusChangeListener(this);
        findViewById(R.id.ime).setOnFocusChangeListener(this);
        findViewById(R.id.pair).setOnFocusChangeListener(this);
        findViewById(R.id.settings).setOnFocusChangeListener(this);
        findViewById(R.id.help).setOnFocusChangeListener(this);

        findViewById(R.id.driver).setOnClickListener(this);
        findViewById(R.id.profile).setOnClickListener(this);
        findViewById(R.id.ime).setOnClickListener(this);
        findViewById(R.id.pair).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);

        // Before API 12, pairing is unavailable. The button is disabled, cannot take focus, and
        // shows the disabled icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            ImageButton pairButton = (ImageButton) findViewById(R.id.pair);
            pairButton.setEnabled(false);
            pairButton.setFocusable(false);

            pairButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pair_disabled));
        }

        TextView outputText = (TextView) findViewById(R.id.output);
        outputText.setOnLongClickListener(this);
        // On recreation, the restored log replaces this text, because onRestoreInstanceState runs
        // after onCreate.
        outputText.setText(getString(R.string.quick_start));

        updateAddress();
        updateProfileText();
        updateDriverState();

        android.support.v7.preference.k.a(this, R.xml.prefs, false);

        registerReceiver(stateReceiver, new IntentFilter("com.norlanor.sixaxiscontroller.state"));
        registerReceiver(addressReceiver, new IntentFilter("com.norlanor.sixaxiscontroller.address"));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // These match the registrations in onCreate; unregistering an already-unregistered
        // receiver would throw.
        unregisterReceiver(stateReceiver);
        unregisterReceiver(addressReceiver);

        if (bluetoothConnection != null) {
            bluetoothConnection.unregister();
            bluetoothConnection = null;
        }

        stateReceiver = null;
        addressReceiver = null;

        // Ensures no refresh is still queued after the activity is gone.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        View parentView;

        if (hasFocus) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.button_focus);
            animation.setFillAfter(true);

            // The button's parent is animated rather than the button itself. setFillAfter keeps
            // the end state of the focus or unfocus animation.
            parentView = (View) findViewById(v.getId()).getParent();
            parentView.startAnimation(animation);
        }
        else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.button_unfocus);
            animation.setFillAfter(true);

            parentView = (View) findViewById(v.getId()).getParent();
            parentView.startAnimation(animation);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        boolean handled = false;

        switch (v.getId()) {
            case R.id.output:
                TextView source = (TextView) v;

                // Before API 11, only the text clipboard exists. From API 11 on, a ClipData
                // labelled "Sixaxis Debug" is used.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(source.getText());
                }
                else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Sixaxis Debug", source.getText());
                    clipboard.setPrimaryClip(clip);
                }

                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.text_copied), Toast.LENGTH_SHORT);
                toast.show();

                handled = true;
                break;
        }

        // Only a long press on the output is consumed; for any other view this returns false.
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Polling stops while the activity is not visible; onResume restarts it.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String[] permissions,
        final int[] grantResults)
    {

        // The request code is not checked, since the storage request is the only one made here. An
        // empty result, as for a cancelled request, does nothing.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showProfilePicker();
            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.important))
                    .setMessage(getString(R.string.storage_permission))
                    .setPositiveButton(getString(R.string.ok), null)
                    .show();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        TextView outputText = (TextView) findViewById(R.id.output);
        // Restores the log saved under "output", replacing the quick-start text set in onCreate.
        outputText.setText(savedInstanceState.getCharSequence("output"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A zero delay runs the first refresh as soon as the main loop is free. After that,
        // refreshTask repeats every 500 ms.
        handler.postDelayed(refreshTask, 0);

        // Refreshed on resume so a profile selection changed while paused is shown.
        updateProfileText();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        TextView outputText = (TextView) findViewById(R.id.output);
        outState.putCharSequence("output", outputText.getText());
    }
}
