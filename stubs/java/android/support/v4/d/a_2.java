// Stand-in for the Android support library (v4 ColorUtils): colour compositing.
package android.support.v4.d;

import android.graphics.Color;

public class a_2 {
    /** The foreground colour laid over the background by its alpha ("source over"). */
    public static int a(int foreground, int background) {
        int fa = Color.alpha(foreground);
        int ba = Color.alpha(background);
        // alpha of the result: fa + ba * (1 - fa), in 0..255
        int alpha = 255 - (255 - fa) * (255 - ba) / 255;
        if (alpha == 0) {
            return 0;
        }
        return Color.argb(alpha,
                over(Color.red(foreground), fa, Color.red(background), ba, alpha),
                over(Color.green(foreground), fa, Color.green(background), ba, alpha),
                over(Color.blue(foreground), fa, Color.blue(background), ba, alpha));
    }

    private static int over(int fc, int fa, int bc, int ba, int alpha) {
        return (255 * fc * fa + bc * ba * (255 - fa)) / (alpha * 255);
    }
}
