/*
 * A list preference whose entries are integers. When a value is persisted, the chosen string is
 * parsed with Integer.valueOf and the int is passed to b, so a non-numeric entry throws
 * NumberFormatException. When a value is read, c is called with -1 as the default and its result
 * is converted back to a string.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.util.AttributeSet;

import net.callelix.android.support.preference.ListPreference;

public class IntegerListPreference extends ListPreference {
    public IntegerListPreference(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public IntegerListPreference(Context context, AttributeSet attrs) { super(context, attrs); }
    public IntegerListPreference(Context context) { super(context); }

    @Override protected boolean e(String value) { return b(Integer.valueOf(value).intValue()); }
    @Override protected String f(String defaultValue) { return String.valueOf(c(-1)); }
}
