// Stand-in for the callelix preference library: theme colours.
package net.callelix.android.support.preference;

import android.content.Context;
import android.util.TypedValue;

public class m {
    /** The colour the theme gives the attribute, or the default. */
    public static int b(Context context, int attr, int defaultColour) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return defaultColour;
    }
}
