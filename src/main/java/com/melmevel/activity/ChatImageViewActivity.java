/*
 * Shows the images of a chat message full screen, one zoomable ImageFragment per page, in the
 * order of the URL list passed in the intent. The pager opens at the tapped image's index and the
 * adapter makes each page's fragment on demand from its URL. The remaining methods report the
 * screen's lifecycle to analytics, and the home button closes it.
 */
package com.melmevel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.ImageFragment;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

import java.util.ArrayList;

/**
 * Pages through a chat message's images, each a zoomable ImageFragment, starting at the tapped one.
 */
public class ChatImageViewActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The list must be in the intent; the adapter's page count and each page's URL both come
		// from it.
		final ArrayList<String> urls = getIntent().getStringArrayListExtra("image_urls_list");
		ViewPager pager = (ViewPager) findViewById(R.id.imageViewPager);
		// A state pager adapter can drop fragments of pages far off screen and rebuild them from
		// the URL argument.
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putString(ImageFragment.IMAGE_URL, urls.get(position));
				ImageFragment fragment = new ImageFragment();
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return urls.size();
			}
		});
		// Opens at the tapped image, or the first when no position was passed.
		pager.setCurrentItem(getIntent().getIntExtra("position_in_list", 0));

		Analytics.onCreate(this);
		EumakhApi.track("Viewed chat images");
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
			finish();
		}
		return true;
	}
}
