/*
 * Lists the user's saved favorites a page of PAGE_SIZE at a time from the database handler, with
 * an optional type filter. onCreate counts all favorites and loads the first page. setFavoriteType
 * clears the list and reloads the first page for a type. The scroll listener appends further pages
 * at an offset equal to the current list size. The list, the adapter built over it and the filter
 * are fields shared by these paths, so each change to the list is followed by notifyDataSetChanged
 * once the adapter exists, and tapping a row hands the loaded list, the filter and the position to
 * the content viewer.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.adapters.FavoriteAdapter;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.widget.EmptyLayout;

import java.util.ArrayList;

public class FavoriteFragment extends Fragment {
	
	public static final int PAGE_SIZE = 10;
	public static final String EXTRA_SEARCH_FILTER = "searchFilter";
	public static final String EXTRA_SEARCH_TEXT = "searchText";
	
    /**
     * Set in onCreate to the most recently created fragment; getInstance returns null until then.
     */
    private static FavoriteFragment instance;
    private ArrayList<NewsItem> favoritesList = new ArrayList<NewsItem>();
    private FavoriteAdapter listAdapter;
    private String contentType;
	private DatabaseHandler database;
	/**
	 * Count of favorites across all types, taken once in onCreate; the scroll listener stops
	 * paging when the list reaches it.
	 */
	private int totalItemCount;
	private View progressView;

    
    public static FavoriteFragment getInstance() {
    	return instance;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        
        database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
        
        // Passing null counts favorites of every type, so this paging limit does not follow a
        // filter chosen later.
        totalItemCount = database.countFavoritesByType(null);
        favoritesList.addAll(database.getFavorites(contentType, PAGE_SIZE, 0, getActivity()));
    }
    
    public void setFavoriteType(String type) {
    	// Asking again for the current non-null type keeps the loaded pages; a null current type
    	// always falls through and reloads.
    	if (contentType != null && contentType.equals(type))
    		return;
    	
        // Entry 0 of the filter id array, like null, means no filter and loads every type; it is
        // kept as null so later pages and the viewer load every type too.
    	contentType = getResources().getStringArray(R.array.favorite_filter_list_id)[0].equals(type) ? null : type;
        // Each type change drops all loaded pages and starts again at offset 0, and the scroll
        // listener pages on from there.
        favoritesList.clear();
        if (contentType != null && !contentType.equals(getResources().getStringArray(R.array.favorite_filter_list_id)[0])) {
        	if (contentType.equals(NewsItemTypeEnum.NEWS.getType())) { 
        		favoritesList.addAll(database.getFavorites(NewsItemTypeEnum.NEWS.getType(), PAGE_SIZE, 0, getActivity()));
        	} else if (contentType.equals(NewsItemTypeEnum.IMAGE.getType())) {
        		favoritesList.addAll(database.getFavorites(NewsItemTypeEnum.IMAGE.getType(), PAGE_SIZE, 0, getActivity()));
        	} else if (contentType.equals(NewsItemTypeEnum.VIDEO.getType())) {
        		favoritesList.addAll(database.getFavorites(NewsItemTypeEnum.VIDEO.getType(), PAGE_SIZE, 0, getActivity()));
        	} else if (contentType.equals(NewsItemTypeEnum.TWITTER.getType())) {
        		favoritesList.addAll(database.getFavorites(NewsItemTypeEnum.TWITTER.getType(), PAGE_SIZE, 0, getActivity()));
        	} else if (contentType.equals(NewsItemTypeEnum.FACEBOOK.getType())) {
        		favoritesList.addAll(database.getFavorites(NewsItemTypeEnum.FACEBOOK.getType(), PAGE_SIZE, 0, getActivity()));
        	}
        } else {
        	favoritesList.addAll(database.getFavorites(null, PAGE_SIZE, 0, getActivity()));
        }
        
        // Before onCreateView runs there is no adapter; it is created over this same list later.
        if (listAdapter != null) {
        	listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Passing null resets the filter to every type and reloads only the first page, so pages
    	// loaded before the fragment was paused are dropped on each resume.
    	setFavoriteType(null);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {

        final View view = inflater.inflate(R.layout.common_list, null);
        
        String emptyText = getResources().getString(R.string.no_favorite_text);
        String emptyBtnText = getResources().getString(R.string.no_favorite_btn);
        EmptyLayout emptyView = (EmptyLayout) view.findViewById(R.id.emptyLayout);
        // Shown by the list while the adapter is empty; its button closes the hosting activity.
        emptyView.setupEmptyLayout(emptyText, emptyBtnText, R.drawable.emotion_fav, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
        });

        
        ListView favoriteList = (ListView) view.findViewById(R.id.commonListView);
        favoriteList.setEmptyView(emptyView);
        
        progressView = view.findViewById(R.id.progressbarLayout);
        progressView.setVisibility(View.GONE);
        
        // Initialize list adapter
        if (listAdapter == null) {
            listAdapter = new FavoriteAdapter(getActivity(), favoritesList);
            favoriteList.setAdapter(listAdapter);
        }
        else {
        	favoriteList.setAdapter(listAdapter);
        	listAdapter.notifyDataSetChanged();
        }
        
        // Set list event listeners
        favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            	Intent intent = new Intent(getActivity(), ContentViewActivity.class);
        		// The viewer receives only the pages loaded so far, the filter (null meaning every
        		// type) and the tapped position within that list.
        		intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_FAVORITES);
        		intent.putExtra("EXTRA_FEEDS_ITEMS",
        				favoritesList);
        		intent.putExtra("EXTRA_FAVORITE_CATEGORY",
        				contentType);
        		intent.putExtra("EXTRA_SELECTED_POSITION",
        				position);
        		getActivity().startActivity(intent);
            }
        });

        // Load the next page when the list stops scrolling near its end
        favoriteList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView list, int state) {
				// Loading only when scrolling stops avoids repeated fetches mid-fling.
				if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					int lastVisible = list.getLastVisiblePosition();
					
					// Example: with 10 rows loaded, last visible position 8 and totalItemCount 25,
					// 10 - 8 = 2 is under 3, so up to PAGE_SIZE more rows are read from offset 10.
					if (favoritesList.size() - lastVisible < 3
							&& favoritesList.size() < totalItemCount) {
						favoritesList.addAll(database.getFavorites(contentType, PAGE_SIZE, favoritesList.size(), getActivity()));
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, final int totalItemCount) {
			}
		});
        
        return view;
    }
}
