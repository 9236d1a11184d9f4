/*
 * Computes pixel sizes for layouts: the screen size, cached separately for upright and sideways
 * rotations, the platform status bar height, and dip-to-pixel conversion. getFeedItemWidth and
 * getFeedsPageHeight combine them, subtracting theme padding or the status and action bar heights
 * from the screen size.
 */
package com.melmevel.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.melmevel.R;

public class SizeUtils {

	private static int[] screenSizePortrait;
	private static int[] screenSizeLandscape;
	private static int statusBarHeight = 0;

	@SuppressWarnings("deprecation")
	public static int[] getScreenSize(Context c) {
		Display display;
		try {
			// A context that is not an Activity fails the cast, and the call returns {0, 0}
			// without caching anything.
			display = ((Activity) c).getWindowManager().getDefaultDisplay();
		} catch (Exception e) {
			return new int[] {0, 0};
		}

		int rotation = display.getRotation();
		
		// Rotations 0 and 180 share the portrait cache and 90 and 270 the landscape one. Each is
		// filled on first use, and the same array object is returned after that, so callers must
		// not modify it.
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			if (screenSizePortrait == null) {
				screenSizePortrait = getScreenSizeFromDisplay(display);
			}
			return screenSizePortrait;
		} else {
			if (screenSizeLandscape == null) {
				screenSizeLandscape = getScreenSizeFromDisplay(display);
			}
			return screenSizeLandscape;
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static int[] getScreenSizeFromDisplay(Display display) {
		Point size = new Point();
		int[] sizes;
		// Display.getSize exists from API 13 onward; older releases use the deprecated width and
		// height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			sizes = new int[] {size.x, size.y};
		} else {
			sizes = new int[] {display.getWidth(), display.getHeight()};
		}
		return sizes;
	}

	public static int getStatusBarHeight(Context c) {
		// 0 doubles as "not cached", so a failed lookup is retried on every call.
		if (statusBarHeight == 0) {
			int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = c.getResources().getDimensionPixelSize(resourceId);
			}
		}
		Log.d("sizeutils", "statusbarheight = " + statusBarHeight);
		return statusBarHeight;
	}

	public static int getActionBarDefaultHeight(Context c) {
		// The 48dp action bar height is fixed here, not read from the theme.
		return convertDipToPixels(c, 48);
	}

	public static int convertDipToPixels(Context c, float dips) {
		// Adding 0.5 before truncation rounds to the nearest pixel: density 1.5 × 48 = 72.0 gives
		// 72, and density 2.625 × 10 = 26.25 gives 26.
		return (int) (c.getResources().getDisplayMetrics().density * dips + 0.5f);
	}

	public static int getFeedItemWidth(Context c) {
		TypedArray attributes = c.getTheme().obtainStyledAttributes(R.style.ItemContainer, new int[] { android.R.attr.padding });  
		int padding = attributes.getDimensionPixelOffset(0, 0);
		// The style's padding is removed from both sides, so a 1080px screen with 24px padding
		// gives 1032.
		int width = getScreenSize(c)[0] - padding * 2;
		return width;
	}
	
	public static int getFeedsPageHeight(Context c) {
		// At density 3 on a 1920px-tall screen with a 72px status bar, this gives 1920 − 72 − 144
		// = 1704.
		int height = getScreenSize(c)[1] - getStatusBarHeight(c) - getActionBarDefaultHeight(c); 
		return height;
	}
}
