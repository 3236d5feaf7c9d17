// Stand-in for the Android support library (v7 AppCompatActivity): the base activity, on the
// framework android.app.Activity and its fragment manager.
package android.support.v7.app;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.b.r;
import android.support.v7.preference.d;

public class c extends Activity {
    /** The fragment-manager handle. */
    public r e() {
        return new r(getFragmentManager());
    }

    /** Back first returns to the fragment put on the back stack before, as FragmentActivity does. */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    /** Hands a permission answer on to the preference fragments, which asked for it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every preference fragment gets each answer, unlike FragmentActivity's routing to the
        // asker.
        for (Fragment f : getFragmentManager().getFragments()) {
            if (f instanceof d) {
                ((d) f).a(requestCode, permissions, grantResults);
            }
        }
    }
}
