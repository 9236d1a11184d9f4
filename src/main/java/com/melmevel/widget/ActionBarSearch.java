/*
 * Holds filter labels for ActionBar's filter list and receives its search and cancel events
 * through subclass callbacks.
 */
package com.melmevel.widget;

import java.util.ArrayList;

public abstract class ActionBarSearch {

	private ArrayList<String> arrFilters;
	
	public ActionBarSearch( ArrayList<String> filter ) {
		arrFilters = filter;
	}
	
	public abstract void onSearchClick();
	
	public abstract void onSearchCancelClick();
	
	public ArrayList<String> getFilters() {
		return arrFilters;
	}
}
