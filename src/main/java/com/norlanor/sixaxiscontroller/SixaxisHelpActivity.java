/*
 * Shows the help string resource in one text view built in code, with no layout file.
 */
package com.norlanor.sixaxiscontroller;

import android.os.Bundle;
import android.support.v7.app.c;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the help text.
 */
public class SixaxisHelpActivity extends c
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextView helpText = new TextView(this);
        helpText.setText(getString(R.string.help_text));

        // Wrapped in a ScrollView so help longer than the screen can be scrolled.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(helpText);
        setContentView(scroll);
    }
}
