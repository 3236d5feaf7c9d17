// Stand-in for the Android support library (v4 FragmentManager): the fragment-manager handle that
// android.support.v7.app.c.e() returns, on the framework android.app.FragmentManager.
package android.support.v4.b;

import android.app.FragmentManager;

public class r {
    /** The framework manager it stands for. */
    public final FragmentManager b;

    public r(FragmentManager manager) {
        b = manager;
    }

    /** Begins a transaction. */
    public t a() {
        return new t(b.beginTransaction());
    }
}
