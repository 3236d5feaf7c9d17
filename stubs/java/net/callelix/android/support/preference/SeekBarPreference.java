// Stand-in for the callelix preference library: an int preference set with a seek bar
// (0 to android:max) shown in its row.
package net.callelix.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class SeekBarPreference extends Preference {
    private final int max;
    private SeekBar seekBar;
    private SeekBar.OnSeekBarChangeListener listener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.max });
        max = a.getInt(0, 100);
        a.recycle();
    }

    /** Also tells the listener of the seek bar's moves. */
    public void a(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object readDefault(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void persistDefault(Object value) {
        b((Integer) value);
    }

    @Override
    protected void bindRow(LinearLayout texts, LinearLayout row) {
        seekBar = new SeekBar(context);
        seekBar.setMax(max);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // the value is stored when the drag ends
                b(seekBar.getProgress());
                if (listener != null) {
                    listener.onStopTrackingTouch(seekBar);
                }
            }
        });
        texts.addView(seekBar);
    }

    @Override
    protected void update() {
        seekBar.setProgress(c(defaultValue == null ? 0 : (Integer) defaultValue));
    }
}
