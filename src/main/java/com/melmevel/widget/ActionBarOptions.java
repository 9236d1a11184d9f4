/*
 * Holds option labels for ActionBar lists; subclasses decide for each tapped position whether to
 * accept the selection.
 */
package com.melmevel.widget;

import java.util.ArrayList;

public abstract class ActionBarOptions {
	
	private ArrayList<String> arrOptions;
	
	public ActionBarOptions(ArrayList<String> ops) {
		arrOptions = ops;
	}
	
	public abstract boolean onOptionItemSelected( int position );
	
	public ArrayList<String> getOptions() {
		return arrOptions;
	}
}
