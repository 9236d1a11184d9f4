/*
 * Shows the fan tweets screen. It hides the Sherlock action bar and places an ActionBarFragment
 * into actionbar_container. It then registers a settings callback that gives that bar a title and
 * a back button. A "Viewed Fan Tweets" event is tracked, and each lifecycle callback is forwarded
 * to Analytics.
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

import io.segment.android.Analytics;

public class FanTweetsActivity extends SherlockFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fan_tweets_activity);
		setupActionBar();
		EumakhApi.track("Viewed Fan Tweets");

		Analytics.onCreate(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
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
	protected void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}

	private void setupActionBar() {
		/** Hide old actionbar */
		getSupportActionBar().hide();

		/** Setup new actionbar */
		final ActionBarFragment abFragment = new ActionBarFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.actionbar_container, abFragment).commit();

		// commit() only schedules the transaction, so the title and back button are handed to the
		// fragment as a callback instead of being applied here.
		ActionBarFragment.ActionBarSettings abSettings = new ActionBarFragment.ActionBarSettings() {
			@Override
			public void setupActionBar() {
				ActionBar mActionBar = abFragment.getActionBar();
				mActionBar.setTitle(getResources().getString(R.string.menu_fan_tweets));
				mActionBar.setActionCode(ActionBar.ACTION_TYPE.SHOW_TITLE);
				mActionBar.setBackButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Finishes with the default window transition; no custom animation is set.
						FanTweetsActivity.this.finish();
					}
				});
			}
		};
		abFragment.addActionBarSettings(abSettings);
	}
}
