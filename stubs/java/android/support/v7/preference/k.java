// Stand-in for the Android support library (v7 PreferenceManager.setDefaultValues): stores the
// android:defaultValue of each keyed preference of the XML whose key holds nothing yet.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class k {
    private static final String DONE = "_has_set_default_values";

    public static void a(Context context, int xml, boolean readAgain) {
        SharedPreferences done = context.getSharedPreferences(DONE, Context.MODE_PRIVATE);
        if (readAgain || !done.getBoolean(DONE, false)) {
            PreferenceInflater.inflate(context, xml).storeDefaults(g.a(context));
            done.edit().putBoolean(DONE, true).apply();
        }
    }
}
