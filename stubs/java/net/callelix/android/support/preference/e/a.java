// Stand-in for the callelix preference library: opens nested preference screens for an activity,
// each a new fragment from the activity's callbacks put on the back stack in place of the caller.
package net.callelix.android.support.preference.e;

import android.support.v4.b.r;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.d;

public class a {
    /** Makes the fragment of a screen key. */
    public interface a_2 {
        d a(String key);
    }

    private final a_2 callbacks;

    public a(a_2 callbacks) {
        this.callbacks = callbacks;
    }

    /** Replaces the caller with the fragment of the screen, on the back stack. */
    public void a(r manager, d caller, PreferenceScreen screen) {
        manager.a().b(caller.getId(), callbacks.a(screen.B())).a();
    }

    /** Titles the activity with the screen of the key (null: the root). */
    public static void a(d fragment, String key) {
        Preference screen = key == null ? fragment.b() : fragment.a(key);
        if (screen != null && screen.w() != null) {
            fragment.o().setTitle(screen.w());
        }
    }
}
