/*
 * Keeps the app's profiles, key tables and controller settings in static shared state and turns
 * them into files. Profiles go between profileList and an XML file in app-private storage, and
 * findActiveProfiles filters that list by application. Preference values are flattened into
 * newline-separated files in app-private storage (settings, per-controller mappings, gamepad
 * mappings), each rewritten from scratch under an exclusive file lock. rebuildMappings depends on
 * loadMappings having filled keycodeLabels and keyboardLayout when keystroke output is on.
 * Keyboard profiles on external storage copy 25 preference values to and from .key files, and
 * smaller helpers parse Bluetooth addresses and label gamepad scan codes.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SettingsUtil {

	/**
	 * Folder under the external storage root that holds keyboard profile files; getProfileNames
	 * creates it when it is missing.
	 */
	public static final String PROFILE_PATH_SUFFIX = "data/com.norlanor.sixaxiscontroller/profiles/";
	/**
	 * Last display rotation recorded by rebuildSettings as a Surface.ROTATION_* value; it stays 0
	 * until that method runs.
	 */
	public static int screenRotation = 0;

	/**
	 * Numeric keycode value to label, built from the paired controller_mapping_values and
	 * controller_mapping_labels resources by loadMappings.
	 */
	public static HashMap<Integer,String> keycodeLabels = new HashMap<Integer,String>();
	/**
	 * Key name to scan code, read from the system key layout file; a line "key 30 A" stores A →
	 * 30.
	 */
	public static HashMap<String,Integer> keyboardLayout = new HashMap<String,Integer>();
	/**
	 * Key layout names to localized display labels, filled on the first call to
	 * getGamepadKeyLabels.
	 */
	public static HashMap<String,String> gamepadLabelMappings = new HashMap<String,String>();
	/**
	 * Profiles in memory; loadProfiles replaces the contents and saveProfiles sorts them in place,
	 * so the order seen by other readers changes after a save.
	 */
	public static List<Profile> profileList = new ArrayList<Profile>();

	/**
	 * Clears profileList and refills it by pull-parsing profiles.xml. A Profile is added only when
	 * its closing profile tag is reached, so a file that ends mid-profile loses that last profile.
	 * Parse and I/O errors, including a missing file, are swallowed and leave whatever was read so
	 * far; the method returns true in every case.
	 */
	public static boolean loadProfiles(Context context) {
		profileList.clear();
		File file = context.getFileStreamPath("profiles.xml");
		try (FileInputStream in_s = new FileInputStream(file)) {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			// Namespaces are off, so attributes below are looked up with an empty namespace
			// string.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in_s, null);
			int eventType = parser.getEventType();
			Profile currentProfile = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
		        switch (eventType) {
		            case XmlPullParser.START_TAG:
		            String name = parser.getName();
		                // Tag names are compared ignoring case. Each profile tag starts a fresh
		                // Profile; enabled becomes false when the attribute is absent or is
		                // anything other than "true".
		                if (name.equalsIgnoreCase("profile")) {
		                	currentProfile = new Profile();
		                	currentProfile.name = parser.getAttributeValue("","name");
		                	currentProfile.isEnabled = Boolean.parseBoolean(parser.getAttributeValue("","enabled"));
		                }
		                else if (currentProfile != null) {
		                	// Child tags count only while inside a profile; nextText reads the
		                	// element's text and leaves the parser on that element's end tag.
		                	if (name.equalsIgnoreCase("application"))
		                		currentProfile.applicationName = parser.nextText();
		                	else if (name.equalsIgnoreCase("touch_profile"))
		                		currentProfile.touchProfile = parser.nextText();
		                	else if (name.equalsIgnoreCase("keyboard_profile")) {
		                		// The index attribute picks the slot in keyboardProfileList; a
		                		// missing or non-numeric attribute throws NumberFormatException
		                		// and an index outside the array throws
		                		// ArrayIndexOutOfBoundsException, neither of which the catch
		                		// clauses below handle.
		                		int index = Integer.parseInt(parser.getAttributeValue("","index"));
		                		currentProfile.keyboardProfileList[index] = parser.nextText();
		                	}
		                	else if (name.equalsIgnoreCase("native_gamepad"))
		                		currentProfile.useGamepad = Boolean.parseBoolean(parser.nextText());
		                }
		                break;
		            case XmlPullParser.END_TAG:
		                // No duplicate check: two profile elements with the same name both end up
		                // in the list.
		                if (parser.getName().equalsIgnoreCase("profile") && currentProfile != null) {
		                	profileList.add(currentProfile);
		                }
	                	break;
		        }
				// Moves past the current event; after a nextText call that event is the child's
				// end tag, so child end tags never reach the END_TAG case.
				eventType = parser.next();
		    }
		} catch (XmlPullParserException e1) {
		} catch (IOException e1) {
		}
		return true;
	}

	/**
	 * Sorts profileList by name ignoring case, then rewrites profiles.xml as a root element that
	 * holds each profile's own output from Profile.write, in sorted order. I/O errors are
	 * swallowed and true is returned regardless.
	 */
	public static boolean saveProfiles(Context context) {
		Collections.sort(profileList, new Comparator<Profile>() {
		    @Override
		    public int compare(Profile p1, Profile p2) {
		        // A profile with a null name throws NullPointerException here, before the file is
		        // opened.
		        return p1.name.compareToIgnoreCase(p2.name);
		    }
		});

		File file = context.getFileStreamPath("profiles.xml");
		try {
			// Opening the stream truncates the old file before the lock is taken.
			FileOutputStream out_s = new FileOutputStream(file);
			// Exclusive lock on the whole file, held until the finally block; every file this
			// class writes in app storage uses the same pattern.
			FileLock fl = out_s.getChannel().lock();
			OutputStreamWriter writer = null;
			try {
				writer = new OutputStreamWriter(out_s);
				XmlSerializer xmlSerializer = Xml.newSerializer();
				xmlSerializer.setOutput(writer);
				// Writes the XML declaration naming UTF-8 with standalone set.
				xmlSerializer.startDocument("UTF-8", true);
				xmlSerializer.startTag("", "root");
				for (int i = 0; i < profileList.size(); i++) {
					Profile profile = profileList.get(i);
					profile.write(xmlSerializer);
				}
				xmlSerializer.endTag("", "root");
				xmlSerializer.endDocument();
			} finally {
				// Flushing before the lock is released puts every byte in the file while it is
				// still locked; close then closes the underlying stream too.
				writer.flush();
				fl.release();
				writer.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * Returns the enabled profiles whose applicationName equals the given name exactly,
	 * case-sensitively. Profiles without an application are skipped, several profiles may match
	 * the same application, and an empty list rather than null comes back when none match.
	 */
	public static List<Profile> findActiveProfiles(String applicationName) {
		List<Profile> foundProfiles = new ArrayList<Profile>();
		for (int i=0; i < profileList.size(); i++) {
			Profile profile = profileList.get(i);
			if (profile.applicationName != null) {
				if (profile.isEnabled && profile.applicationName.equals(applicationName)) {
					foundProfiles.add(profile);
				}
			}
		}
		return foundProfiles;
	}

	/**
	 * Fills keycodeLabels from two parallel string-array resources, then keyboardLayout from the
	 * system key layout file, but only while keycodeLabels is empty, so later calls return true at
	 * once. The arrays are paired by index: values must be at least as long as labels and each
	 * value must parse as an int. Returns false when the layout file cannot be read or a key
	 * line's code is not a number; keycodeLabels is already filled by then, so a later call skips
	 * the load and returns true.
	 */
	public static boolean loadMappings(Context context) {
		boolean result = true;
		if (keycodeLabels.isEmpty()) {
			String[] labels = context.getResources().getStringArray(R.array.controller_mapping_labels);
			String[] values = context.getResources().getStringArray(R.array.controller_mapping_values);
			for (int i=0; i < labels.length; i++) {
				keycodeLabels.put(Integer.parseInt(values[i]),labels[i]);
			}

			// Uses Generic.kl and falls back to qwerty.kl when it is absent; if neither exists the
			// open below throws and the result is false.
			String mappingFilename = "/system/usr/keylayout/Generic.kl";
			File mappingFile = new File(mappingFilename);
			if (!mappingFile.exists()) {
				mappingFilename = "/system/usr/keylayout/qwerty.kl";
			}

			try (FileInputStream fs = new FileInputStream(mappingFilename)) {
				DataInputStream in = new DataInputStream(fs);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = br.readLine()) != null && result == true) {
					// Splits on runs of whitespace, so "key 16 Q" becomes [key, 16, Q] and stores
					// Q → 16. Lines with fewer than three tokens or another first word are
					// ignored, and so are lines with leading whitespace, since their first token
					// is empty.
					String[] resultList = line.split("\\s+");
					if (resultList.length >= 3) {
						if (resultList[0].equals("key"))
							keyboardLayout.put(resultList[2], Integer.parseInt(resultList[1]));
					}
				}

				 //Close the input stream
				in.close();
			} catch (Exception e) {//Catch any exception
				result = false;
			}
		}

		return result;
	}

	//We create the settings fresh every time
	public static void rebuildSettings(Context context) {
		// Writes settings.dat as one value per line, where position alone identifies each value:
		// timeout, vibrate, accelerometer, gamepad enabled, poll rate, uinput, analog threshold,
		// storage root, touch map file, rotation, aspect ratio, width, height, orientation offset,
		// mouse toggle, mouse stick, left button, left-touch flag, right button, mouse speed,
		// touch mode, app toggle. Booleans become 1 or 0, and screenRotation is updated as a side
		// effect.
		SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
		File file = context.getFileStreamPath("settings.dat");
		try {
			// Opening truncates settings.dat, so each call rebuilds the whole file.
			FileOutputStream out_s = new FileOutputStream(file);
			FileLock fl = out_s.getChannel().lock();
			OutputStreamWriter writer = null;
			try {
				writer = new OutputStreamWriter(out_s);

				//Controller timeout value
				writer.write(prefManager.getString("general_timeout","0"));
				writer.write("\n");
				//Vibrate
				if (prefManager.getBoolean("general_vibrate", false))
					writer.write("1");
				else
					writer.write("0");
				writer.write("\n");
				//Accelerometer
				boolean accelerometerEnabled = false;
				if (accelerometerEnabled) {
					writer.write("1");
				}
				else {
					writer.write("0");
				}
				writer.write("\n");
				//Enable Gamepad
				if (prefManager.getBoolean("gamepad_enabled", false))
					writer.write("1");
				else
					writer.write("0");
				writer.write("\n");
				//Gamepad poll rate
				writer.write(Integer.toString(prefManager.getInt("gamepad_poll_rate", 3)));
				writer.write("\n");
				//Use uinput
				if (prefManager.getBoolean("use_uinput", false))
					writer.write("1");
				else
					writer.write("0");
				writer.write("\n");
				//Analog threshold
				writer.write(Integer.toString(prefManager.getInt("analog_threshold", 50)));
				writer.write("\n");

				//Figure out the touch profile
				String touchProfilePath = Environment.getExternalStorageDirectory().getPath();
				String touchProfile = prefManager.getString("touch_profile", "");


				writer.write(touchProfilePath);
				writer.write("\n");
				writer.write(touchProfile+".map");
				writer.write("\n");
				//Get the screen size for touch profiles
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// These are the display's size in its current rotation.
				int width = display.getWidth();
				int height = display.getHeight();
				screenRotation = display.getRotation();
				writer.write(Integer.toString(screenRotation));
				writer.write("\n");
				// Width over height as currently shown; for a 90 or 270 degree rotation the ratio
				// is inverted and width and height are swapped, so the numbers match rotation 0.
				// E.g. 1280x720 at ROTATION_90 gives about 1.778, then about 0.5625, with width
				// 720 and height 1280.
				float aspectRatio = ((float)width)/height;
				if (screenRotation == Surface.ROTATION_90 || screenRotation == Surface.ROTATION_270) {
					aspectRatio = 1/aspectRatio;
					int saveWidth = width;
					width = height;
					height = saveWidth;
				}
				writer.write(Float.toString(aspectRatio));
				writer.write("\n");
				writer.write(Integer.toString(width));
				writer.write("\n");
				writer.write(Integer.toString(height));
				writer.write("\n");

				writer.write(prefManager.getString("touch_orientation_offset", "1"));
				writer.write("\n");

				//Toggle
				String sixaxisToggle = prefManager.getString("mouse_toggle", context.getString(R.string.always_off));
				if (sixaxisToggle.equals(context.getString(R.string.always_on)))
					writer.write("1");
				else if (sixaxisToggle.equals(context.getString(R.string.always_off)))
					writer.write("0");
				else
					writer.write(sixaxisToggle);
				writer.write("\n");
				//Mouse Stick
				writer.write(prefManager.getString("mouse_stick", "1"));
				writer.write("\n");
				//Left Mouse Button
				writer.write(prefManager.getString("left_mouse_button", "R1"));
				writer.write("\n");
				//Touch Left Mouse
				if (prefManager.getBoolean("left_mouse_touch", false))
					writer.write("1");
				else
					writer.write("0");
				writer.write("\n");
				//Right Mouse Button
				writer.write(prefManager.getString("right_mouse_button", "R2"));
				writer.write("\n");
				//Mouse speed
				writer.write(Integer.toString(prefManager.getInt("mouse_speed", 50)));
				writer.write("\n");
				//Touch mouse mode
				if (prefManager.getBoolean("touchpad_enabled", true))
					writer.write(prefManager.getString("touchpad_mode", "1"));
				else
					writer.write("0");
				writer.write("\n");

				//App toggle
				String appToggle = prefManager.getString("app_toggle", context.getString(R.string.none));
				if (appToggle.equals(context.getString(R.string.none)))
					writer.write("0");
				else
					writer.write(appToggle);
				writer.write("\n");

			} finally {
				// Flush and release the lock before closing, as in saveProfiles.
				writer.flush();
				fl.release();
				writer.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Writes controller_N.dat for controller i_controllerIndex as 25 lines, one per input, in
	 * array slot order. That order is not the preference order of .key files: left goes to slot 7,
	 * up to 4, select to 0 and so on. Each preference must be an integer string; a non-numeric
	 * value throws NumberFormatException before the file is opened.
	 */
	public static void rebuildMappings(Context context, int i_controllerIndex) {
		String mappingFilename = "controller_" + i_controllerIndex + ".dat";
		// Each of the 25 slots is assigned below, so none keeps the default 0.
		int[] mappingList = new int[25];

		SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);

		//Digital buttons
		mappingList[7] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_left", "-1"));
		mappingList[5] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_right", "-1"));
		mappingList[4] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_up", "-1"));
		mappingList[6] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_down", "-1"));
		mappingList[0] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_select", "-1"));
		mappingList[16] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_power", "-1"));
		mappingList[3] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_start", "-1"));
		mappingList[15] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_square", "-1"));
		mappingList[12] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_triangle", "-1"));
		mappingList[13] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_circle", "-1"));
		mappingList[14] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_cross", "-1"));
		mappingList[10] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_l1", "-1"));
		mappingList[8] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_l2", "-1"));
		mappingList[11] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_r1", "-1"));
		mappingList[9] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_r2", "-1"));
		//Use the generic analog values as the keycode numbers
		mappingList[1] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_analog1","-1"));
		mappingList[2] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_analog2","-1"));
		//Remaining analog values
		mappingList[17] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_analog1_left", "-1"));
		mappingList[18] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_analog1_right", "-1"));
		mappingList[19] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_analog1_up", "-1"));
		mappingList[20] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_analog1_down", "-1"));
		mappingList[21] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_analog2_left", "-1"));
		mappingList[22] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_analog2_right", "-1"));
		mappingList[23] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_analog2_up", "-1"));
		mappingList[24] = Integer.parseInt(prefManager.getString("controller" + i_controllerIndex + "_analog2_down", "-1"));
		// With use_uinput on, each stored value is translated to a scan code through the two label
		// tables; otherwise values go out unchanged.
		boolean sendKeystrokes = prefManager.getBoolean("use_uinput", false);

		File file = context.getFileStreamPath(mappingFilename);
		try {
			FileOutputStream out_s = new FileOutputStream(file);
			FileLock fl = out_s.getChannel().lock();
			OutputStreamWriter writer = new OutputStreamWriter(out_s);

			try {
				//Figure out what scan code to use and write the values
				for (int i=0; i < mappingList.length; i++) {
					// Starts at 0, so in keystroke mode an unset input or a label missing from the
					// layout is written as 0.
					int keycode = 0;
					if (sendKeystrokes) {
						int gamepadKeycode = mappingList[i];
						// Two lookups: value → label through keycodeLabels, then label → scan code
						// through keyboardLayout. If keycodeLabels maps 29 to A and keyboardLayout
						// maps A to 30, the line is 30. Both maps stay empty until loadMappings
						// runs, and then every line is 0.
						String keycodeString = SettingsUtil.keycodeLabels.get(gamepadKeycode);
						if (keycodeString != null && SettingsUtil.keyboardLayout.containsKey(keycodeString))
							keycode = SettingsUtil.keyboardLayout.get(keycodeString);
					}
					else
						keycode = mappingList[i];
					writer.write(Integer.toString(keycode));
					writer.write("\n");
				}
			} finally {
				writer.flush();
				fl.release();
				writer.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Reads up to 25 lines from the .key file under the profiles folder and stores them as this
	 * controller's input preferences, in the order saveKeyboardProfile writes them. Returns the
	 * storage message when storage is not mounted, the loaded message on success, or null when the
	 * file cannot be read. With fewer than 25 lines the trailing entries stay null, and putString
	 * with null removes those keys, so rebuildMappings then falls back to -1.
	 */
	public static String loadKeyboardProfile(Context context, String inputFile, int i_controllerIndex) {
		String str_status = null;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return context.getString(R.string.profile_storage);

		//Given the base filename of a profile, add the extension and load it for the given controller
		inputFile += ".key";

		try {
			File file = new File(Environment.getExternalStorageDirectory(),
					PROFILE_PATH_SUFFIX + inputFile);
			FileInputStream fs = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fs);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			int i = 0;
			String[] keycodeList = new String[25];
			// Lines after the 25th are ignored.
			while ((line = br.readLine()) != null && i < 25) {
				keycodeList[i] = line;
				i++;
			}
			//Update the preferences
			SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			prefEditor.putString("controller" + i_controllerIndex + "_left",keycodeList[0]);
			prefEditor.putString("controller" + i_controllerIndex + "_right",keycodeList[1]);
			prefEditor.putString("controller" + i_controllerIndex + "_up",keycodeList[2]);
			prefEditor.putString("controller" + i_controllerIndex + "_down",keycodeList[3]);
			prefEditor.putString("controller" + i_controllerIndex + "_select",keycodeList[4]);
			prefEditor.putString("controller" + i_controllerIndex + "_power",keycodeList[5]);
			prefEditor.putString("controller" + i_controllerIndex + "_start",keycodeList[6]);
			prefEditor.putString("controller" + i_controllerIndex + "_square",keycodeList[7]);
			prefEditor.putString("controller" + i_controllerIndex + "_triangle",keycodeList[8]);
			prefEditor.putString("controller" + i_controllerIndex + "_circle",keycodeList[9]);
			prefEditor.putString("controller" + i_controllerIndex + "_cross",keycodeList[10]);
			prefEditor.putString("controller" + i_controllerIndex + "_l1",keycodeList[11]);
			prefEditor.putString("controller" + i_controllerIndex + "_l2",keycodeList[12]);
			prefEditor.putString("controller" + i_controllerIndex + "_r1",keycodeList[13]);
			prefEditor.putString("controller" + i_controllerIndex + "_r2",keycodeList[14]);
			prefEditor.putString("controller" + i_controllerIndex + "_analog1",keycodeList[15]);
			prefEditor.putString("controller" + i_controllerIndex + "_analog2",keycodeList[16]);
			prefEditor.putString("controller" + i_controllerIndex + "_analog1_left",keycodeList[17]);
			prefEditor.putString("controller" + i_controllerIndex + "_analog1_right",keycodeList[18]);
			prefEditor.putString("controller" + i_controllerIndex + "_analog1_up",keycodeList[19]);
			prefEditor.putString("controller" + i_controllerIndex + "_analog1_down",keycodeList[20]);
			prefEditor.putString("controller" + i_controllerIndex + "_analog2_left",keycodeList[21]);
			prefEditor.putString("controller" + i_controllerIndex + "_analog2_right",keycodeList[22]);
			prefEditor.putString("controller" + i_controllerIndex + "_analog2_up",keycodeList[23]);
			prefEditor.putString("controller" + i_controllerIndex + "_analog2_down",keycodeList[24]);
			// commit writes the edits synchronously before the method reports success.
			prefEditor.commit();

			 //Close the input stream
			in.close();
			str_status = context.getString(R.string.profile_loaded);
		} catch (IOException e) {
		}
		return str_status;
	}

	/**
	 * Writes this controller's 25 input preferences to a .key file under the profiles folder, one
	 * per line in the order loadKeyboardProfile reads them, with -1 for unset entries. Returns the
	 * storage message when storage is not mounted, the saved message holding the file's absolute
	 * path on success, or null when writing fails. The folder is not created here; getProfileNames
	 * creates it.
	 */
	public static String saveKeyboardProfile(Context context, String outputFile, int i_controllerIndex) {
		String str_status = null;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return context.getString(R.string.profile_storage);
		}

		//Given the base filename of a profile, add the extension and save it for the given controller
		outputFile += ".key";

		try {
			File file = new File(Environment.getExternalStorageDirectory(),
					PROFILE_PATH_SUFFIX + outputFile);
			// FileWriter replaces an existing file of the same name.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			
			//Pull the data from the preferences
			SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
			
			//Write the preferences by enum value
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_left","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_right","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_up","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_down","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_select","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_power","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_start","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_square","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_triangle","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_circle","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_cross","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_l1","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_l2","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_r1","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_r2","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_analog1","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_analog2","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_analog1_left","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_analog1_right","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_analog1_up","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_analog1_down","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_analog2_left","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_analog2_right","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_analog2_up","-1"));
			writer.newLine();
			writer.write(prefManager.getString("controller" + i_controllerIndex + "_analog2_down","-1"));
			writer.newLine();

			//Close the output stream
			writer.close();
			str_status = String.format(context.getString(R.string.profile_saved), file.getAbsolutePath());
		} catch (IOException e) { //Catch exception if any
		}
		return str_status;
	}

	/**
	 * Deletes the named .key file from the profiles folder. Returns the storage message when
	 * storage is not mounted and null otherwise, whether or not the delete succeeded.
	 */
	public static String deleteKeyboardProfile(Context context, String outputFile) {
		String str_status = null;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return context.getString(R.string.profile_storage);
		}

		//Given the base filename of a profile, add the extension and delete it
		outputFile += ".key";

		File file = new File(Environment.getExternalStorageDirectory(),
					PROFILE_PATH_SUFFIX + outputFile);
		file.delete();
		
		return str_status;
	}

	//We create the gamepad mappings fresh every time
	public static void rebuildGamepadMappings(Context context) {
		// Writes gamepad.dat as 23 lines: slots 0 to 16 for digital buttons, 17 to 22 for stick
		// axes and triggers. Integer.decode accepts decimal, 0x hex or leading-0 octal, so "0x130"
		// becomes 304; a non-numeric value throws before the file is opened.
		String mappingFilename = "gamepad.dat";
		int[] mappingList = new int[23];

		SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);

		//Digital buttons
		mappingList[0] = Integer.decode(prefManager.getString("gamepad_select", "-1"));
		mappingList[1] = Integer.decode(prefManager.getString("gamepad_l3", "-1"));
		mappingList[2] = Integer.decode(prefManager.getString("gamepad_r3", "-1"));
		mappingList[3] = Integer.decode(prefManager.getString("gamepad_start", "-1"));
		mappingList[4] = Integer.decode(prefManager.getString("gamepad_up", "-1"));
		mappingList[5] = Integer.decode(prefManager.getString("gamepad_right", "-1"));
		mappingList[6] = Integer.decode(prefManager.getString("gamepad_down", "-1"));
		mappingList[7] = Integer.decode(prefManager.getString("gamepad_left", "-1"));
		mappingList[8] = Integer.decode(prefManager.getString("gamepad_l2d", "-1"));
		mappingList[9] = Integer.decode(prefManager.getString("gamepad_r2d", "-1"));
		mappingList[10] = Integer.decode(prefManager.getString("gamepad_l1", "-1"));
		mappingList[11] = Integer.decode(prefManager.getString("gamepad_r1", "-1"));
		mappingList[12] = Integer.decode(prefManager.getString("gamepad_triangle", "-1"));
		mappingList[13] = Integer.decode(prefManager.getString("gamepad_circle", "-1"));
		mappingList[14] = Integer.decode(prefManager.getString("gamepad_cross", "-1"));
		mappingList[15] = Integer.decode(prefManager.getString("gamepad_square", "-1"));
		mappingList[16] = Integer.decode(prefManager.getString("gamepad_power", "-1"));
		//Analog Mappings
		mappingList[17] = Integer.decode(prefManager.getString("gamepad_a1x","-1"));
		mappingList[18] = Integer.decode(prefManager.getString("gamepad_a1y", "-1"));
		mappingList[19] = Integer.decode(prefManager.getString("gamepad_a2x", "-1"));
		mappingList[20] = Integer.decode(prefManager.getString("gamepad_a2y", "-1"));
		mappingList[21] = Integer.decode(prefManager.getString("gamepad_ltrigger", "-1"));
		mappingList[22] = Integer.decode(prefManager.getString("gamepad_rtrigger", "-1"));
		// A trigger value below -1 is read as a negated code: it is made positive and the digital
		// L2 slot 8 is set to -1. E.g. -5 becomes 5 with slot 8 at -1, while -1 stays as the unset
		// marker.
		if (mappingList[21] < -1) {
			mappingList[21] = -mappingList[21];
			mappingList[8] = -1;
		}
		// The same rule for the right trigger, clearing the digital R2 slot 9.
		if (mappingList[22] < -1) {
			mappingList[22] = -mappingList[22];
			mappingList[9] = -1;
		}

		File file = context.getFileStreamPath(mappingFilename);
		try {
			FileOutputStream out_s = new FileOutputStream(file);
			FileLock fl = out_s.getChannel().lock();
			OutputStreamWriter writer = new OutputStreamWriter(out_s);

			try {
				//Write the values
				for (int i=0; i < mappingList.length; i++) {
					writer.write(Integer.toString(mappingList[i]));
					writer.write("\n");
				}
			} finally {
				writer.flush();
				fl.release();
				writer.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Parses an address such as "01:23:45:67:89:AB" into 6 bytes, first pair first. Colons are
	 * removed and the remaining text must be exactly 12 hex digits; any other length or a non-hex
	 * digit yields all zeros, which isValidBluetoothAddress rejects.
	 */
	public static byte[] getBluetoothAddress(String addressString) {
		byte[] addr = new byte[] {0,0,0,0,0,0};
		
		//Trim and check the length
		String hexString = addressString.replaceAll(":","");
		if (hexString.length() == 12) {
			// i walks the digit pairs and j is the byte index, recomputed from the already
			// advanced i, so pairs at 0, 2, 4 go to bytes 0, 1, 2. E.g. "AB" gives (10 << 4) + 11
			// = 171, stored as byte -85.
			for (int i=0, j=0; i < 12; i+=2, j=i/2) {
				int b1 = Character.digit(hexString.charAt(i),16);
				int b2 = Character.digit(hexString.charAt(i+1),16);
				// Character.digit returns -1 for a non-hex character, which fails this test.
				if (b1 >= 0 && b1 <= 15 && b2 >= 0 && b2 <= 15) {
					addr[j] = (byte)((b1 << 4) + b2);
				}
				else {
					//Invalid address
					return new byte[] {0,0,0,0,0,0};
				}
			}
		}
		return addr;
	}
	
	public static byte[] getBluetoothAddress(Context context) {
		SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset preference fails the 12-digit length test and yields all zeros.
		String addressString = prefManager.getString("bluetooth_address", "");
		return getBluetoothAddress(addressString);
	}
	
	/**
	 * True only for a 6-byte array with at least one nonzero byte, so the all-zero result of a
	 * failed parse counts as invalid.
	 */
	public static boolean isValidBluetoothAddress(byte[] addr) {
		boolean isValid = false;
		if (addr.length == 6) {
			for (int i=0; i < 6; i++) {
				if (addr[i] != 0) {
					isValid = true;
					break;
				}
			}
				
		}
		return isValid;
	}
	
	/**
	 * Turns each scan code string into a display label. The code is looked up in a device key
	 * layout file to get a key name, and known names are replaced by localized labels from
	 * gamepadLabelMappings, while unknown names stay raw. Codes missing from the layout take the
	 * entry from oldLabels at the same index, so oldLabels must be at least as long as
	 * scanCodeStringArray; if the file cannot be read, oldLabels itself is returned.
	 */
	public static String[] getGamepadKeyLabels(Context context, String[] scanCodeStringArray, String[] oldLabels) {
		// Filled once per process from string resources; later calls reuse it without reading
		// resources again.
		if (gamepadLabelMappings.isEmpty()) {
			gamepadLabelMappings.put("DPAD_UP",context.getString(R.string.controller_up));
			gamepadLabelMappings.put("DPAD_RIGHT",context.getString(R.string.controller_right));
			gamepadLabelMappings.put("DPAD_DOWN",context.getString(R.string.controller_down));
			gamepadLabelMappings.put("DPAD_LEFT",context.getString(R.string.controller_left));
			gamepadLabelMappings.put("BUTTON_SELECT",context.getString(R.string.controller_select));
			gamepadLabelMappings.put("BUTTON_START",context.getString(R.string.controller_start));
			gamepadLabelMappings.put("BUTTON_A",context.getString(R.string.controller_a));
			gamepadLabelMappings.put("BUTTON_B",context.getString(R.string.controller_b));
			gamepadLabelMappings.put("BUTTON_X",context.getString(R.string.controller_x));
			gamepadLabelMappings.put("BUTTON_Y",context.getString(R.string.controller_y));
			gamepadLabelMappings.put("BUTTON_L1",context.getString(R.string.controller_l1));
			gamepadLabelMappings.put("BUTTON_R1",context.getString(R.string.controller_r1));
			gamepadLabelMappings.put("BUTTON_L2",context.getString(R.string.controller_l2));
			gamepadLabelMappings.put("BUTTON_R2",context.getString(R.string.controller_r2));
			gamepadLabelMappings.put("BUTTON_THUMBL",context.getString(R.string.controller_lthumb));
			gamepadLabelMappings.put("BUTTON_THUMBR",context.getString(R.string.controller_rthumb));
			gamepadLabelMappings.put("BUTTON_1",context.getString(R.string.controller_button1));
			gamepadLabelMappings.put("BACK",context.getString(R.string.controller_back));
			gamepadLabelMappings.put("HOME",context.getString(R.string.controller_home));
		}
		
		String[] keyLabels = new String[scanCodeStringArray.length];
		int scanCode;
		HashMap<Integer,String> androidLabels = new HashMap<Integer,String>();
	
		String gamepadMappingFilename = "/system/usr/keylayout/Vendor_054c_Product_0268.kl";

		try {
			FileInputStream fs = new FileInputStream(gamepadMappingFilename);
			DataInputStream in = new DataInputStream(fs);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null) {
				String[] resultList = line.split("\\s+");
				if (resultList.length >= 3) {
					// Codes go through Integer.decode, so hex entries work; a non-numeric code
					// throws inside the try and sends back oldLabels.
					if (resultList[0].equals("key"))
						androidLabels.put(Integer.decode(resultList[1]), resultList[2]);
				}
			}

			 //Close the input stream
			in.close();
		} catch (Exception e) {//Catch any exception
			//Just use the fallback labels
			return oldLabels;
		}
		
		for (int i=0; i < scanCodeStringArray.length; i++) {
			// This decode sits outside the try, so a non-numeric scan code string throws
			// NumberFormatException to the caller.
			scanCode = Integer.decode(scanCodeStringArray[i]);
			keyLabels[i]= androidLabels.get(scanCode);
			if (keyLabels[i] != null) {
				String label = gamepadLabelMappings.get(keyLabels[i]);
				if (label != null)
					keyLabels[i] = label;
			}
			else {
				keyLabels[i] = oldLabels[i];
			}
		}
		return keyLabels;
	}
	/**
	 * Get a list of the filenames in the profiles folder with the appropriate ending. Also trims the file endings
	 * @param context
	 * @param filterEnding
	 * @return the profile names without their endings
	 */
	public static String[] getProfileNames(Context context, final String filterEnding) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.e(context.getString(R.string.app_name),context.getString(R.string.profile_storage));
			return new String[0];
		}
		File profilePath = new File(Environment.getExternalStorageDirectory(),
						PROFILE_PATH_SUFFIX);

		//Make the directory if it doesn't exist
		try {
			// mkdirs creates every missing folder on the path and returns false rather than
			// throwing when it cannot; only a SecurityException reaches the log.
			profilePath.mkdirs();
		}
		catch (SecurityException e) {
			Log.e(context.getString(R.string.app_name),String.format(context.getString(R.string.profile_unable),e.toString()));
		}
		// The listing happens whenever the folder exists, whether it was just created or was
		// already there.
		if (profilePath.exists()) {
			// Get filtered directory listing
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File directory, String fileName) {
					// The ending is matched case-sensitively against the whole given suffix.
					return fileName.endsWith(filterEnding);
					}
				};
			// Convert file name to String Array
			String[] filenameArray = profilePath.list(filter);

			// Trim the endings of the file
			for(int i=0; i < filenameArray.length; i++) {
				// Removes the last four characters, the length of an ending such as ".key"; e.g.
				// "race.key" becomes "race".
				filenameArray [i] = filenameArray[i].substring(0,filenameArray[i].length()-4);
			}
			return filenameArray;
		}
		return new String[0];
	}
}
