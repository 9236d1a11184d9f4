package com.melmevel.utils;

import android.view.animation.TranslateAnimation;

import com.melmevel.EumakhApplication;

/**
 * Reverse of MenuOpenAnimation: the menu (true) slides back out to the left, the feed snapshot
 * (false) slides back to its place.
 */
public class MenuCloseAnimation extends TranslateAnimation {

	/**
	 * MenuOpenAnimation uses this too, so opening and closing take the same time.
	 */
	static final int DURATION = 350;

	/** The side menu is 250 dp wide; the snapshot moves aside by as much. */
	static int menuWidth() {
		return EumakhApplication.dpToPx(250);
	}

	public MenuCloseAnimation(boolean isMenu) {
		// The menu moves from 0 to -width and the snapshot from width to 0. Fill-after keeps the
		// end position once the animation stops.
		super(isMenu ? 0 : menuWidth(), isMenu ? -menuWidth() : 0, 0, 0);
		setDuration(DURATION);
		setFillAfter(true);
		setFillEnabled(true);
	}
}
