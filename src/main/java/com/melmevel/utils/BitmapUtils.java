package com.melmevel.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a drawable resource, halving its size until it is no wider than twice the screen.
 */
public class BitmapUtils {

	/** An id of -1 (a missing array entry) gives null. */
	public static Bitmap loadBitmap(Context context, int resId) {
		if (resId == -1) {
			return null;
		}
		Resources res = context.getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int maxWidth = res.getDisplayMetrics().widthPixels;
		options.inSampleSize = 1;
		// Example: a 2000 px image on a 720 px screen. 2000/2 is at least 720, so the sample size
		// doubles to 2. 2000/4 is below 720, so it stops and the image decodes 1000 px wide.
		while (maxWidth > 0 && options.outWidth / (options.inSampleSize * 2) >= maxWidth) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
