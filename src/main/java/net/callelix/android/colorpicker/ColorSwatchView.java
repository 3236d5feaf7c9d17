/*
 * A single clickable color circle for a picker, with a checkmark shown when it is the selected
 * color. The constructor inflates the swatch layout into this view and builds the tinted drawable
 * through ColorSwatchDrawable.create. It also registers the view as its own click listener, so a
 * tap anywhere on it reports its color to the listener.
 */
package net.callelix.android.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.callelix.android.support.preference.m;

public class ColorSwatchView extends FrameLayout implements View.OnClickListener {

    public interface OnColorSelectedListener {
        public void onColorSelected(int color);
    }

    private ImageView swatchView;
    private ImageView checkmarkView;
    private int color;
    private OnColorSelectedListener listener;
    private int highlightColor;

    public ColorSwatchView(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        this.highlightColor = m.b(context, net.callelix.android.support.preference.a.a.a_2.colorControlHighlight, 0);

        LayoutInflater.from(context).inflate(net.callelix.android.support.preference.a.a.e.color_picker_swatch, this);
        swatchView = (ImageView) findViewById(net.callelix.android.support.preference.a.a.d.color_picker_swatch);
        checkmarkView = (ImageView) findViewById(net.callelix.android.support.preference.a.a.d.color_picker_checkmark);

        // highlightColor must already be set here, since setColor passes it to the drawable.
        setColor(color);
        setChecked(checked);

        setOnClickListener(this);
    }

    private void setChecked(boolean checked) {
        if (checked) {
            checkmarkView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden checkmark takes no layout space.
            checkmarkView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Reports the color field, which only the constructor sets; setColor changes the
            // drawable but not this value.
            listener.onColorSelected(color);
        }
    }

    protected void setColor(int color) {

        Drawable circle = getContext().getResources().getDrawable(net.callelix.android.support.preference.a.a.c.color_picker_swatch);
        Drawable[] layers = new Drawable[1];
        layers[0] = circle;

        Drawable colorDrawable = ColorSwatchDrawable.create(layers, color, highlightColor);
        swatchView.setImageDrawable(colorDrawable);
    }

}
