/*
 * Hosts a custom ActionBar widget inside a fragment: onCreateView inflates the layout, finds the
 * bar, then lets an optional ActionBarSettings object configure it. The remaining methods forward
 * counter, filter and teardown calls to whichever bar mActionBar currently references, doing
 * nothing when it is null.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmevel.R;
import com.melmevel.widget.ActionBar;

public class ActionBarFragment extends Fragment {
	private View view;
	private ActionBarSettings mActionBarSettings;
	public ActionBar mActionBar;
	
	/**
	 * Base hook whose setupActionBar does nothing; callers subclass it and pass an instance to
	 * addActionBarSettings.
	 */
	public static class ActionBarSettings
	{
		public void setupActionBar()
		{
			
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.actionbar_fragment, container, false);
        mActionBar = (ActionBar) view.findViewById(R.id.actionbar);
        // Settings are applied only here, so addActionBarSettings must be called before the view
        // is created for them to take effect.
        init();
        return view;
	}
	
	public ActionBar getActionBar()
	{
		return mActionBar;
	}
	
	/**
	 * Replaces the bar that all forwarding methods target, including destroy.
	 */
	public void resetActionBar(ActionBar actionBar)
	{
		mActionBar = actionBar;
	}
	
	public void addActionBarSettings(ActionBarSettings abSettings)
	{
		mActionBarSettings = abSettings;
	}
	
	public void init()
	{
		if(mActionBarSettings != null)
			mActionBarSettings.setupActionBar();
	}
	
	/**
	 * Returns false when there is no bar; otherwise returns whatever ActionBar.destroy reports.
	 */
	public boolean destroy()
	{
		boolean destroy = false;
		if(mActionBar != null)
			destroy = mActionBar.destroy();
		return destroy;
	}
	
	public void initUnviewBoard(int count)
	{
		if(mActionBar != null) mActionBar.setupViewCounter(count);
	}
	
	public void updateUnviewBoard(int updateCnt)
	{
		if(mActionBar != null) mActionBar.updateUnviewCount(updateCnt);
	}
	
	public void updateOptionFilterSelected(int idx)
	{
		if(mActionBar != null) mActionBar.updateOptionFilterSelected(idx);
	}
};
