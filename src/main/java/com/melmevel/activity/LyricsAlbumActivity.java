/*
 * Shows the lyrics album list in a layout with a Sherlock action bar that displays a title and an
 * Up arrow. onCreate tracks a "Viewed Lyric Album List" event, logs how many milliseconds creation
 * took, and sends a remarketing ping. The screen enters by sliding in from the bottom while the
 * previous one fades out. The Up button and the back key both lead to setBackAnimation, which
 * finishes with the mirrored fade-in and slide-out-bottom pair.
 */
package com.melmevel.activity;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

public class LyricsAlbumActivity extends SherlockFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Long startTime = System.currentTimeMillis();
		Log.d("LyricsAlbumActivity", "Lyrics activity creating");
		// Set here so the screen opens with the slide-in-bottom and fade-out pair.
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

		setContentView(R.layout.lyrics_album_activity);
		
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String title = this.getResources().getString(R.string.activity_lyrics);
		getSupportActionBar().setTitle(title);
		Analytics.onCreate(this);
		EumakhApi.track("Viewed Lyric Album List");
		Long endTime = System.currentTimeMillis();
		Log.d("LyricsAlbumActivity","Lyrics activity done creating, time used=" + Long.toString((endTime-startTime)) + "ms");
		
		/*
		 * Conversion code for advertising
		 */
	
		GoogleConversionPing.recordRemarketingPing(
				  this.getApplicationContext(),
				  "YOUR_CONVERSION_ID",
				  "YOUR_CONVERSION_LABEL",
				  this.getClass().getSimpleName(),
				  null);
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
			/* UP button in abs */
			this.setBackAnimation();
		}

		// Returns true for every item, not just home, so any menu selection counts as handled.
		return true;
	}

	@Override
	public void onBackPressed() {
		this.setBackAnimation();
	}
	
	/**
	 * Shared exit for the Up button and the back key; the transition is set after finish so it
	 * applies to the closing screen.
	 */
	private void setBackAnimation(){
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
	}	
}
