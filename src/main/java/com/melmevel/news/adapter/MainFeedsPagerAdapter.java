/*
 * Supplies a ViewPager with one CategoryFlipFragment for each entry of the custom_filter_list_id
 * string array, passing that entry as the fragment's feed type. As a FragmentStatePagerAdapter, it
 * lets pages that leave view be destroyed while keeping their saved state.
 */
package com.melmevel.news.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.news.R;

public class MainFeedsPagerAdapter extends FragmentStatePagerAdapter {

    private String[] feedTypes;

    public MainFeedsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.feedTypes = context.getResources().getStringArray(R.array.custom_filter_list_id);
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {
        // position ranges over 0 to getCount() - 1, matching the indexes of feedTypes.
        return CategoryFlipFragment.newInstance(feedTypes[position]);
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return this.feedTypes != null ? this.feedTypes.length : 0;
    }
}
