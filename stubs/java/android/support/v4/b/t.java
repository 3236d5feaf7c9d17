// Stand-in for the Android support library (v4 FragmentTransaction): a transaction begun by
// android.support.v4.b.r.a(), on the framework android.app.FragmentTransaction.
package android.support.v4.b;

import android.app.Fragment;
import android.app.FragmentTransaction;

public class t {
    private final FragmentTransaction transaction;

    t(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Puts the fragment into the container view. */
    public t a(int containerId, Fragment fragment) {
        transaction.add(containerId, fragment);
        return this;
    }

    /** Replaces what the container holds with the fragment, on the back stack. */
    public t b(int containerId, Fragment fragment) {
        // This also adds to the back stack, unlike the library's replace alone.
        transaction.replace(containerId, fragment).addToBackStack(null);
        return this;
    }

    /** Commits. */
    public int a() {
        return transaction.commit();
    }
}
