package com.melmevel.utils;

import android.app.Activity;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.melmevel.R;

/**
 * Banner listener of a screen with an R.id.adView: hides the banner when no ad comes and records a
 * click when the ad takes the user out of the app.
 */
public class AdViewListener implements AdListener {

	private Activity activity;

	public AdViewListener(Activity activity) {
		this.activity = activity;
	}

	public void onReceiveAd(Ad ad) {
	}

	/**
	 * The banner is collapsed so a missing ad leaves no blank space. A screen without R.id.adView
	 * is left as it is.
	 */
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		View adView = activity.findViewById(R.id.adView);
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}

	public void onPresentScreen(Ad ad) {
	}

	public void onDismissScreen(Ad ad) {
	}

	/**
	 * Leaving the app is the only ad event this listener records as a click.
	 */
	public void onLeaveApplication(Ad ad) {
		TrackerUtils.trackAdsClickTransaction(activity);
	}
}
