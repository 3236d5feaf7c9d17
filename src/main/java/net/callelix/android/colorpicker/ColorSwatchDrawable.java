/*
 * Builds a tappable color swatch from shape layers, tinted with SRC_IN so the layers' alpha keeps
 * the shape while their color is replaced. From Lollipop on, create returns a ripple over a tinted
 * LayerDrawable. On older versions it returns this class, which swaps its color filter when the
 * view is pressed or focused.
 */
package net.callelix.android.colorpicker;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;

public class ColorSwatchDrawable extends LayerDrawable {

    private int baseColor;
    private int overlayColor;

    public ColorSwatchDrawable(Drawable[] layers, int baseColor, int overlayColor) {
        super(layers);
        this.baseColor = baseColor;
        this.overlayColor = overlayColor;
    }

    private int getPressedColor() {
        // Composites the overlay over the base color; for example, 0x80FFFFFF over 0xFF000000
        // gives about 0xFF808080.
        return ColorUtils.compositeColors(overlayColor, baseColor);
    }

    public static Drawable create(Drawable[] layers, int baseColor, int highlightColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LayerDrawable baseDrawable = new LayerDrawable(layers);
            baseDrawable.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
            return new RippleDrawable(ColorStateList.valueOf(highlightColor), baseDrawable, null);
        }

        return new ColorSwatchDrawable(layers, baseColor, highlightColor);
    }

    @Override
    public boolean isStateful() {
        // Returning true is what makes the framework call onStateChange when the view's state
        // changes.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean pressed = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused) {
                pressed = true;
                break;
            }
        }

        if (pressed) {
            super.setColorFilter(getPressedColor(), PorterDuff.Mode.SRC_IN);
        } else {
            super.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        return super.onStateChange(stateSet);
    }

}
