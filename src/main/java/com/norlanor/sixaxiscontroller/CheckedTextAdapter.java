/*
 * Shows a fixed array of key names as checkable rows, and only the row at the index given to the
 * constructor is checked. When the use_uinput preference is true, names missing from
 * FileUtils.key_name_codes are drawn red and the rest green; otherwise every row is green. The
 * preference is read once, in the constructor, so a later change only shows in a new adapter.
 */
package com.norlanor.sixaxiscontroller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

public class CheckedTextAdapter extends ArrayAdapter<CharSequence> {
	private int layoutResId;
	private int selectedIndex;
	private boolean uinputEnabled;
	
	public CheckedTextAdapter(Context context, int layoutResId, CharSequence[] objects, int selectedIndex) {
		super(context, layoutResId, objects);
		this.layoutResId = layoutResId;
		this.selectedIndex = selectedIndex;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		uinputEnabled = prefs.getBoolean("use_uinput", false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			// Inflation goes through the Activity's inflater, so the context passed to the
			// constructor must be an Activity or this cast throws.
			Activity activity = (Activity)getContext();
			view = activity.getLayoutInflater().inflate(layoutResId, parent, false);
		}
		
		CheckedTextView checkedView = (CheckedTextView)view.findViewById(android.R.id.text1);
		checkedView.setText(getItem(position));
		
		if (uinputEnabled && !FileUtils.key_name_codes.containsKey(getItem(position))) {
			checkedView.setTextColor(getContext().getResources().getColor(R.color.red));
		} else {
			checkedView.setTextColor(getContext().getResources().getColor(R.color.green));
		}
		
		// Both branches set the checked state because a recycled row may still carry the check
		// from another position.
		if (position == selectedIndex) {
			checkedView.setChecked(true);
		} else {
			checkedView.setChecked(false);
		}
		
		return view;
	}
}
