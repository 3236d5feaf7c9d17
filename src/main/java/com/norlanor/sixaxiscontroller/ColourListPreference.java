package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.util.AttributeSet;

import net.callelix.android.support.preference.ListPreference;

/**
 * Key-mapping list preference. SettingsActivity shows its list through the dialog fragment
 * ColourListPreferenceDialog, which colours the entries with ColourArrayAdapter.
 */
public class ColourListPreference extends ListPreference {
    /**
     * Only this two-argument constructor exists, so it can be inflated from XML but not built in
     * code from a context alone.
     */
    public ColourListPreference(Context context, AttributeSet attrs) { super(context, attrs); }
}
