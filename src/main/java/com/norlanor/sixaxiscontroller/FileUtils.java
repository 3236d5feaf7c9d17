/*
 * Static helpers that move controller and profile settings between the default SharedPreferences,
 * text files on external storage, and files in the app's private storage. Key (.key) and pad
 * (.pad) profiles hold one value per line under data/com.norlanor.sixaxiscontroller/profiles/, and
 * each import method reads lines back in the same order its export method writes them. The shared
 * profiles list is filled from profiles.xml by loadProfiles and written back by saveProfiles.
 * writeSettingsFile, writeGamepadFile and exportControllerMap flatten preferences into
 * newline-separated .dat files, and any reader of those files depends on the line order. In uinput
 * mode, exportControllerMap reads the two maps that loadKeyCodes fills, so loadKeyCodes has to run
 * first or every entry becomes 0.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class FileUtils
{
	/**
	 * Display rotation from the most recent writeSettingsFile call. It stays 0 until that method
	 * runs.
	 */
	public static int rotation = 0;
	/**
	 * Maps an Android key code to its label, built from the two parallel resource arrays by
	 * loadKeyCodes. The same method uses it as its "already loaded" flag.
	 */
	public static HashMap<Integer, String> key_code_labels = new HashMap<Integer, String>();
	/**
	 * Maps a key name from the system key layout file to its scan code, for example DPAD_UP to the
	 * number on that layout line. Filled by loadKeyCodes.
	 */
	public static HashMap<String, Integer> key_name_codes = new HashMap<String, Integer>();
	/**
	 * Maps layout key names such as BUTTON_A to localized labels. mapKeyLabels fills it on its
	 * first call and reuses it after that.
	 */
	public static HashMap<String, String> button_labels = new HashMap<String, String>();
	/**
	 * In-memory profile list. loadProfiles clears and refills it, saveProfiles sorts it in place
	 * and writes it, and getProfilesForApplication filters it.
	 */
	public static List<Profile> profiles = new ArrayList<Profile>();
	
	/**
	 * Deletes <file_name>.key from the profiles directory. It returns the storage message when
	 * external storage isn't mounted, and otherwise null, whether or not a file was actually
	 * deleted, because the boolean from File.delete is ignored.
	 */
	public static String deleteKeyFile(Context context, String file_name)
	{
		String error_message = null;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return context.getString(R.string.profile_storage);
		// file_name is a bare name. For example, "racing" resolves to <external
		// storage>/data/com.norlanor.sixaxiscontroller/profiles/racing.key.
		file_name += ".key";
		File file = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + file_name);
		file.delete();
		return error_message;
	}
	
	/**
	 * Copies a .key file's lines into the preferences for one controller, keyed as
	 * "controller<n>_<button>". It returns one of three strings: the storage message, the "loaded"
	 * message, or an IOException's message, including the not-found case. Callers tell success
	 * apart only by which string comes back.
	 */
	public static String importKeyProfile(Context context, String file_name, int controller)
	{
		String error_message = null;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return context.getString(R.string.profile_storage);
		
		file_name += ".key";
		File file = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + file_name);
		try
		{
			FileInputStream input_file = new FileInputStream(file);
			DataInputStream input_data = new DataInputStream(input_file);
			BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(input_data));
			String strLine;
			// x counts stored lines. Reading stops after 25 lines, so any extra lines in the file
			// are ignored.
			int x = 0;
			// If the file has fewer than 25 lines, the unfilled slots stay null and are passed to
			// putString as null below.
			String[] keys = new String[25];
	
			while((strLine = buffered_reader.readLine()) != null)
			{
				if(x < 25)
				{
					keys[x] = strLine;
					x++;
				}
				else
					break;
			}
			
			SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = shared_preferences.edit();
			
			// Slot order must match the write order in exportKeyProfile. It differs from the slot
			// order exportControllerMap uses for controller_<n>.dat.
			editor.putString("controller" + controller + "_left", keys[0]);
			editor.putString("controller" + controller + "_right", keys[1]);
			editor.putString("controller" + controller + "_up", keys[2]);
			editor.putString("controller" + controller + "_down", keys[3]);
			editor.putString("controller" + controller + "_select", keys[4]);
			editor.putString("controller" + controller + "_power", keys[5]);
			editor.putString("controller" + controller + "_start", keys[6]);
			editor.putString("controller" + controller + "_square", keys[7]);
			editor.putString("controller" + controller + "_triangle", keys[8]);
			editor.putString("controller" + controller + "_circle", keys[9]);
			editor.putString("controller" + controller + "_cross", keys[10]);
			editor.putString("controller" + controller + "_l1", keys[11]);
			editor.putString("controller" + controller + "_l2", keys[12]);
			editor.putString("controller" + controller + "_r1", keys[13]);
			editor.putString("controller" + controller + "_r2", keys[14]);
			editor.putString("controller" + controller + "_analog1", keys[15]);
			editor.putString("controller" + controller + "_analog2", keys[16]);
			editor.putString("controller" + controller + "_analog1_left", keys[17]);
			editor.putString("controller" + controller + "_analog1_right", keys[18]);
			editor.putString("controller" + controller + "_analog1_up", keys[19]);
			editor.putString("controller" + controller + "_analog1_down", keys[20]);
			editor.putString("controller" + controller + "_analog2_left", keys[21]);
			editor.putString("controller" + controller + "_analog2_right", keys[22]);
			editor.putString("controller" + controller + "_analog2_up", keys[23]);
			editor.putString("controller" + controller + "_analog2_down", keys[24]);
			// commit writes the preferences synchronously before the method returns.
			editor.commit();
			// Closing the DataInputStream also closes the FileInputStream it wraps. The
			// BufferedReader sits on that same stream.
			input_data.close();
			// Returns the "loaded" message only after the commit. An IOException returns its
			// message instead.
			return context.getString(R.string.profile_loaded);
		}
		catch(IOException e)
		{
			error_message = e.getMessage();
		}
		return error_message;
	}
	
	/**
	 * The pad counterpart of importKeyProfile. It reads up to 23 lines of <file_name>.pad into the
	 * gamepad_* preferences, which have no controller index, and returns the same three kinds of
	 * message string.
	 */
	public static String importPadProfile(Context context, String file_name)
	{
		String error_message = null;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return context.getString(R.string.profile_storage);
		
		file_name += ".pad";
		File file = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + file_name);
		try
		{
			FileInputStream input_file = new FileInputStream(file);
			DataInputStream input_data = new DataInputStream(input_file);
			BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(input_data));
			String strLine;
			int x = 0;
			String[] keys = new String[23];
	
			while((strLine = buffered_reader.readLine()) != null)
			{
				if(x < 23)
				{
					keys[x] = strLine;
					x++;
				}
				else
					break;
			}
			
			SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = shared_preferences.edit();
			
			// Slots 0 to 22 follow exportPadProfile's write order and the mapping indices in
			// writeGamepadFile, so a file round-trips through all three unchanged.
			editor.putString("gamepad_select", keys[0]);
			editor.putString("gamepad_l3", keys[1]);
			editor.putString("gamepad_r3", keys[2]);
			editor.putString("gamepad_start", keys[3]);
			editor.putString("gamepad_up", keys[4]);
			editor.putString("gamepad_right", keys[5]);
			editor.putString("gamepad_down", keys[6]);
			editor.putString("gamepad_left", keys[7]);
			editor.putString("gamepad_l2d", keys[8]);
			editor.putString("gamepad_r2d", keys[9]);
			editor.putString("gamepad_l1", keys[10]);
			editor.putString("gamepad_r1", keys[11]);
			editor.putString("gamepad_triangle", keys[12]);
			editor.putString("gamepad_circle", keys[13]);
			editor.putString("gamepad_cross", keys[14]);
			editor.putString("gamepad_square", keys[15]);
			editor.putString("gamepad_power", keys[16]);
			editor.putString("gamepad_a1x", keys[17]);
			editor.putString("gamepad_a1y", keys[18]);
			editor.putString("gamepad_a2x", keys[19]);
			editor.putString("gamepad_a2y", keys[20]);
			editor.putString("gamepad_ltrigger", keys[21]);
			editor.putString("gamepad_rtrigger", keys[22]);
			editor.commit();
			input_data.close();
			return context.getString(R.string.profile_loaded);
		}
		catch(IOException e)
		{
			error_message = e.getMessage();
		}
		return error_message;
	}
	
	/**
	 * Writes the 23 gamepad_* preferences to <file_name>.pad, one per line, and overwrites any
	 * existing file. Only listProfiles creates the profiles directory. If the directory is
	 * missing, FileWriter throws and that exception's message is returned.
	 */
	public static String exportPadProfile(Context context, String file_name)
	{
		String error_message = null;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return context.getString(R.string.profile_storage);
		file_name += ".pad";
		File file = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + file_name);
		try
		{
			BufferedWriter buffered_writer = new BufferedWriter(new FileWriter(file));
			SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// A preference that was never set is written as "-1". importPadProfile then reads it
			// back as the string "-1".
			buffered_writer.write(shared_preferences.getString("gamepad_select", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_l3", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_r3", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_start", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_up", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_right", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_down", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_left", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_l2d", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_r2d", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_l1", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_r1", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_triangle", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_circle", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_cross", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_square", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_power", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_a1x", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_a1y", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_a2x", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_a2y", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_ltrigger", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("gamepad_rtrigger", "-1"));
			buffered_writer.newLine();
			// close flushes the buffered lines. Without it the file could be left empty or cut
			// short.
			buffered_writer.close();
			// On success, returns a message containing the full path. On an IOException, returns
			// its message.
			return String.format(context.getString(R.string.profile_saved), file.getAbsolutePath());
		}
		catch(IOException e)
		{
			error_message = e.getMessage();
		}
		return error_message;
	}
	
	/**
	 * Writes one controller's 25 controller<n>_* preferences to <file_name>.key in the order
	 * importKeyProfile reads them, with "-1" for unset keys. Return values match exportPadProfile.
	 */
	public static String exportKeyProfile(Context context, String file_name, int controller)
	{
		String error_message = null;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return context.getString(R.string.profile_storage);
		file_name += ".key";
		File file = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + file_name);
		try
		{
			BufferedWriter buffered_writer = new BufferedWriter(new FileWriter(file));
			SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_left", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_right", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_up", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_down", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_select", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_power", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_start", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_square", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_triangle", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_circle", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_cross", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_l1", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_l2", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_r1", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_r2", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_analog1", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_analog2", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_analog1_left", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_analog1_right", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_analog1_up", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_analog1_down", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_analog2_left", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_analog2_right", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_analog2_up", "-1"));
			buffered_writer.newLine();
			buffered_writer.write(shared_preferences.getString("controller" + controller + "_analog2_down", "-1"));
			buffered_writer.newLine();
			buffered_writer.close();
			return String.format(context.getString(R.string.profile_saved), file.getAbsolutePath());
		}
		catch(IOException e)
		{
			error_message = e.getMessage();
		}
		return error_message;
	}
	
	/**
	 * Deletes <file_name>.pad. Like deleteKeyFile, it returns null once storage is mounted,
	 * whatever File.delete reports.
	 */
	public static String deletePadProfile(Context context, String file_name)
	{
		String error_message = null;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return context.getString(R.string.profile_storage);
		file_name += ".pad";
		File file = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/" + file_name);
		file.delete();
		return error_message;
	}
	
	/**
	 * Rebuilds the shared profile list from profiles.xml in private storage with a pull parser. A
	 * "profile" start tag begins a new Profile from its name and enabled attributes. Known child
	 * tags fill its fields, and the profile's end tag appends it to the list. The method returns
	 * true even when the file is missing or the XML is bad.
	 */
	public static boolean loadProfiles(Context context)
	{
		// The list is cleared first. A missing file (FileNotFoundException is an IOException)
		// therefore leaves it empty, and a parse error partway through leaves only the profiles
		// completed before the error.
		FileUtils.profiles.clear();
		
		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place saveProfiles writes.
		File file = context.getFileStreamPath("profiles.xml");
		
		Profile current_profile = null;
		
		try(FileInputStream input_file = new FileInputStream(file))
		{
			XmlPullParser parser;
			parser = XmlPullParserFactory.newInstance().newPullParser();		
			// With namespace processing off, tags and attributes are matched by their names as
			// written in the file.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(input_file, null);
			// nextText leaves the parser on the child's END_TAG, and the parser.next() at the
			// bottom of the loop steps past it. Only end tags that weren't consumed this way, such
			// as the profile's own, reach the END_TAG case.
			int Event = parser.getEventType();
			while(Event != XmlPullParser.END_DOCUMENT)
			{
				switch(Event)
				{
					case XmlPullParser.START_TAG:
					{
						String tag_name = parser.getName();
						if(tag_name.equalsIgnoreCase("profile"))
						{
							current_profile = new Profile();
							current_profile.name = parser.getAttributeValue("", "name");
							// Boolean.parseBoolean returns false for a missing attribute or any
							// text other than a case-insensitive "true".
							current_profile.isEnabled = Boolean.parseBoolean(parser.getAttributeValue("", "enabled"));
						}
						else if(current_profile != null)
						{
							if(tag_name.equalsIgnoreCase("application"))
							{
								current_profile.applicationName = parser.nextText();
							}
							else if(tag_name.equalsIgnoreCase("touch_profile"))
							{
								current_profile.touchProfile = parser.nextText();
							}
							else if(tag_name.equalsIgnoreCase("keyboard_profile"))
							{
								// The index attribute must be a decimal integer inside
								// keyboardProfileList's bounds. A NumberFormatException or an
								// out-of-range index is unchecked and is not caught here.
								int index = Integer.parseInt(parser.getAttributeValue("", "index"));
								current_profile.keyboardProfileList[index] = parser.nextText();
							}
							else if(tag_name.equalsIgnoreCase("native_gamepad"))
							{
								current_profile.useGamepad = Boolean.parseBoolean(parser.nextText());
							}
							else if(tag_name.equalsIgnoreCase("gamepad_profile"))
							{
								current_profile.gamepadProfile = parser.nextText();
							}
						}
						break;
					}
					case XmlPullParser.END_TAG:
					{
						String tag_name = parser.getName();
						// current_profile isn't reset after it is added. Children that appear
						// after a profile's end tag but before the next profile tag still modify
						// the profile already in the list.
						if(tag_name.equalsIgnoreCase("profile") && current_profile != null)
						{
							FileUtils.profiles.add(current_profile);
						}
						break;
					}
				}
				Event = parser.next();
			}			
			
		}
		catch(XmlPullParserException exception)
		{
			
		}
		catch(IOException exception)
		{
			
		}
		// The result is always true, so callers can't detect a failed load from it.
		return true;
	}
	
	/**
	 * Sorts the shared list in place by name, then writes it to profiles.xml under a "root"
	 * element while holding an exclusive file lock. Each Profile serializes itself, so its output
	 * has to be something loadProfiles can parse. Every profile must have a non-null name or the
	 * comparator throws. The result is always true, even when writing fails.
	 */
	public static boolean saveProfiles(Context context)
	{
		Collections.sort(FileUtils.profiles, new Comparator<Profile>() //sort profiles by name, ignoring case
		{
			public int compare(Profile a, Profile b)
			{
				// Case is ignored, so "alpha", "Beta" and "gamma" keep that order instead of
				// "Beta" sorting first.
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		
		File file = context.getFileStreamPath("profiles.xml");
		OutputStreamWriter output_writer = null;
		try
		{
			// Opening the stream truncates profiles.xml before the lock is taken, so a failure
			// after this point leaves the file empty or partial.
			FileOutputStream output_file = new FileOutputStream(file);
			// An exclusive lock on the whole file, taken through its channel. The finally block
			// releases it.
			FileLock lock = output_file.getChannel().lock();
			try
			{
				output_writer = new OutputStreamWriter(output_file);
				
				XmlSerializer serializer = Xml.newSerializer();
				
				serializer.setOutput(output_writer);
				
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "root");
				for(int i = 0; i < FileUtils.profiles.size(); i++)
					FileUtils.profiles.get(i).write(serializer);
				serializer.endTag("", "root");					
				serializer.endDocument();
			}
			finally
			{
				// Flushing before lock.release() makes sure every buffered character reaches the
				// file while it is still locked.
				output_writer.flush();
				lock.release();
				output_writer.close();
			}
		}
		catch(FileNotFoundException e)
		{
			// Both exception paths return true, the same as success.
			return true;
		}
		catch(IOException e)
		{
			return true;
		}
		return true;
	}
	
	/**
	 * Returns the sorted base names of files in the profiles directory whose names end with
	 * file_extension, creating the directory if needed. When storage isn't mounted or the
	 * directory can't be listed, it returns an empty array, never null.
	 */
	public static String[] listProfiles(Context context, final String file_extension)
	{
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Log.e(context.getString(R.string.app_name), context.getString(R.string.profile_storage));
			return new String[0];
		}
		
		File directory = new File(Environment.getExternalStorageDirectory(), "data/com.norlanor.sixaxiscontroller/profiles/");
		String[] children = null;
		try
		{
			// mkdirs returns false when the directory already exists, so only a SecurityException
			// is treated as a problem here. It is logged, and the exists() check below decides
			// what happens next.
			directory.mkdirs();
		}
		catch(SecurityException e)
		{
			Log.e(context.getString(R.string.app_name), String.format(context.getString(R.string.profile_unable), e.toString()));
		}
		if(directory.exists())
		{
			FilenameFilter key_filter = new FilenameFilter()
			{
			    public boolean accept(File dir, String name)
			    {
			        return name.endsWith(file_extension);
			    }
			};
			// Names are matched only by their ending. Passing ".key" selects key profiles, and
			// ".pad" selects pad profiles.
			children = directory.list(key_filter);
			if(children != null)
			{
				// strip the four-character extension
				for(int i = 0; i < children.length; i++)
				{					
					// For example, "racing.key" (10 characters) becomes substring(0, 6), which is
					// "racing". The extension passed in therefore has to be four characters long,
					// counting the dot.
					children[i] = children[i].substring(0, children[i].length() - 4);
				}
			}
		}
		if(children == null)
			children = new String[0];
		// The natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		// saveProfiles, by contrast, ignores case.
		Arrays.sort(children);
		
		return children;
	}
	
	/**
	 * Flattens general, mouse, touch and display settings into settings.dat, one value per line,
	 * 35 lines in a fixed order. The order is 12 colour lines, then timeout, vibrate, a constant
	 * 0, accelerometer/gyro, gamepad enabled, poll rate, uinput, analog threshold, storage path,
	 * map name, rotation, aspect, width, height, orientation offset, the six mouse values,
	 * touchpad and app toggle. It is synchronized on the class together with the other .dat
	 * writers, and it also updates the static rotation field.
	 */
	public static synchronized void writeSettingsFile(Context context)
	{		
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		File file = context.getFileStreamPath("settings.dat");
		try
		{
			FileOutputStream output_file = new FileOutputStream(file);
			FileLock lock = output_file.getChannel().lock();
			OutputStreamWriter output_writer = null;
			try
			{
				output_writer = new OutputStreamWriter(output_file);				
				
				// Writes three lines (red, green, blue) for each of controllers 1 to 4, 12 lines
				// in all. An unset colour defaults to 0, which is black.
				for(int i = 0; i < 4; i++)
				{
					int color = shared_preferences.getInt("general_controller_colour_" + Integer.toString(i + 1), 0);
					float[] hsv = new float[3];
					Color.colorToHSV(color, hsv);
					// Brightness is scaled to a fifth and saturation multiplied by four. For
					// example, a colour with S=0.2 and V=1.0 becomes S=0.8 and V=0.2, and white
					// (S=0, V=1) becomes grey 51,51,51.
					hsv[2] *= 0.2;
					hsv[1] *= 4;
					color = Color.HSVToColor(hsv);
					int red = Color.red(color);
					int green = Color.green(color);
					int blue = Color.blue(color);
					output_writer.write(Integer.toString(red));
					output_writer.write("\n");
					output_writer.write(Integer.toString(green));
					output_writer.write("\n");
					output_writer.write(Integer.toString(blue));
					output_writer.write("\n");
				}
				
				// The timeout is stored as a string preference and written exactly as stored.
				output_writer.write(shared_preferences.getString("general_timeout", "0"));
				output_writer.write("\n");
				if(shared_preferences.getBoolean("general_vibrate", false))
					output_writer.write("1");
				else
					output_writer.write("0");
				output_writer.write("\n");
				// This line is always 0. Every later field depends on it being present to stay at
				// the same line position.
				output_writer.write("0");
				output_writer.write("\n");
				if(shared_preferences.getBoolean("general_accel_gyro", false))
					output_writer.write("1");
				else
					output_writer.write("0");
				output_writer.write("\n");
				if(shared_preferences.getBoolean("gamepad_enabled", false))
					output_writer.write("1");
				else
					output_writer.write("0");
				output_writer.write("\n");
				output_writer.write(Integer.toString(shared_preferences.getInt("gamepad_poll_rate", 3)));
				output_writer.write("\n");
				if(shared_preferences.getBoolean("use_uinput", false))
					output_writer.write("1");
				else
					output_writer.write("0");
				output_writer.write("\n");
				output_writer.write(Integer.toString(shared_preferences.getInt("analog_threshold", 50)));
				output_writer.write("\n");
				
				// Two lines: the external storage root path, then the touch profile name plus
				// ".map". An unset touch_profile produces just ".map".
				String configdir = Environment.getExternalStorageDirectory().getPath();
				String profile = shared_preferences.getString("touch_profile", "");
				output_writer.write(configdir);
				output_writer.write("\n");
				output_writer.write(profile + ".map");
				output_writer.write("\n");
				
				WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				int width = display.getWidth(); 
				int height = display.getHeight();
				// The rotation is written to the file and also kept in the static rotation field.
				rotation = display.getRotation();
				output_writer.write(Integer.toString(rotation));
				output_writer.write("\n");
				float aspect = (float)width / (float)height;
				// For 90 and 270 degree rotations the aspect is inverted and the sides swapped.
				// For example, a reported 1280x720 at ROTATION_90 gives aspect 0.5625, width 720
				// and height 1280.
				if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				{
					aspect = 1/aspect;
					int temp = width;
					width = height;
					height = temp;
				}
				output_writer.write(Float.toString(aspect));
				output_writer.write("\n");
				output_writer.write(Integer.toString(width));
				output_writer.write("\n");
				output_writer.write(Integer.toString(height));
				output_writer.write("\n");
				output_writer.write(shared_preferences.getString("touch_orientation_offset", "1"));
				output_writer.write("\n");
				// The stored value is compared with the localized always_on and always_off strings
				// and written as 1 or 0 on a match. Any other value is written as is.
				String mouse_toggle = shared_preferences.getString("mouse_toggle", context.getString(R.string.always_off));
				if(mouse_toggle.equals(context.getString(R.string.always_on)))
					output_writer.write("1");
				else if(mouse_toggle.equals(context.getString(R.string.always_off)))
					output_writer.write("0");
				else
					output_writer.write(mouse_toggle);
				output_writer.write("\n");
				output_writer.write(shared_preferences.getString("mouse_stick", "1"));
				output_writer.write("\n");
				output_writer.write(shared_preferences.getString("left_mouse_button", "R1"));
				output_writer.write("\n");
				if(shared_preferences.getBoolean("left_mouse_touch", false))
					output_writer.write("1");
				else
					output_writer.write("0");
				output_writer.write("\n");
				output_writer.write(shared_preferences.getString("right_mouse_button", "R2"));
				output_writer.write("\n");
				output_writer.write(Integer.toString(shared_preferences.getInt("mouse_speed", 50)));
				output_writer.write("\n");
				// When the touchpad is disabled, 0 is written instead of the stored mode.
				if(shared_preferences.getBoolean("touchpad_enabled", true))
					output_writer.write(shared_preferences.getString("touchpad_mode", "1"));
				else
					output_writer.write("0");
				output_writer.write("\n");
				// The localized "none" entry is written as 0. Any other selection is written as
				// stored.
				String app_toggle = shared_preferences.getString("app_toggle", context.getString(R.string.none));
				if(app_toggle.equals(context.getString(R.string.none)))
					output_writer.write("0");
				else
					output_writer.write(app_toggle);
				output_writer.write("\n");
			}
			finally
			{
				// The writer is flushed before the lock is released. IOExceptions are then
				// swallowed below, so a failed write can leave a partial settings.dat without
				// telling the caller.
				output_writer.flush();
				lock.release();
				output_writer.close();
			}
		}
		catch(FileNotFoundException e)
		{

		}
		catch(IOException e)
		{

		}
	}
	
	/**
	 * Writes the 23 gamepad_* preferences to gamepad.dat as decimal integers, one per line, in the
	 * same slot order as .pad files. Each value must parse with Integer.decode. A
	 * NumberFormatException is not caught and ends the call before the file is opened.
	 */
	public static synchronized void writeGamepadFile(Context context)
	{
		final int gamepad_bytes = 23;
		int[] mapping = new int[gamepad_bytes];

		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Integer.decode accepts hex and leading-zero octal as well as decimal. For example,
		// "0x10" becomes 16 and "010" becomes 8.
		mapping[0] = Integer.decode(shared_preferences.getString("gamepad_select", "-1"));
		mapping[1] = Integer.decode(shared_preferences.getString("gamepad_l3", "-1"));
		mapping[2] = Integer.decode(shared_preferences.getString("gamepad_r3", "-1"));
		mapping[3] = Integer.decode(shared_preferences.getString("gamepad_start", "-1"));
		mapping[4] = Integer.decode(shared_preferences.getString("gamepad_up", "-1"));
		mapping[5] = Integer.decode(shared_preferences.getString("gamepad_right", "-1"));
		mapping[6] = Integer.decode(shared_preferences.getString("gamepad_down", "-1"));
		mapping[7] = Integer.decode(shared_preferences.getString("gamepad_left", "-1"));
		mapping[8] = Integer.decode(shared_preferences.getString("gamepad_l2d", "-1"));
		mapping[9] = Integer.decode(shared_preferences.getString("gamepad_r2d", "-1"));
		mapping[10] = Integer.decode(shared_preferences.getString("gamepad_l1", "-1"));
		mapping[11] = Integer.decode(shared_preferences.getString("gamepad_r1", "-1"));
		mapping[12] = Integer.decode(shared_preferences.getString("gamepad_triangle", "-1"));
		mapping[13] = Integer.decode(shared_preferences.getString("gamepad_circle", "-1"));
		mapping[14] = Integer.decode(shared_preferences.getString("gamepad_cross", "-1"));
		mapping[15] = Integer.decode(shared_preferences.getString("gamepad_square", "-1"));
		mapping[16] = Integer.decode(shared_preferences.getString("gamepad_power", "-1"));
		mapping[17] = Integer.decode(shared_preferences.getString("gamepad_a1x", "-1"));
		mapping[18] = Integer.decode(shared_preferences.getString("gamepad_a1y", "-1"));
		mapping[19] = Integer.decode(shared_preferences.getString("gamepad_a2x", "-1"));
		mapping[20] = Integer.decode(shared_preferences.getString("gamepad_a2y", "-1"));
		mapping[21] = Integer.decode(shared_preferences.getString("gamepad_ltrigger", "-1"));
		mapping[22] = Integer.decode(shared_preferences.getString("gamepad_rtrigger", "-1"));

		// A trigger value below -1 carries a flag in its sign. For example, "-5" is written as 5
		// and the digital L2 slot (index 8) is forced to -1. A value of exactly -1 passes through
		// unchanged.
		if (mapping[21] < -1)
		{
			mapping[21] = -mapping[21];
			mapping[8] = -1;
		}
		// The same rule applies to the right trigger and the digital R2 slot (index 9).
		if (mapping[22] < -1)
		{
			mapping[22] = -mapping[22];
			mapping[9] = -1;
		}

		File file = context.getFileStreamPath("gamepad.dat");
		try
		{
			FileOutputStream output_file = new FileOutputStream(file);
			FileLock lock = output_file.getChannel().lock();
			OutputStreamWriter output_writer = null;
			try
			{
				output_writer = new OutputStreamWriter(output_file);

				// gamepad_bytes sets the number of output lines to match the 23 slots filled
				// above.
				for(int i = 0; i < gamepad_bytes; i++)
				{
					output_writer.write(Integer.toString(mapping[i]));
					output_writer.write("\n");
				}
			}
			finally
			{
				output_writer.flush();
				lock.release();
				output_writer.close();
			}
		}
		catch(FileNotFoundException e)
		{

		}
		catch(IOException e)
		{

		}
	}
	
	/**
	 * True only for an array of exactly six bytes with at least one non-zero byte. Arrays of any
	 * other length, and the all-zero result parseMacAddress returns on failure, both give false.
	 */
	public static boolean hasNonZeroByte(byte[] bd_address)
	{
		if(bd_address.length == 6)
			for(int i = 0; i < 6; i++)
				if(bd_address[i] != 0)
					return true;
		return false;
	}
	
	/**
	 * Parses a colon-separated hex address into six bytes. For example, "12:34:56:78:9A:BC" gives
	 * 0x12, 0x34, 0x56, 0x78, 0x9A and 0xBC. Any input that isn't exactly 12 hex digits once the
	 * colons are removed, such as one using dashes, returns six zero bytes.
	 */
	public static byte[] parseMacAddress(String address)
	{
		byte[] address_bytes = new byte[] {0, 0, 0, 0, 0, 0};
		String hex_address = address.replaceAll(":", "");
		if(hex_address.length() == 12)
			for(int i = 0; i < 12; i += 2)
			{
				int leftValue = Character.digit(hex_address.charAt(i), 16);
				int rightValue = Character.digit(hex_address.charAt(i + 1), 16);
				// Character.digit returns -1 for a non-hex character, and any such character makes
				// the whole result all zeros.
				if(leftValue < 0 || leftValue > 15 || rightValue < 0 || rightValue > 15)
					return new byte[] {0, 0, 0, 0, 0, 0};
				else
					address_bytes[i / 2] = (byte)((leftValue << 4) + rightValue);
			}
		return address_bytes;
	}
	
	/**
	 * Fills key_code_labels from the two parallel resource arrays, then fills key_name_codes from
	 * the system key layout file. It returns true when it skips the work or finishes it, and false
	 * on any exception. A failure still leaves key_code_labels filled, so the next call returns
	 * true at the first check without rereading the layout.
	 */
	public static boolean loadKeyCodes(Context context)
	{
		if(!FileUtils.key_code_labels.isEmpty())
			return true;
		
		Resources Res = context.getResources();
		String[] list_key = Res.getStringArray(R.array.controller_mapping_labels);
		String[] list_value = Res.getStringArray(R.array.controller_mapping_values);
		for(int i = 0; i < list_key.length; i++)
			FileUtils.key_code_labels.put(Integer.parseInt(list_value[i]), list_key[i]);
		
		// Generic.kl is preferred, and qwerty.kl is used only when Generic.kl doesn't exist. If
		// neither can be opened, the catch returns false.
		String keymap_file = "/system/usr/keylayout/Generic.kl";
		if(!(new File(keymap_file)).exists())
		{
			keymap_file = "/system/usr/keylayout/qwerty.kl";
		}
		try(FileInputStream input_file = new FileInputStream(keymap_file))
		{
			DataInputStream input_data = new DataInputStream(input_file);
			BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(input_data));
			String strLine;
			while((strLine = buffered_reader.readLine()) != null)
			{
				// For example, the line "key 103 DPAD_UP" splits into three parts and stores
				// DPAD_UP mapped to 103. A line with leading whitespace gets an empty first part
				// and is skipped. A non-numeric second field throws, which ends the read and
				// returns false.
				String[] lineParts = strLine.split("\\s+");
				if(lineParts.length >= 3)
					if(lineParts[0].equals("key"))
						FileUtils.key_name_codes.put(lineParts[2], Integer.parseInt(lineParts[1]));
			}
			input_data.close();		
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Returns display names for key_codes from the layout file at this fixed path. It uses
	 * localized button_labels where they exist and raw layout names otherwise, and falls back to
	 * default_key_names entry by entry. default_key_names must be at least as long as key_codes.
	 * If the file can't be read, the default_key_names array itself is returned.
	 */
	public static String[] mapKeyLabels(Context context, String[] key_codes, String[] default_key_names)
	{
		if(FileUtils.button_labels.isEmpty())
		{
			FileUtils.button_labels.put("DPAD_UP", context.getString(R.string.controller_up));
			FileUtils.button_labels.put("DPAD_RIGHT", context.getString(R.string.controller_right));
			FileUtils.button_labels.put("DPAD_DOWN", context.getString(R.string.controller_down));
			FileUtils.button_labels.put("DPAD_LEFT", context.getString(R.string.controller_left));
			FileUtils.button_labels.put("BUTTON_SELECT", context.getString(R.string.controller_select));
			FileUtils.button_labels.put("BUTTON_START", context.getString(R.string.controller_start));
			FileUtils.button_labels.put("BUTTON_A", context.getString(R.string.controller_a));
			FileUtils.button_labels.put("BUTTON_B", context.getString(R.string.controller_b));
			FileUtils.button_labels.put("BUTTON_X", context.getString(R.string.controller_x));
			FileUtils.button_labels.put("BUTTON_Y", context.getString(R.string.controller_y));
			FileUtils.button_labels.put("BUTTON_L1", context.getString(R.string.controller_l1));
			FileUtils.button_labels.put("BUTTON_R1", context.getString(R.string.controller_r1));
			FileUtils.button_labels.put("BUTTON_L2", context.getString(R.string.controller_l2));
			FileUtils.button_labels.put("BUTTON_R2", context.getString(R.string.controller_r2));
			FileUtils.button_labels.put("BUTTON_THUMBL", context.getString(R.string.controller_lthumb));
			FileUtils.button_labels.put("BUTTON_THUMBR", context.getString(R.string.controller_rthumb));
			FileUtils.button_labels.put("BUTTON_1", context.getString(R.string.controller_button1));
			FileUtils.button_labels.put("BACK", context.getString(R.string.controller_back));
			FileUtils.button_labels.put("HOME", context.getString(R.string.controller_home));
		}

		String[] key_names = new String[key_codes.length];
		String keylayout_file = "/system/usr/keylayout/Vendor_054c_Product_0268.kl";
		// Unlike button_labels, key_map is rebuilt from the file on every call.
		HashMap<Integer, String> key_map = new HashMap<Integer, String>();

		try(FileInputStream input_file = new FileInputStream(keylayout_file))
		{
			DataInputStream input_data = new DataInputStream(input_file);
			BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(input_data));
			String strLine;
			while((strLine = buffered_reader.readLine()) != null)
			{
				String[] lineParts = strLine.split("\\s+");

				if(lineParts.length >= 3)
					if(lineParts[0].equals("key"))
						key_map.put(Integer.decode(lineParts[1]), lineParts[2]);
			}
			input_data.close();
		}
		catch(Exception e)
		{
			return default_key_names;
		}
		// This loop runs outside the try, so a key code that Integer.decode can't parse throws to
		// the caller. For example, if key_codes holds "304" and the file has "key 304 BUTTON_A",
		// the result is the localized controller_a string.
		for(int i = 0; i < key_codes.length; i++)
		{
			key_names[i] = key_map.get(Integer.decode(key_codes[i]));

			if(key_names[i] == null)
				key_names[i] = default_key_names[i];
			else
			{
				String overriden_name = FileUtils.button_labels.get(key_names[i]);
				if(overriden_name != null)
					key_names[i] = overriden_name;
			}
		}
		return key_names;
	}
	
	/**
	 * Returns a new list of the enabled profiles whose applicationName equals the package, in the
	 * shared list's current order. The list is empty when nothing matches.
	 */
	public static List<Profile> getProfilesForApplication(String application_package)
	{
		List<Profile> app_profiles = new ArrayList<Profile>();
		for(int i = 0; i < FileUtils.profiles.size(); i++)
		{
			Profile profile = FileUtils.profiles.get(i);
			if(profile.applicationName != null && profile.isEnabled && profile.applicationName.equals(application_package))
				app_profiles.add(profile);
		}
		return app_profiles;
	}
	
	/**
	 * Writes controller_<n>.dat as 25 lines. Slots 0 to 16 use the gamepad.dat order, with analog1
	 * and analog2 in the slots where gamepad.dat keeps l3 and r3, and slots 17 to 24 hold the
	 * analog directions. Each preference must be a decimal integer, since a NumberFormatException
	 * here is not caught.
	 */
	public static synchronized void exportControllerMap(Context context, int controller)
	{
		String map_file_name = "controller_" + controller + ".dat";
		int[] key_code_array = new int[25];
		
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		key_code_array[7] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_left", "-1"));
		key_code_array[5] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_right", "-1"));
		key_code_array[4] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_up", "-1"));
		key_code_array[6] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_down", "-1"));
		key_code_array[0] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_select", "-1"));
		key_code_array[16] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_power", "-1"));
		key_code_array[3] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_start", "-1"));
		key_code_array[15] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_square", "-1"));
		key_code_array[12] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_triangle", "-1"));
		key_code_array[13] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_circle", "-1"));
		key_code_array[14] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_cross", "-1"));
		key_code_array[10] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_l1", "-1"));
		key_code_array[8] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_l2", "-1"));
		key_code_array[11] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_r1", "-1"));
		key_code_array[9] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_r2", "-1"));
		key_code_array[1] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_analog1", "-1"));
		key_code_array[2] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_analog2", "-1"));
		key_code_array[17] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_analog1_left", "-1"));
		key_code_array[18] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_analog1_right", "-1"));
		key_code_array[19] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_analog1_up", "-1"));
		key_code_array[20] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_analog1_down", "-1"));
		key_code_array[21] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_analog2_left", "-1"));
		key_code_array[22] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_analog2_right", "-1"));
		key_code_array[23] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_analog2_up", "-1"));
		key_code_array[24] = Integer.parseInt(shared_preferences.getString("controller" + controller + "_analog2_down", "-1"));
		
		// When use_uinput is on, each Android key code is translated through key_code_labels and
		// then key_name_codes before it is written. Both maps must already be filled by
		// loadKeyCodes.
		boolean device_mode = shared_preferences.getBoolean("use_uinput", false);
	
		File file = context.getFileStreamPath(map_file_name);
		try
		{
			FileOutputStream output_file = new FileOutputStream(file);
			FileLock lock = output_file.getChannel().lock();
			OutputStreamWriter output_writer = null;
			try
			{
				output_writer = new OutputStreamWriter(output_file);
				
				for(int i = 0; i < key_code_array.length; i++)
				{
					int array_key = 0;
					if(device_mode)
					{
						// For example, if key_code_labels maps 19 to DPAD_UP and key_name_codes
						// maps DPAD_UP to 103, then 103 is written. Any miss, including an unset
						// -1, writes 0.
						int keycode = key_code_array[i];
						String key_name = key_code_labels.get(keycode);
						if(key_name != null && key_name_codes.containsKey(key_name))
							array_key = key_name_codes.get(key_name);
					}
					else
						array_key = key_code_array[i];
					output_writer.write(Integer.toString(array_key));
					output_writer.write("\n");
				}
			}
			finally
			{
				output_writer.flush();
				lock.release();
				output_writer.close();
			}
		}
		catch(FileNotFoundException e)
		{

		}
		catch(IOException e)
		{

		}
	}
	
	/**
	 * Copies the content behind the Uri into destination, overwriting it, and passes any
	 * IOException to the caller.
	 */
	public static void copyUriToFile(Context context, Uri source, File destination) throws IOException
	{
		InputStream inputStream = context.getContentResolver().openInputStream(source);
		OutputStream outputStream = new FileOutputStream(destination);

		byte[] buffer = new byte[1024];

		int length;
		// read returns -1 at end of stream. Only the first length bytes of a partly filled last
		// chunk are written.
		while((length = inputStream.read(buffer))!= -1)
		{
			outputStream.write(buffer, 0, length);
		}
		inputStream.close();
		outputStream.flush();
		outputStream.close();
	}
}
