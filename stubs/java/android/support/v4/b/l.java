// Stand-in for the Android support library (v4 DialogFragment), on the framework
// android.app.DialogFragment.
package android.support.v4.b;

import android.app.DialogFragment;
import android.app.Fragment;

public class l extends DialogFragment {
    /** Sets the fragment the dialog reports to. */
    public void a(Fragment target, int requestCode) {
        setTargetFragment(target, requestCode);
    }

    /** Shows the dialog through the fragment-manager handle under the tag. */
    public void a(r manager, String tag) {
        show(manager.b, tag);
    }
}
