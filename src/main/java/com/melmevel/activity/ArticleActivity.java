/*
 * Shows one news item, handed in as a serialized NewsItem, by passing it to an ArticleFragment and
 * wrapping it with action-bar actions for favorite, share and comments. The favorite state lives
 * in DatabaseHandler under the item's id: adding happens at once, removing asks for confirmation
 * first. Views, shares, likes, unlikes and notification opens are reported through
 * EumakhApi.track, and the Analytics session follows onStart and onStop.
 */
package com.melmevel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.accesscontrol.PermissionTypes;
import com.melmevel.accesscontrol.UserAccessControl;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.ArticleFragment;
import com.melmevel.utils.AdViewListener;
import com.melmevel.utils.UserAccount;
import com.google.ads.AdView;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;
import io.segment.android.models.EventProperties;

public class ArticleActivity extends SherlockFragmentActivity {
	/**
	 * Used only when the menu is first built; toggleFavorite later sets ic_favorite_active and
	 * ic_favorite instead.
	 */
	private static final int			DRAWABLE_ADD_FAVORITE	= R.drawable.action__add_to_favorite;
	private static final int			DRAWABLE_FAVORITE		= R.drawable.action__favorite;
	
	/**
	 * onCreate reads the item from the "ARGS_FEED_ITEM" extra rather than from these keys.
	 */
	public static final String	EXTRA_KEY_ITEM_ID	= "itemId";
	public static final String	EXTRA_KEY_ITEM_URL	= "url";

	private ShareActionProvider	mShareActionProvider;
	/**
	 * Created in onCreate; onCreateOptionsMenu falls back to the application's shared handler if
	 * this is still null.
	 */
	private DatabaseHandler database;
	private NewsItem item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_activity);
		
		this.database = new DatabaseHandler(this);

		// Nearly every later step dereferences item, so the launching intent must carry this extra
		// or those calls throw.
		item = (NewsItem) getIntent().getSerializableExtra("ARGS_FEED_ITEM");
		
		ArticleFragment fragment = new ArticleFragment();
		
		Bundle args = new Bundle();
		args.putSerializable("ARGS_FEED_ITEM", item);
		// The fragment gets its arguments before it is added to the layout's container, as it reads
		// them in its own onCreate; a restored activity gets it back from the fragment manager.
		fragment.setArguments(args);
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.articleFragment, fragment).commit();
		
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.fav_news);


		Analytics.onCreate(this);
		// The ping is tagged with this activity's simple class name.
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(),
				null);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start the analytics session by providing the current context.
		Analytics.activityStart(this);
		// Fires each time the activity becomes visible, so coming back from CommentActivity logs
		// another view of the same content.
		EumakhApi.track("Viewed content", new EventProperties("contentType", "news", 
				"contentId", this.item.getContentId()));
		
		// Only the presence of the extra is checked; its value is never read.
		if(this.getIntent().hasExtra("fromNotification")) {
			Log.d("ArticleActivity", "Started activity from notification");
			EumakhApi.track("Clicked notification", new EventProperties("contentType", "video"));
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// End the analytics session by providing the current context.
		Analytics.activityStop(this);
	}

	@SuppressWarnings("unused")
	private void setupAds() {
		AdView adView;
		adView = (AdView) findViewById(R.id.adView);
		
		String email = UserAccount.getInstance().getUserEmail();
		UserAccessControl mAccess = UserAccessControl.forUser(email);
		

		if (mAccess == null || mAccess.canAccess(PermissionTypes.REMOVE_ADS) == false) {
			adView.setVisibility(View.VISIBLE);

			AdViewListener mAdViewListener = new AdViewListener(this);
			adView.setAdListener(mAdViewListener);

		} else {
			adView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.article_menu, menu);
		MenuItem menuItem = menu.findItem(R.id.articleMenuItemFavorite);
		
		if(database == null) {
			database = EumakhApplication.getApplication(this).getDatabaseHandler();	
		}
		// Any nonzero value is treated as favorited; zero means not favorited.
		int isFavorited = database.getFavorited(item.getId());
		menuItem.setIcon(isFavorited == 0 ? DRAWABLE_ADD_FAVORITE : DRAWABLE_FAVORITE);
		ShareActionProvider shareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		// The shared text is the share endpoint with the content id appended directly, with no
		// separator added.
		shareIntent.putExtra(Intent.EXTRA_TEXT, EumakhApplication.getShareEndpoint() + item.getContentId());
		shareIntent.setType("text/plain");
		shareActionProvider.setShareIntent(shareIntent);
		// The share is tracked before the chosen target is started from here.
		shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener(){
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent){
				EumakhApi.track("Shared content", new EventProperties("contentType", "news", 
						"contentId", item.getContentId()));
				startActivity(intent); 
				return true;
			}
		});
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		
		// Every item, including ones not matched below, reports the selection as handled.
		if (menuItem.getItemId() == android.R.id.home) {
	        finish();
	    } else if (menuItem.getItemId() == R.id.articleMenuItemFavorite) {
	        toggleFavorite(menuItem);
	    } else if (menuItem.getItemId() == R.id.articleMenuComment) {
	        Intent commentIntent = new Intent(this, CommentActivity.class);
	        commentIntent.putExtra("contentId", item.getContentId());
	        startActivity(commentIntent);
	    }
		return true;
	}
	
	private void toggleFavorite(final MenuItem menuItem) {
		// Reads the state from the database rather than from the current icon, so the choice
		// always follows the stored value.
		int isFavorited = database.getFavorited(item.getId());
		if (isFavorited == 0) { // item is not starred yet
			// Called only when the item is not favorited, so this toggle adds it.
			database.toggleFavorite(item.getId());
			menuItem.setIcon(R.drawable.ic_favorite_active);
			Toast toast = Toast.makeText(this, this.getResources().getString(R.string.favorite_add_success), Toast.LENGTH_SHORT);
			toast.show();
			EumakhApi.track("Liked content", new EventProperties("contentType", "news", 
					"ref", "content", "contentId", item.getContentId()));
		} else { // item is already starred, try to unstar?
			AlertDialog.Builder dialog = new AlertDialog.Builder(ArticleActivity.this);
			String message = this.getResources().getString(R.string.favorite_remove_confirm);
			dialog.setMessage(message);
			// Not cancelable, so back or an outside tap cannot dismiss it; the user must pick yes
			// or no, and no does nothing.
			dialog.setCancelable(false);
			final ArticleActivity activity = this;
			dialog.setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// A second toggle on a favorited item removes it from favorites.
					database.toggleFavorite(item.getId());
					menuItem.setIcon(R.drawable.ic_favorite);
					Toast toast = Toast.makeText(activity, getResources().getString(R.string.favorite_remove_success), Toast.LENGTH_SHORT);
					toast.show();
					EumakhApi.track("Unliked content", new EventProperties("contentType", "news", 
							"ref", "content", "contentId", item.getContentId()));
				}
			});

			dialog.setNegativeButton(this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			dialog.create();
			dialog.show();
		}
	}

}
