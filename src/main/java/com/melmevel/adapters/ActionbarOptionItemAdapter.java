/*
 * Builds each row as a TextView in code instead of inflating a layout, so resource 0 is passed to
 * ArrayAdapter. The given text id is what separates option rows from overflow rows. Colour follows
 * the activated state, which a single-choice list sets on its checked row.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;

import java.util.ArrayList;

/**
 * Rows of the action bar's option list: one TextView (R.id.actionbar_option_text) per label. The
 * checked row of a single-choice list shows the highlight colour, the others the unhighlight one.
 */
public class ActionbarOptionItemAdapter extends ArrayAdapter<String> {

	/**
	 * Id set on each TextView this adapter creates.
	 */
	private final int textId;

	public ActionbarOptionItemAdapter(ArrayList<String> items, Context context) {
		this(items, context, R.id.actionbar_option_text);
	}

	protected ActionbarOptionItemAdapter(ArrayList<String> items, Context context, int textId) {
		// Resource 0 is never inflated because getView builds its own views.
		super(context, 0, items);
		this.textId = textId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its id, size, padding and colours, so only its text is set again;
		// these are applied once when a row is first made.
		TextView text = (TextView) convertView;
		if (text == null) {
			text = new TextView(getContext());
			text.setId(textId);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			int pad = EumakhApplication.dpToPx(12);
			text.setPadding(pad, pad, pad, pad);
			// A ColorStateList uses the first state set that matches, so activated comes before
			// the empty set, which matches every state.
			text.setTextColor(new ColorStateList(
					new int[][] { { android.R.attr.state_activated }, {} },
					new int[] { getContext().getResources().getColor(R.color.actionbar_spinner_highlight),
							getContext().getResources().getColor(R.color.actionbar_spinner_unhighlight) }));
		}
		text.setText(getItem(position));
		return text;
	}
}
