/*
 * Dialog for editing a digital touch control's settings: a mode chosen from a spinner, a swipe
 * distance, a double-tap flag and a double-tap delay. Callers read and write these through the
 * getters and setters, which act directly on the widgets found in onCreate, so they only work once
 * the dialog has been created. Listeners keep the swipe bar enabled only for modes other than
 * position 0, and the delay bar enabled only while double tap is checked.
 */
package com.norlanor.sixaxiscontroller;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

public class DigitalSettingsDialog extends Dialog {
    /**
     * Widget references stay null until onCreate looks them up from the layout.
     */
    private Spinner modeSpinner;
    private SeekBar swipeDistanceBar;
    private CheckBox doubleTapCheck;
    private SeekBar doubleTapDelayBar;

    public DigitalSettingsDialog(Context context) {
        super(context);
    }

    public int getMode() {
        return modeSpinner.getSelectedItemPosition();
    }

    /**
     * Sets the swipe bar's enabled state directly rather than relying only on the spinner
     * listener, with mode 0 disabling it.
     */
    public void setMode(int mode) {
        modeSpinner.setSelection(mode);
        swipeDistanceBar.setEnabled(mode!=0);
    }

    public void setDoubleTap(boolean doubleTap) {
        doubleTapCheck.setChecked(doubleTap);
        doubleTapDelayBar.setEnabled(doubleTap);
    }

    public int getSwipeDistance() {
        return swipeDistanceBar.getProgress();
    }

    /**
     * The seek bar listener raises any value below 5 to 5, so setSwipeDistance(2) leaves the bar
     * at 5.
     */
    public void setSwipeDistance(int distance) {
        swipeDistanceBar.setProgress(distance);
    }

    public void setDoubleTapDelay(int delay) {
        doubleTapDelayBar.setProgress(delay);
    }

    public boolean isDoubleTap() {
        return doubleTapCheck.isChecked();
    }

    public int getDoubleTapDelay() {
        return doubleTapDelayBar.getProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_touch_settings);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.digital_button_properties);

        modeSpinner = (Spinner) findViewById(R.id.touch_mode);
        swipeDistanceBar = (SeekBar) findViewById(R.id.touch_swipe_distance);
        doubleTapCheck = (CheckBox)findViewById(R.id.touch_double_tap);
        doubleTapDelayBar = (SeekBar)findViewById(R.id.touch_double_tap_delay);

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The swipe distance only applies to modes other than the first
                swipeDistanceBar.setEnabled(position!=0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Setting the progress from inside this callback calls it again. For a value of 3 the bar
        // becomes 5, and the repeat call with 5 changes nothing, so it stops there.
        swipeDistanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Keep the swipe distance at least 5
                swipeDistanceBar.setProgress(Math.max(5, value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        doubleTapCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                doubleTapDelayBar.setEnabled(checked);
            }
        });
    }
}
