/*
 * Hosts the profile preference screens and writes the profiles to storage each time the activity
 * pauses. On first creation, a ProfileFragment with a null root key is placed into
 * profile_settings_fragment. Opening a nested screen hands the fragment manager from e(), the
 * calling fragment and the screen to the delegate. a(String) builds the fragment for a given root
 * key, so nested screens use the same fragment class with a different root.
 */
package com.norlanor.sixaxiscontroller;

import android.os.Bundle;
import android.support.v7.app.c;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.d;

import net.callelix.android.support.preference.e.a;

public class ProfileSettings
    extends c
    implements d.d_2, a.a_2
{
    private a preferenceDelegate;

    private d createRootFragment(final String rootKey)
    {
        Bundle args = new Bundle();
        args.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);

        ProfileFragment frag = new ProfileFragment();
        frag.g(args);

        return frag;
    }

    @Override
    public d a(String s)
    {
        return createRootFragment(s);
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
        setContentView(R.layout.profile_settings_layout);

        preferenceDelegate = new a(this);

        // On recreation the fragment manager restores the existing fragment, so adding the root
        // again would stack a second copy on top of it.
        if (savedInstanceState == null) {
            // During initial setup, plug in the root preference fragment.
            d frag = createRootFragment(null);
            e()
                .a()
                    .a(R.id.profile_settings_fragment, frag)
                .a();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause means edits made on these screens reach storage even when the
        // activity never returns.
        FileUtils.saveProfiles(this);
    }
}
