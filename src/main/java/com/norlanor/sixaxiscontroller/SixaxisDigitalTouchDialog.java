package com.norlanor.sixaxiscontroller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

/**
 * Custom Dialog for editing digital touch button mapping.
 */
public class SixaxisDigitalTouchDialog extends Dialog {

   private Spinner touchMode;
   private SeekBar touchSwipeDistance;
   private CheckBox touchDoubleTap;
   private SeekBar touchDoubleTapDelay;

   public SixaxisDigitalTouchDialog(Context context) {
      super(context);
   }

   public SixaxisDigitalTouchDialog(Context context, int theme) {
      super(context, theme);
   }

   public SixaxisDigitalTouchDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
      super(context, cancelable, cancelListener);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.digital_touch_settings);
      setCanceledOnTouchOutside(true);
      setTitle(R.string.digital_button_properties);

      // Get references to settings controls
      touchMode = (Spinner) findViewById(R.id.touch_mode);
      touchSwipeDistance = (SeekBar) findViewById(R.id.touch_swipe_distance);
      touchDoubleTap = (CheckBox) findViewById(R.id.touch_double_tap);
      touchDoubleTapDelay = (SeekBar) findViewById(R.id.touch_double_tap_delay);

      touchMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
               long id) {
            // Enable/disable the swipe distance seek bar when swipe mode is used
            touchSwipeDistance.setEnabled(position != 0);
         }

         @Override
         public void onNothingSelected(AdapterView<?> parentView) {
            // Not used
         }
      });

      // Set constraints for swipe distance
      touchSwipeDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Swipe distance floor of 5; lower values are pushed back up and fire this listener
            // once more.
            touchSwipeDistance.setProgress(Math.max(5, progress));
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }
      });

      // Enable/disable double tap delay when double tap is used
      touchDoubleTap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
            touchDoubleTapDelay.setEnabled(checked);
         }
      });
   }

   /**
    * Sets the touch mode of the dialog.
    * 
    * @param index Index of type of touch mode.
    */
   public void setTouchMode(int index) {
      touchMode.setSelection(index);
      // Set here too because setSelection reports the change later, if at all, so the bar would
      // otherwise briefly show the wrong enabled state.
      touchSwipeDistance.setEnabled(index != 0);
   }

   public int getTouchMode() {
      // Returns -1 if nothing is selected.
      return touchMode.getSelectedItemPosition();
   }

   /**
    * Sets the swipe distance of the dialog.
    * 
    * @param value Distance value
    */
   public void setSwipeDistance(int value) {
      // Values below 5 come back as 5 from getSwipeDistance.
      touchSwipeDistance.setProgress(value);
   }

   public int getSwipeDistance() {
      return touchSwipeDistance.getProgress();
   }

   /**
    * Sets the double tap state of the dialog.
    * 
    * @param value True or false depending on double tap is used.
    */
   public void setDoubleTap(boolean value) {
      touchDoubleTap.setChecked(value);
      // Set directly since the checkbox listener does not fire when the value is unchanged.
      touchDoubleTapDelay.setEnabled(value);
   }

   public boolean getDoubleTap() {
      return touchDoubleTap.isChecked();
   }

   /**
    * Sets the double tap timer of the dialog.
    * 
    * @param value Timer value
    */
   public void setDoubleTapDelay(int value) {
      // No floor applies, so 0 is kept.
      touchDoubleTapDelay.setProgress(value);
   }

   public int getDoubleTapDelay() {
      return touchDoubleTapDelay.getProgress();
   }
}
