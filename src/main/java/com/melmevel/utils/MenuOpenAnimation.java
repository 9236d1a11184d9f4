package com.melmevel.utils;

import android.view.animation.TranslateAnimation;

/**
 * Opens the side menu: the menu (true) slides in from the left edge, the feed snapshot (false)
 * slides right by the menu width and stays there.
 */
public class MenuOpenAnimation extends TranslateAnimation {

	public MenuOpenAnimation(boolean isMenu) {
		// The menu moves from -width to 0 and the snapshot from 0 to width. This mirrors
		// MenuCloseAnimation, so each ends where the other starts.
		super(isMenu ? -MenuCloseAnimation.menuWidth() : 0, isMenu ? 0 : MenuCloseAnimation.menuWidth(), 0, 0);
		setDuration(MenuCloseAnimation.DURATION);
		setFillAfter(true);
		setFillEnabled(true);
	}
}
