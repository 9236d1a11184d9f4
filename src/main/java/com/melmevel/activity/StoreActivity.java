/*
 * Sets the action bar title by formatting menu_store with artist_name, adds InAppUpgradeFragment
 * as the whole content view on first creation, and forwards lifecycle callbacks to Analytics. Up
 * finishes the activity.
 */
package com.melmevel.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.InAppUpgradeFragment;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

/**
 * Hosts the store grid (InAppUpgradeFragment) as the whole screen.
 */
public class StoreActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(String.format(getString(R.string.menu_store), getString(R.string.artist_name)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only on first creation: after a recreation the fragment manager restores the earlier
		// fragment itself, and adding again would place a second copy on top.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new InAppUpgradeFragment()).commit();
		}

		Analytics.onCreate(this);
		EumakhApi.track("Viewed store");
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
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
		if (item.getItemId() == android.R.id.home) {
			// Every item is reported as handled, even if it is not Up.
			finish();
		}
		return true;
	}
}
