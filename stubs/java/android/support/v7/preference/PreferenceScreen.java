// Stand-in for the Android support library (v7 preference): a screen of preferences; a nested one
// opens through the activity (d.d_2) when its row is clicked.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {
    final List<Preference> children = new ArrayList<>();

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Finds the preference of the key: this screen or one under it. */
    public Preference b(String key) {
        if (key.equals(B())) {
            return this;
        }
        for (Preference p : children) {
            Preference found = p instanceof PreferenceScreen ? ((PreferenceScreen) p).b(key) : (key.equals(p.B()) ? p : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Removes a preference of this screen. */
    public boolean e(Preference preference) {
        return children.remove(preference);
    }

    @Override
    void storeDefaults(SharedPreferences prefs) {
        super.storeDefaults(prefs);
        for (Preference p : children) {
            p.storeDefaults(prefs);
        }
    }

    @Override
    protected void onClick(d fragment) {
        // Only the activity is asked here. The library first asks its callback fragment and then
        // the activity.
        if (fragment.getActivity() instanceof d.d_2) {
            ((d.d_2) fragment.getActivity()).a(fragment, this);
        }
    }
}
