package com.melmevel.adapters;

import android.content.Context;

import com.melmevel.R;

import java.util.ArrayList;

/**
 * Rows of the action bar's overflow list: as the option rows, with R.id.actionbar_overflow_text.
 */
public class ActionbarOverflowItemAdapter extends ActionbarOptionItemAdapter {

	public ActionbarOverflowItemAdapter(ArrayList<String> items, Context context) {
		// Only the text id differs from the option rows; look and behaviour are the same.
		super(items, context, R.id.actionbar_overflow_text);
	}
}
