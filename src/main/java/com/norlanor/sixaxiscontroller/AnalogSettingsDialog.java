package com.norlanor.sixaxiscontroller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

/**
 * Custom Dialog for editing analog touch button mapping.
 */
public class AnalogSettingsDialog extends Dialog {

   /**
    * All controls are bound in onCreate, so every getter and setter needs the dialog to have been
    * created first or the field is still null.
    */
   private CheckBox touchRelative;
   private CheckBox touchWrap;
   private CheckBox touchSwap;
   private CheckBox touchInvertX;
   private CheckBox touchInvertY;
   private SeekBar touchSensitivity;
   private SeekBar touchDeadZone;
   private SeekBar touchDelay;
   private SeekBar touchExponential;

   public AnalogSettingsDialog(Context context) {
      super(context);
   }

   public AnalogSettingsDialog(Context context, int theme) {
      super(context, theme);
   }

   public AnalogSettingsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
      super(context, cancelable, cancelListener);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The controls are looked up in this layout, so every findViewById call below has to follow
      // this line.
      setContentView(R.layout.analog_touch_settings);
      // Getters read the controls directly, so values stay readable after a touch-outside cancel.
      setCanceledOnTouchOutside(true);
      setTitle(R.string.analog_button_properties);

      // Get references to settings controls
      touchRelative = (CheckBox) findViewById(R.id.touch_relative);
      touchWrap = (CheckBox) findViewById(R.id.touch_wrap);
      touchSwap = (CheckBox) findViewById(R.id.touch_swap);
      touchInvertX = (CheckBox) findViewById(R.id.touch_invert_x);
      touchInvertY = (CheckBox) findViewById(R.id.touch_invert_y);
      touchSensitivity = (SeekBar) findViewById(R.id.touch_sensitivity);
      touchDeadZone = (SeekBar) findViewById(R.id.touch_dead_zone);
      touchDelay = (SeekBar) findViewById(R.id.touch_delay);
      touchExponential = (SeekBar) findViewById(R.id.touch_exponential);

      // Enable/disable wrap based on relative setting
      setRelative(false);
      // Attached after setRelative(false), so the initial state comes from setRelative alone;
      // later toggles keep wrap enabled only while relative is checked.
      touchRelative.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
            // Wrap only applies in relative mode, so it is disabled while relative is off.
            touchWrap.setEnabled(checked);
         }
      });

      // Set constraints for seek bars
      touchSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         // fromUser is ignored, so the floor applies to drags and to setSensitivity alike.
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Enforces a floor of 5: any lower progress is pushed back, which calls this listener
            // once more with 5 and then stops.
            touchSensitivity.setProgress(Math.max(5, progress));
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) { }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) { }
      });
      // Same self-clamping pattern as sensitivity: the nested setProgress call sees 15 or more and
      // leaves the value as it is.
      touchDeadZone.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Floor of 15 for the dead zone; setting 10 from code ends as 15.
            touchDeadZone.setProgress(Math.max(15, progress));
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) { }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) { }
      });
      // Same pattern again; each floor lives only in its listener, so a new bar without one keeps
      // any value, as the delay bar does.
      touchExponential.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Floor of 20 for the exponential curve.
            touchExponential.setProgress(Math.max(20, progress));
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) { }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) { }
      });
   }

   /**
    * Sets the relative state of the dialog. Also enables or disables the wrap checkbox.
    * 
    * @param value Boolean value.
    */
   public void setRelative(boolean value) {
      // Sets both controls because the listener does not fire when the checked state is unchanged,
      // e.g. false on a fresh dialog.
      touchRelative.setChecked(value);
      touchWrap.setEnabled(value);
   }

   /**
    * Gets the relative state from the dialog.
    * 
    * @return True if the touch area is relative, false otherwise.
    */
   public boolean isRelative() {
      return touchRelative.isChecked();
   }

   /**
    * Sets the wrap state of the dialog.
    * 
    * @param value Boolean value.
    */
   public void setWrap(boolean value) {
      // Only the checked state changes here; whether wrap can be toggled still follows the
      // relative box.
      touchWrap.setChecked(value);
   }

   /**
    * Gets the wrap state from the dialog.
    * 
    * @return True if the touch area should wrap, false otherwise.
    */
   public boolean isWrap() {
      return touchWrap.isChecked();
   }

   /**
    * Sets the swap state of the dialog.
    * 
    * @param value Boolean value.
    */
   public void setSwap(boolean value) {
      touchSwap.setChecked(value);
   }

   /**
    * Gets the swap state from the dialog.
    * 
    * @return The swap state.
    */
   public boolean isSwap() {
      return touchSwap.isChecked();
   }

   /**
    * Sets the invert x axis state of the dialog.
    * 
    * @param value Boolean value.
    */
   public void setInvertX(boolean value) {
      touchInvertX.setChecked(value);
   }

   /**
    * Gets the invert x axis state from the dialog.
    * 
    * @return The invert x axis state.
    */
   public boolean isInvertX() {
      return touchInvertX.isChecked();
   }

   /**
    * Sets the invert y axis state of the dialog.
    * 
    * @param value Boolean value.
    */
   public void setInvertY(boolean value) {
      touchInvertY.setChecked(value);
   }

   /**
    * Gets the invert y axis state from the dialog.
    * 
    * @return The invert y axis state.
    */
   public boolean isInvertY() {
      return touchInvertY.isChecked();
   }

   /**
    * Updates the total sensitivity of the analog button.
    * 
    * @param value New total sensitivity value.
    */
   public void setSensitivity(int value) {
      // Values below 5 are raised by the listener, so getSensitivity may differ from what was
      // set.
      touchSensitivity.setProgress(value);
   }

   /**
    * Gets the total sensitivity of the analog button to apply it back to the button.
    * 
    * @return Current total sensitivity.
    */
   public int getSensitivity() {
      // Reads the live bar, so the result is already raised to the floor of 5.
      return touchSensitivity.getProgress();
   }

   /**
    * Updates the dead area of the analog button.
    * 
    * @param deadZone New dead area value.
    */
   public void setDeadZone(int deadZone) {
      // Values below 15 come back as 15 from getDeadZone.
      touchDeadZone.setProgress(deadZone);
   }

   /**
    * Gets the dead area of the analog button to apply it back to the button.
    * 
    * @return Current dead area.
    */
   public int getDeadZone() {
      return touchDeadZone.getProgress();
   }

   /**
    * Updates the analog delay of the analog button.
    * 
    * @param value New delay value.
    */
   public void setDelay(int value) {
      // Delay has no floor listener, so 0 is kept.
      touchDelay.setProgress(value);
   }

   /**
    * Gets the analog delay of the analog button to apply it back to the button.
    * 
    * @return Current analog delay value.
    */
   public int getDelay() {
      return touchDelay.getProgress();
   }

   /**
    * Updates the exponential curve of the analog button.
    * 
    * @param value New exponential curve value.
    */
   public void setExponential(int value) {
      // Values below 20 come back as 20 from getExponential.
      touchExponential.setProgress(value);
   }

   /**
    * Gets the exponential curve of the analog button to apply it back to the button.
    * 
    * @return Current exponential curve value.
    */
   public int getExponential() {
      return touchExponential.getProgress();
   }
}
