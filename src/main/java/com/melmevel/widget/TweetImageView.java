/*
 * An image view that downloads a bitmap from a URL on a background AsyncTask and fades it in once
 * it is decoded. setTweetImage blanks the view and cancels any earlier task before starting a new
 * one, so a cancelled task never delivers its bitmap. Nothing is cached, so every call downloads
 * again.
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

import java.net.URL;

public class TweetImageView extends ImageView {
    private LoaderTask loaderTask;

    public TweetImageView(Context context) {
        this(context, null);
    }

    public TweetImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TweetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTweetImage(String url) {
        setImageBitmap(null);
        if (loaderTask != null) {
            loaderTask.cancel(true);
        }
        loaderTask = new LoaderTask();
        loaderTask.execute(url);
    }

	@SuppressLint("NewApi")
	private void fadeIn() {
		// The fade needs ObjectAnimator, which needs Honeycomb or later. Earlier devices show the
		// bitmap without animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
			ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(this, pvh);
			oa.setDuration(500);
			oa.start();
		}
	}

    private class LoaderTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp = null;
            try {
                URL url = new URL(params[0]);
                bmp = BitmapFactory.decodeStream(url.openStream());
            } catch (Exception e) {

            }
            // This is null if the URL is malformed, the download fails or decoding fails.
            // onPostExecute then leaves the view blank.
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            if (bmp !=null) {
                setImageBitmap(bmp);
            	fadeIn();
            }
        }
    }

}
