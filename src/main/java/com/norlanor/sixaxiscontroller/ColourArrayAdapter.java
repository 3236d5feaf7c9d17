package com.norlanor.sixaxiscontroller;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * Custom Adapter for populating ListViews and Spinners. It allows coloured text depending on if a
 * mapping exists or not. List items have an index position to display a checked indicator beside
 * it.
 * 
 * To use this class simply create a new instance with array of values, the text view resource to
 * inflate each item into and an index position. Then use setDropdownViewResource and
 * setAdapter(ColourArrayAdapter) to apply it to a List or Spinner.
 */
public class ColourArrayAdapter extends ArrayAdapter<CharSequence> {

   /**
    * Holds the index in the list that will be shown as checked.
    */
   private int index = 0;

   /**
    * Holds the status of whether to display unmapped text items in a different colour. The setting
    * is read once when the adapter is created.
    */
   private boolean useUinput = false;

   /**
    * selected is the position drawn checked; it is compared to positions directly, so -1 or any
    * out-of-range value leaves every row unchecked.
    */
   public ColourArrayAdapter(Context context, int textViewResourceId, CharSequence[] objects, int selected) {
      super(context, textViewResourceId, objects);

      // Store the current index
      index = selected;

      // Preload the useUinput setting
      useUinput = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
               "use_uinput", false);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      
      // Inflate the checked list item layout; the stored index decides which item is checked
      if (view == null)
         view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.listitem, parent, false);
      // The row layout must hold a CheckedTextView with id check, or this cast fails; recycled
      // views keep their old state, so every property below is reset on each call.
      CheckedTextView textView = (CheckedTextView) view.findViewById(R.id.check);

      // Set the label
      textView.setText(getItem(position));

      // Set the text colour based on if this keyboard mapping exist; red means mapping not found in
      // the keyboard layout
      if (useUinput && !FileUtils.key_name_codes.containsKey(getItem(position)))
         textView.setTextColor(getContext().getResources().getColor(R.color.red));
      else
         textView.setTextColor(getContext().getResources().getColor(R.color.green));

      // Display the selected item
      if (position == index) {
         // Both branches are needed because a recycled row may arrive already checked.
         textView.setChecked(true);
      } else {
         textView.setChecked(false);
      }

      return view;
   }
}
