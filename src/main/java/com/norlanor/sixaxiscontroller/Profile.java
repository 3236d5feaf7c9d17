/*
 * Holds one profile's settings as public fields, writes them out as a profile XML element, and
 * pushes them into the app's settings. The apply path writes two shared preferences and commits
 * them. It then imports each filled keyboard slot and the gamepad profile through FileUtils, and
 * writes the settings file last.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class Profile {
   public boolean isEnabled;
   public String name;
   public String applicationName;
   public String touchProfile;
   public boolean useGamepad;
   public String gamepadProfile;
   /**
    * Four keyboard slots, indexed 0 to 3. A null slot is skipped by both write and apply, and both
    * loops assume exactly four entries.
    */
   public String[] keyboardProfileList = { null, null, null, null };

   public void write(XmlSerializer serializer) throws IOException {
      serializer.startTag("", "profile");
      serializer.attribute("", "name", name);
      serializer.attribute("", "enabled", String.valueOf(isEnabled));

      if (applicationName != null) {
         serializer.startTag("", "application");
         serializer.text(applicationName);
         serializer.endTag("", "application");
      }
      if (touchProfile != null) {
         serializer.startTag("", "touch_profile");
         serializer.text(touchProfile);
         serializer.endTag("", "touch_profile");
      }

      // Only filled slots are written, so the index attribute records each one's slot: with slots
      // 0 and 2 filled, two elements come out with index 0 and index 2.
      for (int i = 0; i < 4; i++) {
         if (keyboardProfileList[i] != null) {
            serializer.startTag("", "keyboard_profile");
            serializer.attribute("", "index", String.valueOf(i));
            serializer.text(keyboardProfileList[i]);
            serializer.endTag("", "keyboard_profile");
         }
      }

      // Unlike the optional elements around it, native_gamepad is written every time, as true or
      // false.
      serializer.startTag("", "native_gamepad");
      serializer.text(String.valueOf(useGamepad));
      serializer.endTag("", "native_gamepad");

      if (gamepadProfile != null) {
         serializer.startTag("", "gamepad_profile");
         serializer.text(gamepadProfile);
         serializer.endTag("", "gamepad_profile");
      }

      serializer.endTag("", "profile");
   }

   public void read() {
   }

   public void apply(Context context) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

      // Set touch profile
      editor.putString("touch_profile", touchProfile);

      // Set gamepad
      editor.putBoolean("gamepad_enabled", useGamepad);
      
      // Commit editor before the keyboard profiles are applied
      editor.commit();

      // Load and apply keyboard profiles
      for (int i = 0; i < 4; i++) {
         // FileUtils takes a 1-based slot number, so the entry at index 0 is imported as slot 1
         // and its controller map is exported for slot 1.
         if (keyboardProfileList[i] != null) {
            FileUtils.importKeyProfile(context, keyboardProfileList[i], i+1);
            FileUtils.exportControllerMap(context, i+1);
         }
      }
      // Load and apply the gamepad profile
      if (gamepadProfile != null) {
         FileUtils.importPadProfile(context, gamepadProfile);
         FileUtils.writeGamepadFile(context);
      }
      FileUtils.writeSettingsFile(context);
   }
}
