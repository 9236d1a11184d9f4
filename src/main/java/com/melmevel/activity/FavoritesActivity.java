/*
 * Shows the favorites screen, using the same custom action bar fragment as the other activities.
 * FeatureUtils.isNewsApp decides what the bar shows. Outside the news app, a dropdown of favorite
 * filters is built from a string array, and choosing an entry pushes the matching type id into
 * FavoriteFragment.getInstance(). In the news app, the bar shows only the favorites title. Both
 * variants finish the activity from the back button, and each lifecycle callback is forwarded to
 * Analytics.
 */
package com.melmevel.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.ActionBarFragment;
import com.melmevel.fragments.FavoriteFragment;
import com.melmevel.utils.FeatureUtils;
import com.melmevel.widget.ActionBar;
import com.melmevel.widget.ActionBarOptions;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

import java.util.ArrayList;

public class FavoritesActivity extends SherlockFragmentActivity {
	public static final int FAVORITE_TYPE_COUNT = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_activity);
		setupActionBar();
		Analytics.onCreate(this);
		EumakhApi.track("Viewed Favorites");

		/*
		 * Conversion code for advertising
		 */

		GoogleConversionPing.recordRemarketingPing(this.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", this
				.getClass().getSimpleName(), null);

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
		/** Hide old actionbar */
		getSupportActionBar().hide();

		/** Setup new actionbar */
		final ActionBarFragment abFragment = new ActionBarFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.actionbar_container, abFragment).commit();

		// Only this branch offers filtering; the else branch shows just a title.
		if (!FeatureUtils.isNewsApp(this)) {
			ActionBarFragment.ActionBarSettings abSettings = new ActionBarFragment.ActionBarSettings() {
				@Override
				public void setupActionBar() {
					ActionBar mActionBar = abFragment.getActionBar();

					ArrayList<String> arrCategoryItems = new ArrayList<String>();
					// Display names whose positions line up with favorite_filter_list_id; both
					// arrays must have the same length and order.
					final String sCategoryItems[] = getResources().getStringArray(R.array.favorite_filter_list_name);

					for (String item : sCategoryItems) {
						arrCategoryItems.add(item);
					}

					ActionBarOptions aboCategoryFilter = new ActionBarOptions(arrCategoryItems) {
						@Override
						public boolean onOptionItemSelected(int position) {
							// Maps the chosen position to its id in the parallel array; for
							// example, position 1 selects the second id. A names array longer than
							// the id array would throw here.
							String contentType = getResources().getStringArray(R.array.favorite_filter_list_id)[position];
							FavoriteFragment.getInstance().setFavoriteType(contentType);
							return true;
						}
					};

					// The activity is passed to the bar only in the option variant.
					mActionBar.setActivity(FavoritesActivity.this);
					mActionBar.setActionCode(ActionBar.ACTION_TYPE.SHOW_OPTION);
					mActionBar.setOptions(aboCategoryFilter);
					mActionBar.setBackButton(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FavoritesActivity.this.finish();
						}
					});
				}
			};

			abFragment.addActionBarSettings(abSettings);
		} else {
			ActionBarFragment.ActionBarSettings abSettings = new ActionBarFragment.ActionBarSettings() {
				@Override
				public void setupActionBar() {
					ActionBar mActionBar = abFragment.getActionBar();
					mActionBar.setTitle(getResources().getString(R.string.menu_favorites));
					mActionBar.setActionCode(ActionBar.ACTION_TYPE.SHOW_TITLE);
					mActionBar.setBackButton(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FavoritesActivity.this.finish();
						}
					});
				}
			};

			abFragment.addActionBarSettings(abSettings);
		}

	}
}
