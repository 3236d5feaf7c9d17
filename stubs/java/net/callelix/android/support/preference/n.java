// Stand-in for the callelix preference library: the colour dialog of a ColorPreference, a grid of
// ColorSwatchView swatches; picking one stores it and closes the dialog.
package net.callelix.android.support.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v7.preference.d;
import android.widget.GridLayout;

import net.callelix.android.colorpicker.ColorSwatchView;

public class n extends l implements ColorSwatchView.OnColorSelectedListener {
    private ColorPreference preference;

    /** The dialog for the colour preference of the key (on the target fragment). */
    public static n b(String key) {
        n dialog = new n();
        Bundle args = new Bundle();
        args.putString("key", key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        preference = (ColorPreference) ((d) getTargetFragment()).a(getArguments().getString("key"));
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(4);
        for (int colour : preference.colours) {
            grid.addView(new ColorSwatchView(getActivity(), colour, colour == preference.colour(), this));
        }
        return new AlertDialog.Builder(getActivity()).setTitle(preference.w()).setView(grid).create();
    }

    @Override
    public void onColorSelected(int colour) {
        preference.select(colour);
        dismiss();
    }
}
