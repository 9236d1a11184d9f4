/*
 * Records, in the app's shared preferences, whether each tooltip has been shown, keyed by the
 * string constants below. A single instance is created when the class loads. Keys read as false
 * until setTooltipShowed stores true.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmevel.EumakhApplication;
import com.melmevel.R;

public class TooltipUtils {
	
	/**
	 * Built when the class is first loaded, so the application context must already be available
	 * then; otherwise preferences stays null.
	 */
	private static TooltipUtils instance = new TooltipUtils();
	
	private SharedPreferences preferences = null;
	
	public static final String PREF_KEY_TOOLTIP_SHOWED_SWIPE_LEFT_TO_DISCUSSION = "tooltip_swipe_to_discussion";
	public static final String PREF_KEY_TOOLTIP_SHOWED_SWIPE_LEFT_TO_ARTICLE = "tooltip_swipe_to_next_article";
	public static final String PREF_KEY_TOOLTIP_SHOWED_CREATE_DISCUSSION = "tooltip_create_discussion";
	
	private TooltipUtils() {
		Context context = EumakhApplication.getContext();
		if (context == null || context.getString(R.string.preference_file_name) == null) {
			return;
		}
		
		preferences = context.getSharedPreferences(
				context.getString(R.string.preference_file_name),
				Context.MODE_PRIVATE);
	}
	
	public static boolean getTooltipShowed(String key) {
		return instance.preferences.getBoolean(key, false);
	}

	public static void setTooltipShowed(String key) {
		SharedPreferences.Editor editor = instance.preferences.edit();
		editor.putBoolean(key, true);
		// commit writes the flag synchronously before returning.
		editor.commit();
	}
}
