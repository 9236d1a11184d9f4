/*
 * Keeps app settings in a private SharedPreferences file: a launch counter, the content language
 * and the notification time, caching each in a field after the first read. A single instance is
 * built eagerly from the application context when the class loads, and callers reach it through
 * getInstance. Language and time are stored as strings that must match entries of resource arrays.
 * The notification dialog persists the chosen time and passes it as an integer to
 * EumakhApi.updateNotificationTimeInThread.
 */
package com.melmevel.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;

import java.util.Locale;

public class SettingsUtils {
	private static SettingsUtils instance = new SettingsUtils(EumakhApplication.getContext());
	private Context context;
	private SharedPreferences preferences;
	private String currentContentLanguage;
	private String currentNotificationTime;
	private static String PREF_LAUNCH_TIMES_KEY = "launch_times";
	/**
	 * -1 marks the counter as not yet read in this process.
	 */
	private int launchTimes = -1;
	
	public static SettingsUtils getInstance() {
		return instance;
	}
	
	private SettingsUtils(Context c) {
		context = c;
		// With a null context, preferences stays null and every method that reads or writes
		// preferences would fail, so the application context must exist when this class first
		// loads.
		if (c != null && c.getString(R.string.preference_file_name) != null) {
			preferences = c.getSharedPreferences(c.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * Returns the launch count from before this launch and caches it. The stored value increases
	 * only while it is below 2: the first launch returns 0 and stores 1, the second returns 1 and
	 * stores 2, and later launches return 2 without writing.
	 */
	public int getPrevLaunchTimes() {
		if (launchTimes != -1) {
			return launchTimes;
		} else {
			launchTimes = preferences.getInt(PREF_LAUNCH_TIMES_KEY, 0);
			if (launchTimes < 2) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(PREF_LAUNCH_TIMES_KEY, launchTimes+1);
				editor.commit();
			}
			return launchTimes;
		}
	}
	
	/**
	 * Takes the entry whose value equals the device language, falling back to index 0 (a device in
	 * "fr" with no "fr" value gets the first entry). It persists that value and returns the
	 * display name at the same index, so both arrays must stay parallel.
	 */
	private String setDefaultContentLanguage() {
		String lan = Locale.getDefault().getLanguage();
		int pos = 0;
		String[] values = context.getResources().getStringArray(R.array.content_language_entry_values);
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(lan)) {
				pos = i;
				break;
			}
		}
		currentContentLanguage = values[pos];
		setLanguagePref();
		String[] entries = context.getResources().getStringArray(R.array.content_language_entries);
		return entries[pos];
	}
	
	public String getCurrentContentLanguage() {
		if (currentContentLanguage == null) {
			// If nothing is stored, the device language is cached but not written to preferences.
			currentContentLanguage = preferences.getString(context.getString(R.string.settings_content_language_key), null);
			if (currentContentLanguage == null) {
				currentContentLanguage = Locale.getDefault().getLanguage();
			}
		}
		return currentContentLanguage;
	}
	
	public void refreshCurrentContentLanguage() {
		// Can set the cache to null; the next getCurrentContentLanguage call then falls back to
		// the device language.
		currentContentLanguage = preferences.getString(context.getString(R.string.settings_content_language_key), null);
	}
	
	public void updateCurrentContentLanguage(String currentLanguage) {
		// Updates only the cache; setLanguagePref must follow to persist the value.
		currentContentLanguage = currentLanguage;
	}
	
	public void setLanguagePref() {	    
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putString(context.getString(R.string.settings_content_language_key), currentContentLanguage);
	    editor.commit();
	}
	
	private String getCurrentNotificationTime() {
		if (currentNotificationTime == null) {
			currentNotificationTime = preferences.getString(context.getString(R.string.settings_notification_time_key), null);
		}
		return currentNotificationTime;
	}
	
	/**
	 * pos stays -1 (nothing checked) when no time is stored or it is not among the entry values.
	 * The dialog needs the showing activity's window, so it is built on that activity.
	 */
	public void displayNotificationTimeSelectingDialog(Context activity) {
		final String time = getCurrentNotificationTime();
		int pos = -1;
		final String[] values = context.getResources().getStringArray(R.array.notification_time_entry_values);
		if (time != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(time)) {
					pos = i;
					break;
				}
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.settings_notification_time_list_title)
			.setSingleChoiceItems(R.array.notification_time_entries, pos, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					// A tap updates the cache at once, before Confirm, which is why Cancel has to
					// restore it.
					currentNotificationTime = values[which];
				}
			})
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int id) {
					// Still null when nothing was stored and nothing was tapped, and then Confirm
					// does nothing.
					if (currentNotificationTime != null) {
						setNotificationTimePref();
						// Entry values must be integer strings, or parseInt throws
						// NumberFormatException.
						new EumakhApi().updateNotificationTimeInThread(Integer.parseInt(currentNotificationTime));
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int id) {
    				// Restores the value read when the dialog opened.
    				currentNotificationTime = time;
				}
			})
			.create()
			.show();
	}
	
	private void setNotificationTimePref() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(context.getString(R.string.settings_notification_time_key), currentNotificationTime);
		editor.commit();
	}
	
}
