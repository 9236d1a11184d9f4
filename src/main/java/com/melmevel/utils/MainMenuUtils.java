/*
 * Wires each entry of a CategoryActivity's side menu to an action. setupMenuActions stores the
 * activity, then registers every entry by its view id name with either an activity class or a
 * prebuilt intent. Each overload ends in the Intent variant, which finds the view, attaches a
 * click listener and fills some labels. On click the listener toggles the menu, then uses the view
 * id to choose between switching the main pager page, a gated launch, a tracked launch or a plain
 * startActivity. The activity field must be set before any setupMenuItem call, because every
 * overload reads it.
 */
package com.melmevel.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.FanTweetsActivity;
import com.melmevel.activity.FavoritesActivity;
import com.melmevel.activity.LyricsAlbumActivity;
import com.melmevel.activity.NoticesActivity;
import com.melmevel.activity.OfficialMVActivity;
import com.melmevel.activity.OtherKpopAppsActivity;
import com.melmevel.activity.SettingsActivity;
import com.melmevel.activity.StoreActivity;
import com.melmevel.api.EumakhApi;

public class MainMenuUtils {
	
	protected CategoryActivity activity;
	protected LinearLayout menuLayout;
	
	public void setupMenuActions(CategoryActivity act, LinearLayout layout) {
		activity = act;
		menuLayout = layout;
		
		// The feed and chat entries pass CategoryActivity only to satisfy the signature; their
		// clicks switch the pager page instead of launching it.
		setupMenuItem("menu_feed", CategoryActivity.class);

		setupMenuItem("menu_favorites", FavoritesActivity.class);

		setupMenuItem("menu_official_mvs", OfficialMVActivity.class);
		
		setupMenuItem("menu_store", StoreActivity.class);
		
		setupMenuItem("menu_lyrics", LyricsAlbumActivity.class);
		
		setupMenuItem("menu_sone_chat", CategoryActivity.class);

		setupMenuItem("menu_fan_tweets", FanTweetsActivity.class);
		
		// Opens the store page for the package named by app_id; if no app handles market URIs, the
		// click handler catches ActivityNotFoundException and shows a toast.
		Uri uri = Uri.parse("market://details?id=" + activity.getString(R.string.app_id));
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		setupMenuItem("menu_rate_app", goToMarket);

		// The share and feedback chooser intents are built once here and reused on every click.
		Intent shareIntent = startShareActivity(activity);
		setupMenuItem("menu_share_app", shareIntent);
		
		Intent feedbackIntent = startFeedBackActivity(activity);
		setupMenuItem("menu_give_feedback", feedbackIntent);
		
		setupMenuItem("menu_notices", NoticesActivity.class);
		
		setupMenuItem("menu_other_kpop_apps", OtherKpopAppsActivity.class);
		
		setupMenuItem("menu_settings", SettingsActivity.class);
	}
	
	protected void setupMenuItem(final String viewId, Class<?> activityToLaunch) {
		Intent intent = new Intent(activity, activityToLaunch);
		setupMenuItem(viewId, intent);
	}

	/**
	 * Builds an explicit intent to the class named className inside the package given by the
	 * app_id string.
	 */
	protected void setupMenuItem(final String viewId, String className) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(activity.getString(R.string.app_id), className));
		setupMenuItem(viewId, intent);
	}
	
	protected void setupMenuItem(final String viewId, final Intent intent) {
		// Views are looked up by id name at runtime, so an id missing from resources (resId 0) or
		// absent from the current layout leaves that entry unwired without error.
		int resId = activity.getResources().getIdentifier(viewId, "id", activity.getPackageName());

		if (resId != 0) {
			View view = activity.findViewById(resId);
			if (view != null) {
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The menu is toggled before every action, including the ones that only
						// show a dialog.
						activity.displayMenuToggle();
						if (viewId.equals("menu_feed")) {
							activity.setMainPagerCurrentItem(0);
						} else if (viewId.equals("menu_lyrics")) {
							// Lyrics open only when FeatureUtils.checkFeatureDone passes;
							// otherwise a hurry dialog is shown, titled with the menu label.
							if (FeatureUtils.checkFeatureDone(activity)) {
								activity.startActivity(intent);	
								activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							} else {
								FeatureUtils.showHurryDialog(activity, activity.getString(R.string.menu_lyrics));
							}
						} else if (viewId.equals("menu_rate_app")) {
							try {
								EumakhApi.track("Clicked Rate App");
								activity.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								Toast.makeText(activity, activity.getString(R.string.error_rate_app), Toast.LENGTH_LONG).show();
							}
						} else if (viewId.equals("menu_share_app")) {
							EumakhApi.track("Shared App");
							activity.startActivity(intent);
						} else if (viewId.equals("menu_give_feedback")) {
							EumakhApi.track("Give Feedback");
							activity.startActivity(intent);
						} else if (viewId.equals("menu_sone_chat")) {
							activity.setMainPagerCurrentItem(1);
						} else if (viewId.equals("menu_store") && FeatureUtils.isNewsApp(activity)) {
							FeatureUtils.showHurryDialog(activity, activity.getString(R.string.menu_store));
						} else {
							activity.startActivity(intent);
						}	
					}
				};
				view.setOnClickListener(listener);
				// Labels are set once, at setup, so the favorites count reflects the database at
				// that moment and this class does not refresh it.
				if (viewId.equals("menu_favorites")) {
					TextView label = (TextView) activity.findViewById(R.id.menu_favorites_text);
					label.setText(activity.getString(R.string.menu_favorites) + " (" + EumakhApplication.getApplication(activity).getDatabaseHandler().countFavoritesByType(null) +")");
				} else if (viewId.equals("menu_store")) {
					TextView label = (TextView) activity.findViewById(R.id.menu_store_label);
					label.setText(String.format(activity.getString(R.string.menu_store), activity.getString(R.string.artist_name)));
				}
			}
		}
	}
	
	/**
	 * Only builds and returns a chooser around a plain-text ACTION_SEND; the caller decides when
	 * to start it.
	 */
	public static Intent startShareActivity(Context c) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.share_app_title));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText(c));
        sendIntent.setType("text/plain");
        return Intent.createChooser(sendIntent, c.getString(R.string.share_app_chooser_title));
	}
	
	private static String getShareText(Context c) {
		String text = String.format(c.getString(R.string.share_app_text), c.getString(R.string.app_name), c.getString(R.string.artist_name));
		// The result is the formatted message followed by the store link prefix, the app id and
		// "&referrer=share_app", so the prefix string must end ready to take a package id.
		return text + c.getString(R.string.kpop_app_store_link_prefix) + c.getString(R.string.app_id) + "&referrer=share_app";
	}
	
	/**
	 * The message/rfc822 type limits the chooser to mail apps; the single recipient comes from the
	 * feedback_contact string.
	 */
	public static Intent startFeedBackActivity(Context c) {
		String subject = String.format(c.getString(R.string.feedback_subject), c.getString(R.string.app_name));
		Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
		feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { c.getString(R.string.feedback_contact) });
		feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		feedbackIntent.setType("message/rfc822");
        return Intent.createChooser(feedbackIntent, c.getString(R.string.feedback_chooser_title));
	}
	
}
