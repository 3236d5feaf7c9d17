/*
 * Hosts the controller settings fragments. It routes nested preference screens through a delegate
 * and opens its own dialogs for color preferences. On first creation, a ControllerSettingsFragment
 * with a null root key is placed into settings_fragment. a(String) builds the same fragment for
 * any root key.
 */
package com.norlanor.sixaxiscontroller;

import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.d;

import net.callelix.android.support.preference.ColorPreference;
import net.callelix.android.support.preference.e.a;
import net.callelix.android.support.preference.n;

public class SettingsActivity
    extends android.support.v7.app.c
    implements d.b, d.d_2, a.a_2
{
    private a preferenceDelegate;

    private d createRootFragment(final String rootKey)
    {
        Bundle args = new Bundle();
        args.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);

        ControllerSettingsFragment frag = new ControllerSettingsFragment();
        frag.g(args);

        return frag;
    }

    @Override
    public d a(String s)
    {
        return createRootFragment(s);
    }

    @Override
    public boolean a(d caller, Preference pref)
    {
        // Both dialog factories below take only this key to identify which preference they edit.
        final String key = pref.B();

        l f;

        if (pref instanceof ColorPreference) {
            f = n.b(key);
        }
        else if (pref instanceof ColourListPreference) {
            f = ColourListPreferenceDialog.newInstance(key);
        }
        else {
            // Any other preference type returns false, leaving the dialog to the caller.
            return false;
        }

        // The dialog is given the calling fragment with 0, and then the fragment manager from e()
        // with the key as its tag.
        f.a(caller, 0);
        f.a(e(), key);

        return true;
    }

    @Override
    public boolean a(d caller, PreferenceScreen pref)
    {
        preferenceDelegate.a(e(), caller, pref);
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        preferenceDelegate = new a(this);

        if (savedInstanceState == null) {
            // During initial setup, plug in the root preference fragment.
            d frag = createRootFragment(null);
            e()
                .a()
                    .a(R.id.settings_fragment, frag)
                .a();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
}
