// Stand-in for the Android support library (v7 preference): a preference read from the
// preference XML, persisted in the default SharedPreferences and shown as a row by the fragment d.
package android.support.v7.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
    protected final Context context;
    private final String key;
    private final CharSequence title;
    private CharSequence summary;
    /** android:defaultValue, read as this kind of preference stores it (null: none). */
    protected Object defaultValue;
    /** The <intent> child: started on a click nothing else handles. */
    Intent intent;

    private LinearLayout row;
    private TextView summaryView;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        // in the ascending order of the attribute ids
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
            android.R.attr.title, android.R.attr.key, android.R.attr.summary, android.R.attr.defaultValue });
        title = a.getText(0);
        key = a.getString(1);
        summary = a.getText(2);
        if (a.hasValue(3)) {
            defaultValue = readDefault(a, 3);
        }
        a.recycle();
    }

    /** The key. */
    public String B() {
        return key;
    }

    /** The title. */
    public CharSequence w() {
        return title;
    }

    /** Sets the summary. */
    public void b(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
            summaryView.setVisibility(summary == null ? View.GONE : View.VISIBLE);
        }
    }

    /** Stores a string under the key. */
    protected boolean e(String value) {
        // Only a missing key stops the write; unlike the support library, android:persistent is
        // never read.
        if (key == null) {
            return false;
        }
        // Every call writes, even a value equal to the stored one, which the support library
        // skips.
        g.a(context).edit().putString(key, value).apply();
        return true;
    }

    /** The stored string, or the default. */
    protected String f(String defaultValue) {
        return key == null ? defaultValue : g.a(context).getString(key, defaultValue);
    }

    /** Stores an int under the key. */
    protected boolean b(int value) {
        if (key == null) {
            return false;
        }
        g.a(context).edit().putInt(key, value).apply();
        return true;
    }

    /** The stored int, or the default. */
    protected int c(int defaultValue) {
        return key == null ? defaultValue : g.a(context).getInt(key, defaultValue);
    }

    /** Reads android:defaultValue as this preference stores it; a string by default. */
    protected Object readDefault(TypedArray a, int index) {
        return a.getString(index);
    }

    /** Stores the default value, typed as readDefault read it. */
    protected void persistDefault(Object value) {
        e((String) value);
    }

    /** Stores the default of this preference (and of those under it) where the key holds nothing. */
    void storeDefaults(SharedPreferences prefs) {
        if (key != null && defaultValue != null && !prefs.contains(key)) {
            persistDefault(defaultValue);
        }
    }

    /** The row shown in the list: title, summary, and what the kind of preference adds. */
    View row(ViewGroup parent) {
        if (row == null) {
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView titleView = new TextView(context);
            titleView.setTextAppearance(android.R.style.TextAppearance_Medium);
            titleView.setText(title);
            texts.addView(titleView);
            summaryView = new TextView(context);
            texts.addView(summaryView);
            b(summary);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bindRow(texts, row);
            update();
        }
        return row;
    }

    /** Forgets the row when its list goes. */
    void dropRow() {
        row = null;
        summaryView = null;
    }

    /** Adds this kind's views to the row: under the texts or at the row's end. */
    protected void bindRow(LinearLayout texts, LinearLayout row) {
    }

    /** Shows the stored value in the row. */
    protected void update() {
    }

    /** Shows a stored change, once the row is built. */
    protected final void refresh() {
        if (row != null) {
            update();
        }
    }

    /** The click on the row: what this kind does, then the fragment's hook, then the intent. */
    void performClick(d fragment) {
        onClick(fragment);
        // Unlike the support library, no per-preference click listener is asked before the
        // fragment.
        if (!fragment.a(this) && intent != null) {
            context.startActivity(intent);
        }
    }

    /** What this kind does on a click. */
    protected void onClick(d fragment) {
    }

    /** Asks the activity for a dialog, else shows this preference's own. */
    protected final void showDialog(d fragment) {
        if (!(fragment.getActivity() instanceof d.b) || !((d.b) fragment.getActivity()).a(fragment, this)) {
            onShowDialog(fragment);
        }
    }

    /** The preference's own dialog. */
    protected void onShowDialog(d fragment) {
    }
}
