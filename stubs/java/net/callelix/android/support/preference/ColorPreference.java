// Stand-in for the callelix preference library: a colour stored as an int, picked from the
// colours of android:entryValues (an array of colours) in the swatch dialog n.
package net.callelix.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.b.r;
import android.support.v7.preference.Preference;
import android.support.v7.preference.d;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPreference extends Preference {
    /** The colours offered. */
    final int[] colours;
    private View swatch;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entryValues });
        TypedArray list = context.getResources().obtainTypedArray(a.getResourceId(0, 0));
        a.recycle();
        colours = new int[list.length()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = list.getColor(i, 0);
        }
        list.recycle();
    }

    /** The stored colour. */
    int colour() {
        return c(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    /** Stores the colour. */
    void select(int colour) {
        b(colour);
    }

    @Override
    protected Object readDefault(TypedArray a, int index) {
        return a.getColor(index, 0);
    }

    @Override
    protected void persistDefault(Object value) {
        b((Integer) value);
    }

    @Override
    protected void bindRow(LinearLayout texts, LinearLayout row) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
        swatch = new View(context);
        row.addView(swatch, new LinearLayout.LayoutParams(size, size));
    }

    @Override
    protected void update() {
        swatch.setBackgroundColor(colour());
    }

    @Override
    protected void onClick(d fragment) {
        showDialog(fragment);
    }

    @Override
    protected void onShowDialog(d fragment) {
        n dialog = n.b(B());
        dialog.a(fragment, 0);
        dialog.a(new r(fragment.getFragmentManager()), B());
    }
}
