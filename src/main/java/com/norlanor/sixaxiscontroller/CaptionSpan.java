package com.norlanor.sixaxiscontroller;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * Styles the Bluetooth address that ends the main screen's address line.
 */
public class CaptionSpan extends StyleSpan
{
    public CaptionSpan()
    {
        // Bold is the only styling the span adds, and it takes no arguments.
        super(Typeface.BOLD);
    }
}
