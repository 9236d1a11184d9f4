/*
 * Main feed page that hosts the category flip view and configures its custom action bar. A
 * ServiceManager is bound in onCreate and unbound in onDestroy. onCreateView puts a
 * CategoryFlipFragment in the feed container and an ActionBarFragment in the bar slot. The bar
 * fragment's settings callback leads to setActionBar, which wires a category filter, a
 * popular/latest overflow and search. Filter choices reach CategoryFlipFragment through its static
 * instance. Search swaps a SearchFragment into the feed container, and cancelling swaps in a new
 * CategoryFlipFragment. filterFeedString keeps the last chosen feed filter for getFeedFilter.
 */
package com.melmevel.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.ServiceManager;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.FeatureUtils;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.widget.ActionBar;
import com.melmevel.widget.ActionBarOptions;
import com.melmevel.widget.ActionBarSearch;

import io.segment.android.models.EventProperties;

import java.util.ArrayList;

public class PagerMainFeedFragment extends Fragment implements ServiceManager.MessageReceiver {

	private DatabaseHandler database;
	private ServiceManager service;
	private View contextView;
	/**
	 * Starts as "Latest" and is replaced by the POPULAR or LATEST enum string when the overflow
	 * filter is used.
	 */
	String filterFeedString = "Latest";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();

		service = new ServiceManager(getActivity(), this);
		// Binding here is paired with the unbind in onDestroy. This fragment is the message
		// receiver, but its handleMessage ignores every message.
		service.doBindService();
	}

	@Override
	public void onDestroy() {

		service.doUnbindService();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		contextView = inflater.inflate(R.layout.pager_main_feed, container, false);

		// The cast requires the host activity to be a CategoryActivity; any other host throws
		// ClassCastException here.
		CategoryActivity ca = (CategoryActivity) getActivity();
		// The category loading panel is hidden when the database already exists; otherwise it
		// stays as the layout defines it.
		if (ca.isDatabaseCreated()) {
			contextView.findViewById(R.id.categoryLoadPanel).setVisibility(View.GONE);
		}

		//fragment transaction to add action bar support
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		CategoryFlipFragment cff = new CategoryFlipFragment();
		ft.replace(R.id.feed_container, cff);
		final ActionBarFragment abf = new ActionBarFragment();
		ft.replace(R.id.feed_actionbar, abf);
		// setActionBar runs only when the ActionBarFragment invokes this callback, and it returns
		// early if getActionBar gives null.
		ActionBarFragment.ActionBarSettings abSettings = new ActionBarFragment.ActionBarSettings() {
			@Override
			public void setupActionBar() {
				setActionBar(abf.getActionBar());
			}
		};
		abf.addActionBarSettings(abSettings);

		ft.addToBackStack(null);
		// commitAllowingStateLoss lets the commit go through even after the activity has saved its
		// state, at the cost that this change may be lost if the state is restored.
		ft.commitAllowingStateLoss();

		return contextView;
	}

	/**
	 * Each handler object is set right after the setActionCode call it follows, so keep each code
	 * with its options or search object when reordering.
	 */
	private void setActionBar(final ActionBar actionBar) {
		if (actionBar == null) {
			return;
		}

		ArrayList<String> arrCategoryItems = getFilterItemName();
		ActionBarOptions aboCategoryFilter = new ActionBarOptions(arrCategoryItems) {

			@Override
			public boolean onOptionItemSelected(int position) {
				// The position is mapped to a filter id through FeatureUtils. CategoryFlipFragment
				// may have no instance yet, hence the null check.
				String filter = getFilterItemId(position);
				if (CategoryFlipFragment.getInstance() != null) {
					CategoryFlipFragment.getInstance().setItemTypeFilter(filter);
				}
				return true;
			}
		};
		actionBar.setActivity(getActivity());
		actionBar.setActionCode(ActionBar.ACTION_TYPE.SHOW_OPTION);
		actionBar.setOptions(aboCategoryFilter);

		final ArrayList<String> arrFilterItems = new ArrayList<String>();
		// The order of this list defines the positions that updateFeedFilter maps: 0 is popular
		// and 1 is latest.
		arrFilterItems.add(getResources().getString(R.string.item_filter_popular));
		arrFilterItems.add(getResources().getString(R.string.item_filter_latest));
		ActionBarOptions aboFeedFilter = new ActionBarOptions(arrFilterItems) {

			@Override
			public boolean onOptionItemSelected(int position) {
				updateFeedFilter(position);
				return true;
			}
		};
		actionBar.setActionCode(ActionBar.ACTION_TYPE.SHOW_OVERFLOW);
		actionBar.setOptions(aboFeedFilter);

		actionBar.setupMainMenuToggle();

		ArrayList<String> arrSearchFilterItems = getFilterItemName();
		// The search option carries no items and reports every selection as handled.
		ActionBarOptions aboSearch = new ActionBarOptions(null) {

			@Override
			public boolean onOptionItemSelected(int position) {
				return true;
			}
		};
		actionBar.setActionCode(ActionBar.ACTION_TYPE.SHOW_SEARCH);
		actionBar.setOptions(aboSearch);

		ActionBarSearch absSearch = new ActionBarSearch(arrSearchFilterItems) {

			@Override
			public void onSearchClick() {
				EditText searchText = (EditText) getView().findViewById(R.id.editSearch);
				String keyword = searchText.getText().toString();
				// The filter may be null, in which case startSearchFragment substitutes "all".
				String filter = actionBar.getFilter();
				startSearchFragment(keyword, filter);
			}

			@Override
			public void onSearchCancelClick() {
				// The original feed is restored only when a search is actually active.
				if (actionBar.checkIsSearching()) {
					//restore original contents
					FragmentManager fm = getActivity().getSupportFragmentManager();
					// A fresh CategoryFlipFragment replaces the search results; the earlier
					// instance is not reused.
					Fragment orgFragment = new CategoryFlipFragment();
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.replace(R.id.feed_container, orgFragment);
					transaction.addToBackStack(null);
					transaction.commit();

				}
			}
		};
		actionBar.setActionCode(ActionBar.ACTION_TYPE.SHOW_SEARCH_FILTER);
		actionBar.setSearch(absSearch);
		actionBar.setActionCode(ActionBar.ACTION_TYPE.SHOW_VIEW_BOARD);
	}

	private ArrayList<String> getFilterItemName() {
		return FeatureUtils.getFilterItemList(getActivity());
	}

	private String getFilterItemId(int position) {
		return FeatureUtils.getFilterItemById(getActivity(), position);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	/**
	 * On Honeycomb and later, the view's alpha is animated over 300 ms, from 0 to 1 when showing
	 * and 1 to 0 when hiding. Older versions just switch visibility instantly.
	 */
	@SuppressLint("NewApi")
	private void fadeView(final View v, boolean visible) {
		if (visible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The view must be visible before the fade-in starts, or the alpha change would not be
			// seen.
			v.setVisibility(View.VISIBLE);
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
			ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v, alpha);
			anim.setDuration(300);
			anim.start();
		}
		if (!visible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
			ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v, alpha);
			anim.setDuration(300);
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// GONE is applied only after the fade ends, so the view keeps its space while
					// it fades out.
					v.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			anim.start();
		}
		if (visible && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			v.setVisibility(View.VISIBLE);
		}
		if (!visible && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			v.setVisibility(View.GONE);
		}
	}

	public void startSearchFragment(String keyword, String filter) {
		// A null filter becomes "all", so the search always receives a filter value.
		Fragment fragment = SearchFragment.newInstance(keyword, filter == null ? "all" : filter);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.feed_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();

		//analytics
		EumakhApi.track("Searched", new EventProperties("keyword", keyword));
	}

	/**
	 * Positions other than 0 and 1 leave filterFeedString unchanged, but the current value is
	 * still passed on to CategoryFlipFragment.
	 */
	public void updateFeedFilter(int position) {
		switch (position) {
			case 0:
				Log.v("FeedFilter", "show popular feeds");
				filterFeedString = NewsItemCategoryEnum.POPULAR.getString();
				break;
			case 1:
				Log.v("FeedFilter", "show latest feeds");
				filterFeedString = NewsItemCategoryEnum.LATEST.getString();
				break;
		}

		CategoryFlipFragment.getInstance().setFeedFilter(filterFeedString);
	}

	public String getFeedFilter() {
		return filterFeedString;
	}

	/**
	 * Required by ServiceManager.MessageReceiver; messages from the bound service are ignored.
	 */
	@Override
	public void handleMessage(Message msg) {
	}

}
