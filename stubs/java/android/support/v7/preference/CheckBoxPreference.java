// Stand-in for the Android support library (v7 preference): a check box stored as a boolean.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class CheckBoxPreference extends Preference {
    private CheckBox box;

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean checked() {
        return B() != null && g.a(context).getBoolean(B(), defaultValue != null && (Boolean) defaultValue);
    }

    @Override
    protected Object readDefault(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void persistDefault(Object value) {
        g.a(context).edit().putBoolean(B(), (Boolean) value).apply();
    }

    @Override
    protected void bindRow(LinearLayout texts, LinearLayout row) {
        box = new CheckBox(context);
        // the row takes the clicks
        box.setFocusable(false);
        box.setClickable(false);
        row.addView(box);
    }

    @Override
    protected void update() {
        box.setChecked(checked());
    }

    @Override
    protected void onClick(d fragment) {
        // Without a key a click changes nothing here; the library's check box still flips its
        // shown state after asking the change listener.
        if (B() != null) {
            g.a(context).edit().putBoolean(B(), !checked()).apply();
        }
    }
}
