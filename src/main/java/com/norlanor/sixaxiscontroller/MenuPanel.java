/*
 * Shows MenuItems as a grid in a non-focusable popup at the bottom of the window and reports a
 * tapped item to the listener passed at construction. setItems installs an adapter that draws each
 * item as a two-line white caption under its icon; show picks the column count from the
 * orientation each time the panel opens. Whether a tap also closes the popup is set by
 * setDismissOnSelect.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A popup grid of icon and caption items shown over an anchor view.
 */
public class MenuPanel {
    public interface MenuItemListener {
        void onItemSelected(MenuItem item);
    }

    private Context context;

    private MenuItemListener listener;

    private LayoutInflater inflater;

    private GridView grid;

    private PopupWindow popup;

    /**
     * Off by default, so a tap leaves the panel open until dismiss is called.
     */
    private boolean dismissOnSelect = false;

    /**
     * Used for every orientation other than landscape.
     */
    private int columns = 3;

    private int landscapeColumns = 3;

    public MenuPanel(Context context, MenuItemListener listener, LayoutInflater inflater) {
        this.context = context;
        this.listener = listener;
        this.inflater = inflater;

        grid = new GridView(context);
        grid.setBackgroundDrawable(new ColorDrawable(0xE0202020));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem item = (MenuItem) parent.getItemAtPosition(position);
                // Dismissal comes before the listener, so the listener sees isShowing false and
                // may show the panel again.
                if (dismissOnSelect)
                    dismiss();
                MenuPanel.this.listener.onItemSelected(item);
            }
        });

        // Not focusable, so the Menu and Back keys still reach the activity, which toggles the panel.
        popup = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    public void setDismissOnSelect(boolean dismissOnSelect) {
        this.dismissOnSelect = dismissOnSelect;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setLandscapeColumns(int landscapeColumns) {
        this.landscapeColumns = landscapeColumns;
    }

    public void setItems(List<MenuItem> items) {
        // Resource id 0 is never inflated because getView builds its own rows; each call replaces
        // the previous adapter.
        grid.setAdapter(new ArrayAdapter<MenuItem>(context, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused; otherwise the platform one-line list item, whose root
                // is a TextView, is inflated.
                TextView view = (TextView) (convertView != null ? convertView
                        : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
                MenuItem item = getItem(position);
                view.setText(item.getCaption());
                view.setTextColor(Color.WHITE);
                view.setGravity(Gravity.CENTER);
                // GridView stacks rows by one cell's height, so every cell takes two lines.
                view.setLines(2);
                view.setPadding(0, 8, 0, 8);
                // The icon is drawn above the caption; an iconResId of 0 draws no icon.
                view.setCompoundDrawablesWithIntrinsicBounds(0, item.getIconResId(), 0, 0);
                return view;
            }
        });
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void show(View anchor) {
        // Read on every show, so a rotation between two shows changes the column count.
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        grid.setNumColumns(landscape ? landscapeColumns : columns);
        // With BOTTOM and zero offsets the popup sits on the bottom edge of the anchor's window at
        // full width.
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
