package com.melmevel.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first `lines` lines of a paragraph by `margin` pixels, so text flows beside an
 * image (FlowTextView).
 */
public class FlowTextLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {

	private int lines;
	private int margin;

	public FlowTextLeadingMarginSpan2(int lines, int margin) {
		this.lines = lines;
		this.margin = margin;
	}

	/**
	 * first is true for the first getLeadingMarginLineCount() lines. Only those lines get the
	 * margin; later lines run full width.
	 */
	public int getLeadingMargin(boolean first) {
		return first ? margin : 0;
	}

	public int getLeadingMarginLineCount() {
		return lines;
	}

	/**
	 * Nothing is drawn, because the margin is only room for the image.
	 */
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
			CharSequence text, int start, int end, boolean first, Layout layout) {
	}
}
