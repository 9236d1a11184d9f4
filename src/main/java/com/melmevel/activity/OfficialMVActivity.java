/*
 * Screen titled from menu_official_mvs, which replaces the Sherlock action bar with an
 * ActionBarFragment and forwards each lifecycle step to Segment Analytics. setupActionBar hides
 * the built-in bar, places the fragment in actionbar_container, and registers a callback that sets
 * the title, title-only mode and a back button that finishes the activity.
 */
package com.melmevel.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.ActionBarFragment;
import com.melmevel.widget.ActionBar;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

public class OfficialMVActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.official_mv_activity);
		
		setupActionBar();
		
		Analytics.onCreate(this);
		
		/*
		 ANALYTICS RELATED CODE
		 */
		
		EumakhApi.track("Viewed Official MV");
		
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
	
	private void setupActionBar() {
		getSupportActionBar().hide();
		final ActionBarFragment abFragment = new ActionBarFragment();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// commit is asynchronous, so the bar is configured inside the settings callback rather
		// than here, where the fragment may not have been attached yet.
		ft.replace(R.id.actionbar_container, abFragment).commit();
		
		ActionBarFragment.ActionBarSettings abSettings = new ActionBarFragment.ActionBarSettings() {
			@Override
			public void setupActionBar() {
				ActionBar mActionBar = abFragment.getActionBar();
				
				mActionBar.setTitle(getResources().getString(R.string.menu_official_mvs));
				
				mActionBar.setActionCode(ActionBar.ACTION_TYPE.SHOW_TITLE);
				
				mActionBar.setBackButton(new View.OnClickListener() { 
					@Override
					public void onClick(View view) {
						finish();
					}				
				});
			}			
		};
		
		abFragment.addActionBarSettings(abSettings);
	}
}
