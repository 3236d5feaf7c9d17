/*
 * Keeps an integer preference between min and a max read from the XML max attribute, shown as a
 * seek bar placed under the usual title and summary. The bar works in offsets from min, so
 * progress 0 to max - min maps to values min to max. A value is committed only when the user lifts
 * the finger: it goes through the change listener and, if accepted, is persisted and the view is
 * rebound; if refused, the bar snaps back.
 */
package com.norlanor;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Preference holding an int from min to android:max, set with a seek bar under its title.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Starts at 0, so until setMin is called the bar's progress equals the value.
     */
    private int min = 0;
    private int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Falls back to 100 when the attribute is absent; with min 10 the bar then runs from 0 to
        // 90.
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    public void setMin(int min) {
        this.min = min;
        // Only raises the value: with value 3, setMin(5) stores 5, while a value above the new min
        // is kept as it is.
        if (value < min)
            setValue(min);
    }

    private void setValue(int value) {
        // The value is persisted and notifyChanged is called, so onBindView runs again and moves
        // the bar to it.
        this.value = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML defaultValue that is not an int reads as 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the current field is the fallback if nothing was stored, which is 0
        // unless setMin ran first.
        setValue(restore ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // the usual title and summary, with the seek bar below them
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar seekBar = new SeekBar(getContext());
        // The fixed id lets onBindView find the bar again in the view it is handed.
        seekBar.setId(android.R.id.progress);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
        // The listener is detached while range and progress are set in code, so those changes
        // raise no callbacks on this preference.
        seekBar.setOnSeekBarChangeListener(null);
        // Example: min 10, max 50 and value 25 give a bar of 0 to 40 at progress 15.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is shifted back by min, so progress 15 with min 10 offers 25 to the listener.
        if (callChangeListener(seekBar.getProgress() + min))
            setValue(seekBar.getProgress() + min);
        else
            seekBar.setProgress(value - min);
    }
}
