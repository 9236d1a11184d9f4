/*
 * Builds a newline-separated list of feature lines from whats_new_feature_item, clears the "new"
 * flag in FeatureUtils for each feature it lists, and shows the text. back(View) and the Up button
 * both just finish the activity, and the lifecycle callbacks forward to Analytics.
 */
package com.melmevel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.utils.FeatureUtils;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

/**
 * Opened from a "feature" push: lists the new features (chat, and lyrics once that feature is
 * done) and marks them as seen.
 */
public class WhatsNewActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new_activity);
		getSupportActionBar().setTitle(R.string.whats_new_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Chat is always listed, and its flag is cleared each time the screen opens.
		String features = getString(R.string.whats_new_feature_item, getString(R.string.menu_sone_chat));
		FeatureUtils.setIsFeatureNew(this, FeatureUtils.FEATURE_CHAT, false);
		// Lyrics are listed and cleared only when checkFeatureDone is true, so otherwise the lyric
		// feature keeps its "new" flag for a later visit.
		if (FeatureUtils.checkFeatureDone(this)) {
			// The leading newline puts each feature on its own line, e.g. two lines when both
			// features are listed.
			features += "\n" + getString(R.string.whats_new_feature_item, getString(R.string.menu_lyrics));
			FeatureUtils.setIsFeatureNew(this, FeatureUtils.FEATURE_LYRIC, false);
		}
		((TextView) findViewById(R.id.whats_new_features)).setText(features);

		Analytics.onCreate(this);
		EumakhApi.track("Viewed what's new");
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
	}

	public void back(View view) {
		finish();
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
			finish();
		}
		return true;
	}
}
