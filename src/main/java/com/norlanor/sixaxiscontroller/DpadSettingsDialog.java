/*
 * Dialog for a d-pad touch control's drag option: a checkbox turns dragging on and off, and a seek
 * bar holds the drag delay, enabled only while dragging is on. Its setters and getters use widgets
 * looked up in onCreate, so callers set values after the dialog is created.
 */
package com.norlanor.sixaxiscontroller;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class DpadSettingsDialog extends Dialog {
    private CheckBox dragCheck;
    private SeekBar dragDelayBar;

    public DpadSettingsDialog(Context context) {
        super(context);
    }

    public void setDragDelay(int delay) {
        dragDelayBar.setProgress(delay);
    }

    public void setDrag(boolean drag) {
        dragCheck.setChecked(drag);
        dragDelayBar.setEnabled(drag);
    }

    public boolean isDrag() {
        return dragCheck.isChecked();
    }

    public int getDragDelay() {
        return dragDelayBar.getProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dpad_touch_settings);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.dpad_button_properties);

        dragCheck = (CheckBox)findViewById(R.id.touch_drag);
        dragDelayBar = (SeekBar)findViewById(R.id.touch_drag_delay);

        // Starts unchecked with the delay bar disabled, because the listener is attached only
        // afterwards and would not sync the bar for this first state.
        setDrag(false);

        dragCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                dragDelayBar.setEnabled(checked);
            }
        });
    }
}
