// Stand-in for the callelix preference library: a list preference (android:entries shown,
// android:entryValues stored as a string); a click shows the list.
package net.callelix.android.support.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.d;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListPreference extends Preference {
    private CharSequence[] entries;
    private CharSequence[] values;
    private TextView valueView;

    public ListPreference(Context context, AttributeSet attrs, int defStyle) {
        // The defStyle argument is ignored in this stub, while an Android preference constructor
        // passes it on so the default style attribute is applied.
        this(context, attrs);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries, android.R.attr.entryValues });
        entries = a.getTextArray(0);
        values = a.getTextArray(1);
        a.recycle();
    }

    public ListPreference(Context context) {
        this(context, null);
    }

    /** Sets the entries. */
    public void a(CharSequence[] entries) {
        this.entries = entries;
        refresh();
    }

    /** Sets the values. */
    public void b(CharSequence[] values) {
        this.values = values;
        refresh();
    }

    /** The stored value (null: none). */
    public String o() {
        return f(null);
    }

    /** Stores the value at the index. */
    public void e(int index) {
        e(values[index].toString());
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    /** The index of the value among the values, -1 when missing. */
    public int findIndexOfValue(String value) {
        for (int i = 0; value != null && values != null && i < values.length; i++) {
            if (value.equals(values[i].toString())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void bindRow(LinearLayout texts, LinearLayout row) {
        valueView = new TextView(context);
        row.addView(valueView);
    }

    @Override
    protected void update() {
        int index = findIndexOfValue(o());
        valueView.setText(index >= 0 && entries != null && index < entries.length ? entries[index] : "");
    }

    @Override
    protected void onClick(d fragment) {
        showDialog(fragment);
    }

    @Override
    protected void onShowDialog(d fragment) {
        new AlertDialog.Builder(fragment.o())
            .setTitle(w())
            .setSingleChoiceItems(entries, findIndexOfValue(o()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    e(which);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
}
