package com.melmevel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.melmevel.fragments.ChatThreadsListFragment;
import com.melmevel.fragments.PagerMainFeedFragment;

/**
 * The two pages of CategoryActivity: the feed, then the discussions. getItem hands back the page
 * in use (also one the FragmentManager restored), since the activity reads the feed page's state.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Slot 0 holds the feed page and slot 1 the discussions; getCount follows this length.
     */
    private final Fragment[] pages = new Fragment[2];

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (pages[position] == null) {
            pages[position] = position == 0 ? new PagerMainFeedFragment() : new ChatThreadsListFragment();
        }
        return pages[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // When the FragmentManager already holds the page, for example after a restore, super
        // returns that one without calling getItem, so the slot is refreshed here.
        pages[position] = (Fragment) super.instantiateItem(container, position);
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }
}
