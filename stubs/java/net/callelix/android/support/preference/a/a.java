// Stand-in for the callelix preference library: its resource ids. aapt makes R only for the app
// package, so these are the app's R values of the resources in stubs/res.
package net.callelix.android.support.preference.a;

import com.norlanor.sixaxiscontroller.R;

public final class a {
    public static final class a_2 {
        public static final int colorControlHighlight = R.attr.colorControlHighlight;
    }

    public static final class c {
        public static final int color_picker_swatch = R.drawable.color_picker_swatch;
    }

    public static final class d {
        public static final int color_picker_swatch = R.id.color_picker_swatch;
        public static final int color_picker_checkmark = R.id.color_picker_checkmark;
    }

    public static final class e {
        public static final int color_picker_swatch = R.layout.color_picker_swatch;
    }
}
