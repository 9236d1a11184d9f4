/*
 * Points the preference screen at the app's named preference file and listens to that file from
 * onCreate until onDestroy. A content-language change refreshes SettingsUtils's language and then,
 * if a CategoryFlipFragment instance exists, reloads its feeds with the refresh load type. A
 * notification-time change is parsed as an integer and sent through EumakhApi's threaded update.
 */
package com.melmevel.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.utils.SettingsUtils;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

/**
 * Notification and content-language settings, kept in the app's preference file. A new language
 * reloads the feed; a new notification time is sent to the server.
 */
public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.settings_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must run before addPreferencesFromResource so the inflated preferences read and write
		// this file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(getString(R.string.preference_file_name));
		addPreferencesFromResource(R.xml.settings);
		// The listener is removed from the same SharedPreferences in onDestroy, which keeps the
		// activity from being called after it is gone.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		Analytics.onCreate(this);
		EumakhApi.track("Viewed settings");
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/** Runs after the new value is stored, so SettingsUtils reads it back. */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (key.equals(getString(R.string.settings_content_language_key))) {
			// Refreshing first means the feed reload below already uses the new language.
			SettingsUtils.getInstance().refreshCurrentContentLanguage();
			// The fragment is reached through a static accessor and may be null when no feed
			// screen exists; then only the setting is refreshed.
			if (CategoryFlipFragment.getInstance() != null) {
				CategoryFlipFragment.getInstance().loadFeeds(CategoryFlipFragment.FEED_LOAD_TYPE_REFRESH);
			}
		} else if (key.equals(getString(R.string.settings_notification_time_key))) {
			// The time is stored as a string; parseInt throws NumberFormatException if it is not a
			// whole number.
			new EumakhApi().updateNotificationTimeInThread(Integer.parseInt(preferences.getString(key, null)));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}

	@Override
	protected void onPause() {
		Analytics.activityPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.activityResume(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen; every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
