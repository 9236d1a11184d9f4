/*
 * Lists apps from three parallel resources: icons, names and package ids. It shows the list under
 * a custom action bar fragment and forwards each lifecycle step to Segment Analytics.
 * KpopAppsListAdapter draws each row and marks it when that package is installed. A click on an
 * installed app launches it; otherwise a store link is opened, built from a prefix, the package id
 * and this app's id as referrer. The row whose id equals this app's own id gets no click action.
 */
package com.melmevel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.ActionBarFragment;
import com.melmevel.widget.ActionBar;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

public class OtherKpopAppsActivity extends SherlockFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.other_kpop_apps_activity);
		
		setActionBar();
		
		ListView listView = (ListView) findViewById(R.id.listView);
		KpopAppsListAdapter adapter = new KpopAppsListAdapter(this);
		listView.setAdapter(adapter);
		
		Analytics.onCreate(this);
		
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
		
		/*
		 ANALYTICS RELATED CODE
		 */
		
		EumakhApi.track("Viewed Other KPop Apps");
	}
	
	private void setActionBar() {
		getSupportActionBar().hide();
		final ActionBarFragment abFragment = new ActionBarFragment();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.actionbar_container, abFragment).commit();
		
		ActionBarFragment.ActionBarSettings abSettings = new ActionBarFragment.ActionBarSettings() {
			@Override
			public void setupActionBar() {
				ActionBar mActionBar = abFragment.getActionBar();
				
				mActionBar.setTitle(getResources().getString(R.string.menu_other_kpop_apps));
				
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
	
	private class KpopAppsListAdapter extends BaseAdapter 
	{
		/**
		 * appIcons, appNames and appIds are parallel arrays read by the same position, so the
		 * names and ids need at least as many entries as the icons.
		 */
		private TypedArray appIcons;
		private String[] appNames;
		private String[] appIds;
		private LayoutInflater inflater;
		
		String currentApp; // Our own app id; its row gets no click action
		
		public KpopAppsListAdapter(Context context)
		{
			appIcons = context.getResources().obtainTypedArray(R.array.other_app_icons);
			appNames = context.getResources().getStringArray(R.array.other_app_names);
			appIds = getResources().getStringArray(R.array.other_app_ids);
			currentApp = context.getString(R.string.app_id);
			
			inflater =  LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// The row count comes from the icon array alone, or zero when it is null.
			return appIcons != null ? appIcons.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are bound straight from the arrays by position, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View rowView;
			if (convertView == null) {
				// A recycled convertView is reused, so every row field and the click listener are
				// reset below on each bind.
				rowView = inflater.inflate(
						R.layout.other_kpop_apps_list_item, null);
			} else {
				rowView = convertView;
			}
			
			ImageView icon = (ImageView) rowView.findViewById(R.id.app_icon);
			// -1 is returned when the array entry is not a resource reference.
			icon.setImageResource(appIcons.getResourceId(position, -1));
			
			TextView name = (TextView) rowView.findViewById(R.id.app_name);
			name.setText(appNames[position]);
			TextView installedView = (TextView) rowView.findViewById(R.id.app_installed);
			// Checked on every bind, so a row shows the current install state each time it scrolls
			// into view.
			final boolean installed = appInstalledOrNot(appIds[position]);
			if (installed) {
				installedView.setVisibility(View.VISIBLE);
			} else {
				installedView.setVisibility(View.GONE);
			}
			
			final String appId = appIds[position];
			if (!appId.equals(currentApp)) {
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (installed) {
							// installed was captured when the row was bound, so a click uses that
							// state rather than checking again.
							Intent launchIntent = getPackageManager()
					                .getLaunchIntentForPackage(appId);
							startActivity(launchIntent);
						} else {
							// Open the store page with the current app as referrer
							String url = getString(R.string.kpop_app_store_link_prefix) + appId + "&referrer=" + currentApp;
							// For package pkg.a and current id pkg.b, the URL is the prefix +
							// pkg.a&referrer=pkg.b.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
						}
					}					
				});
			} else {
				// A recycled row may still carry another app's listener
				rowView.setOnClickListener(null);
			}
			
			return rowView;
		}

	    /**
	     * Installed means PackageManager knows the package name.
	     */
	    private boolean appInstalledOrNot(String packageName) {
	        PackageManager packageManager = getPackageManager();
	        boolean app_installed = false;
	        try {
	                // The returned info is discarded; only whether getPackageInfo throws
	                // NameNotFoundException decides the result.
	                packageManager.getPackageInfo(packageName,
	                                PackageManager.GET_ACTIVITIES);
	                app_installed = true;
	        } catch (PackageManager.NameNotFoundException e) {
	                app_installed = false;
	        }
	        
	        return app_installed;
	    }
	}
}
