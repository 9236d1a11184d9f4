/*
 * Static feature helpers. Per-feature "new" flags live in the app's private SharedPreferences
 * file. Other checks read a resource string or the package name, and a dialog lets the user ask
 * for a feature. Filter ids and names come from either the custom or the default string arrays,
 * chosen by the has_custom_filter boolean resource.
 */
package com.melmevel.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.melmevel.R;

import java.util.ArrayList;

public class FeatureUtils {
	/**
	 * These values are the preference keys passed to getIsFeatureNew and setIsFeatureNew.
	 */
	public static final String FEATURE_CHAT = "feature_chat";
	public static final String FEATURE_LYRIC = "feature_lyric";

	public static boolean getIsFeatureNew(Context context, String feature) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		// A key that was never written defaults to true, so a feature counts as new until
		// setIsFeatureNew stores false.
		return prefs.getBoolean(feature, true);
	}
	
	public static void setIsFeatureNew(Context context, String feature, boolean isNew) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(feature, isNew);
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		editor.commit();
	}
	
	/**
	 * Returns true only when the whats_new_feature_done string resource reads exactly "DONE".
	 */
	public static boolean checkFeatureDone(Context context){
		String checkFeatureDone = context.getResources().getString(R.string.whats_new_feature_done);
		if(checkFeatureDone != "" && checkFeatureDone.equals("DONE")){
			return true;
		}
		return false;
	}
	
	public static boolean checkHappyCardOpen(Context context){
		String packageName = context.getPackageName();
		// indexOf matches the prefix anywhere in the package name, not only at its start.
		int index = packageName.indexOf("com.eumakh");
		if(index != -1){
			return true;
		}
		return false;
	}
	
	// Display hurry confirm dialog with some custom message for each feature
	static public void showHurryDialog(final Context activity, String featureName) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		// feature_hurry is a format string whose placeholder receives featureName.
		String message = String.format(activity.getString(R.string.feature_hurry), featureName);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setPositiveButton(activity.getString(R.string.feature_hurry_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Toast toast = Toast.makeText(activity, activity.getString(R.string.feature_hurry_confirm), 
						Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		// The empty listener adds no action; tapping the button only dismisses the dialog.
		dialog.setNegativeButton(activity.getString(R.string.deny), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
			}
		});
		dialog.create();
		dialog.show();
	}
	
	public static boolean isNewsApp(Context context) {
		String appId = context.getString(R.string.app_id);
		// A news app is one whose app_id starts with the "com.melmevel.news." prefix.
		return appId.startsWith("com.melmevel.news.");
	}
	
	/**
	 * An out-of-range position or a missing resource is caught and "" is returned. For example,
	 * with a three-entry array, position 5 throws ArrayIndexOutOfBoundsException, which is caught.
	 */
	public static String getFilterItemById(Context context, int position) {
		String filterId = "";
		try {
			if (context.getResources().getBoolean(R.bool.has_custom_filter)) {
				filterId = context.getResources().getStringArray(R.array.custom_filter_list_id)[position];
			} else {
				filterId = context.getResources().getStringArray(R.array.feed_filter_list_id)[position];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return filterId;
	}
	
	/**
	 * Uses the same array choice and error handling as getFilterItemById. The same position in the
	 * name and id arrays pairs a name with its id.
	 */
	public static String getFilterItemByName(Context context, int position) {
		String filterName = "";
		try {
			if (context.getResources().getBoolean(R.bool.has_custom_filter)) {
				filterName = context.getResources().getStringArray(R.array.custom_filter_list_name)[position];
			} else {
				filterName = context.getResources().getStringArray(R.array.feed_filter_list_name)[position];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return filterName;
	}
	
	/**
	 * Unlike the single-item getters, this method catches nothing, so a missing resource throws to
	 * the caller.
	 */
	public static ArrayList<String> getFilterItemListId(Context context) {
		ArrayList<String> arrFilterItems = new ArrayList<String>();
		String[] sFilterItems;
		if (context.getResources().getBoolean(R.bool.has_custom_filter)) {
			sFilterItems = context.getResources().getStringArray(R.array.custom_filter_list_id);
		} else {
			sFilterItems = context.getResources().getStringArray(R.array.feed_filter_list_id);
		}
		for(String item:sFilterItems) {
			arrFilterItems.add(item);
		}
		return arrFilterItems;
	}
	
	public static ArrayList<String> getFilterItemList(Context context) {
		ArrayList<String> arrFilterItems = new ArrayList<String>();
		String[] sFilterItems;
		if (context.getResources().getBoolean(R.bool.has_custom_filter)) {
			sFilterItems= context.getResources().getStringArray(R.array.custom_filter_list_name);
		} else {
			sFilterItems= context.getResources().getStringArray(R.array.feed_filter_list_name);
		}	
		for(String item:sFilterItems) {
			arrFilterItems.add(item);
		}
		return arrFilterItems;
	}
	
}
