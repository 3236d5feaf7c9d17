package com.norlanor.sixaxiscontroller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v7.preference.d;

/**
 * Dialog fragment of a ColourListPreference: its entries through ColourArrayAdapter, checked at
 * the current value; choosing one stores it.
 */
public class ColourListPreferenceDialog
    extends l
{
    /**
     * The dialog for the preference of the key, found on the target fragment.
     */
    public static ColourListPreferenceDialog newInstance(final String key)
    {
        Bundle args = new Bundle();
        // The key is the only argument; onCreateDialog uses it to find the preference again, also
        // after the fragment is recreated.
        args.putString("key", key);

        ColourListPreferenceDialog f = new ColourListPreferenceDialog();
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Needs a target fragment of type d holding a ColourListPreference under this key,
        // otherwise one of the casts throws.
        final ColourListPreference pref = (ColourListPreference) ((d) getTargetFragment()).a(getArguments().getString("key"));

        // The index passed last marks the entry that starts checked.
        ColourArrayAdapter adapter = new ColourArrayAdapter(getActivity(), R.layout.listitem,
            pref.getEntries(), pref.findIndexOfValue(pref.o()));

        // Choosing an entry stores its value; the dialog then closes itself.
        return new AlertDialog.Builder(getActivity())
            .setTitle(pref.w())
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    pref.e(which);
                }
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .create();
    }
}
