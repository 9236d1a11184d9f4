package com.melmevel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast on the main thread, whichever thread calls it.
 */
public class ToastUtils {

	public static void toast(final Context context, final int resId) {
		// A toast needs a Looper thread. Posting to the main looper lets background threads call
		// this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
