/*
 * An image view that shows a thumbnail for a search result. The image is fetched through an image
 * proxy and kept in the application's shared bitmap cache. setSearchImage blanks the view, cancels
 * any earlier load and builds the proxy URL. It then either shows a drawable already in the memory
 * cache or starts a LoaderTask. The task downloads and decodes the bitmap off the main thread and
 * stores it in the cache under the proxy URL. onPostExecute reads the drawable back from the cache
 * by that URL and fades it in.
 */
package com.melmevel.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melmevel.EumakhApplication;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class SearchImageView extends ImageView {
	private LoaderTask loaderTask;

	public SearchImageView(Context context) {
		this(context, null);
	}

	public SearchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSearchImage(String url) {
		setImageBitmap(null);
		// A cancelled AsyncTask does not reach onPostExecute, so a slower earlier request cannot
		// overwrite the image for the new URL.
		if (loaderTask != null) {
			loaderTask.cancel(true);
		}
		// The full proxy URL, including max_width=100, is also the cache key, so the lookup below
		// and the put in doInBackground must build the same string.
		String imageUrl = getContext().getString(com.melmevel.R.string.image_proxy_url) + "?url=" + URLEncoder.encode(url) + "&max_width=100";
		EumakhApplication app = EumakhApplication.getApplication(getContext());
		BitmapLruCache cache = app.getBitmapCache();
		if (cache.getFromMemoryCache(imageUrl)!=null) {
			setImageDrawable(cache.getFromMemoryCache(imageUrl));
		} else {
			loaderTask = new LoaderTask();
			loaderTask.execute(imageUrl);
		}
	}

	@SuppressLint("NewApi")
	private void fadeIn() {
		// ObjectAnimator only exists from Honeycomb on, so older devices show the image at once
		// without a fade.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
			ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(this, pvh);
			oa.setDuration(500);
			oa.start();
		}
	}

	private class LoaderTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				EumakhApplication app = EumakhApplication.getApplication(getContext());
				BitmapLruCache cache = app.getBitmapCache();
				URL url = new URL(params[0]);
				InputStream in = url.openStream();
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				// The bitmap is stored under the same proxy URL that setSearchImage looks up, so a
				// later call for this URL is served from memory.
				cache.put(params[0], bmp);
				result = params[0];
			} catch (Exception e) {

			}
			// On any exception the result stays null, and onPostExecute then leaves the view
			// blank.
			return result;
		}

		@Override
		protected void onPostExecute(String url) {
			if (url != null) {
				EumakhApplication app = EumakhApplication.getApplication(getContext());
				BitmapLruCache cache = app.getBitmapCache();
				setImageDrawable(cache.get(url));
				fadeIn();
			}
		}
	}

}
