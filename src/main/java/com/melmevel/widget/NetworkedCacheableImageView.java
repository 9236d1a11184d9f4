/*
 * Image view for remote images. The loadImage overloads hand a size-adjusted proxy URL from
 * getResizeUrl to AQuery, with fade-in. fetchImageInThread is a separate path: on a pool thread it
 * reads the shared disk-backed BitmapLruCache or downloads and stores the image. The result goes
 * to mHandler, which runs on the creating thread's looper, sets the drawable, fades in web results
 * and hides loadingView. cancelDownloadTask removes a pending fetch from the pool.
 */
package com.melmevel.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.melmevel.EumakhApplication;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.SizeUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class NetworkedCacheableImageView extends ImageView {

    /**
     * Size codes for getResizeUrl: the first three pick a proxy max width, and IMAGE_SIZE_ORIGINAL
     * skips the proxy.
     */
    public static final int IMAGE_SIZE_SMALL = 0;
    public static final int IMAGE_SIZE_MID = 1;
    public static final int IMAGE_SIZE_LARGE = 2;
    public static final int IMAGE_SIZE_ORIGINAL = 3;

    private static final String TAG = "NetworkedCacheableImageView";

    /** Used to determine if we were recycled before our task finished */
    private volatile String mUrl;

    /** Our disk cache */
    private final BitmapLruCache mCache;

    /**
     * Hidden when a threaded fetch completes; when null, nothing is hidden.
     */
    private View loadingView;

    public NetworkedCacheableImageView(Context context) {
        super(context);
        // Every constructor takes the one cache held by the application object.
        mCache = EumakhApplication.getApplication(context).getBitmapCache();
    }

    public NetworkedCacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCache = EumakhApplication.getApplication(context).getBitmapCache();
    }

    public NetworkedCacheableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCache = EumakhApplication.getApplication(context).getBitmapCache();
    }

    /**
     * Runs fetch results on the looper of the thread that created the view, so view changes happen
     * there.
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		switch (msg.what) {
    		case HANDLER_MSG_TYPE_FETCH_IMAGE_FROM_WEB_COMPLETE:
    			fadeIn();
    			// falls through to show the image
    		case HANDLER_MSG_TYPE_FETCH_IMAGE_FROM_DISK_COMPLETE:{
    			setImageDrawable((CacheableBitmapDrawable) msg.obj);
    			// Cleared once the result is shown, so cancelDownloadTask no longer has a task to
    			// remove.
    			fetchImageRunnable = null;
    			if(loadingView != null)
    				loadingView.setVisibility(View.GONE);
    			break;
    		}
    		}
    	}
    };
    
    private static final int HANDLER_MSG_TYPE_FETCH_IMAGE_FROM_DISK_COMPLETE = 0;
    private static final int HANDLER_MSG_TYPE_FETCH_IMAGE_FROM_WEB_COMPLETE = 1;
    
    private Runnable fetchImageRunnable;
    private void fetchImageInThread(final String url){
    	fetchImageRunnable = new Runnable() {
			
			public void run() {
				final CacheableBitmapDrawable wrapper;
				BitmapFactory.Options options = new BitmapFactory.Options();
	            // RGB_565 uses two bytes per pixel instead of four and drops alpha.
	            options.inPreferredConfig = Bitmap.Config.RGB_565;
                wrapper = mCache.getFromDiskCache(url, options);
				Message msg = null ;
				// On a cache miss, a download error leaves realWrapper null. It is still posted,
				// so the handler sets a null drawable and hides the loading view.
				if(wrapper == null){
					CacheableBitmapDrawable realWrapper = null;
					try {
						HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
						cn.setChunkedStreamingMode(0);
						InputStream in = new BufferedInputStream(cn.getInputStream());
						// The stream is written into the cache and then read back from it, so the
						// download is decoded the same way as a disk hit.
						mCache.put(url, in, options);
						realWrapper = mCache.get(url);
					}catch(Exception e){
						e.printStackTrace();
					}
					Log.d(TAG, "loaded image from web: " + url);
					msg = mHandler.obtainMessage(HANDLER_MSG_TYPE_FETCH_IMAGE_FROM_WEB_COMPLETE, realWrapper);
				}else {
					Log.d(TAG, "hit disk cached image: " + url);
					msg = mHandler.obtainMessage(HANDLER_MSG_TYPE_FETCH_IMAGE_FROM_DISK_COMPLETE, wrapper);
				}
				// The result is posted only while mUrl still equals the URL this task fetched.
				if(mUrl.equals(url)){
					mHandler.sendMessage(msg);
				}
			}
		};
		// The runnable is kept in a field so cancelDownloadTask can remove it from the pool.
		ThreadPoolManager.startTask(fetchImageRunnable, ThreadPoolManager.PRIORITY_HIGH);
    }

    @SuppressLint("NewApi")
	private void fadeIn(){
    	  // ObjectAnimator exists only from Honeycomb on; older devices show the image without a
    	  // fade.
    	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		  PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0,1);
    		  ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(this, pvhAlpha);
    		  oa.setDuration(500);
    		  oa.start();
    	  }
    }

    
    /**
     * AQuery shows progress during the load and fades the image in.
     */
    public void loadImage(String imageUri, int imageSize, final View progress){
        String url = getResizeUrl(getContext(), imageUri, imageSize);
        AQuery aq = new AQuery(this);
        final ImageOptions options = new ImageOptions();
        options.animation = AQuery.FADE_IN;
        aq.progress(progress).image(url, options);
    }
    
    public void loadImage(String imageUri, int imageSize, final View progress, final BitmapAjaxCallback callback){
        String url = getResizeUrl(getContext(), imageUri, imageSize);
        // The callback carries the resized URL and fade-in, so its own handling runs when the load
        // finishes.
        callback.url(url).animation(AQuery.FADE_IN);
        AQuery aq = new AQuery(this);
        aq.progress(progress).image(callback);
    }

    public static String getResizeUrl(Context context, String url, int imageSize) {
        return getResizeUrl(url, imageSize, context);
    }
    
    /**
     * Width examples on a 1080-pixel-wide screen: SMALL gives 360, MID gives 1030 and LARGE gives
     * 1620; any other code keeps 400. ORIGINAL returns the URL unchanged. If encoding throws, the
     * preset URL set before the try is returned.
     */
    private static String getResizeUrl(String url, int imageSize, Context context){
    	if (imageSize != IMAGE_SIZE_ORIGINAL) {
    		String actualUrl = context.getString(com.melmevel.R.string.image_proxy_url) + "?url=hello.jpg&max_width=400";
    		try {
    			String srcImageUrl = URLEncoder.encode(url, "UTF-8");
    			int w = 400;
    			switch (imageSize) {
    			case IMAGE_SIZE_SMALL:
    				w = SizeUtils.getScreenSize(context)[0]/3;
    				break;
    			case IMAGE_SIZE_MID:
    				w = SizeUtils.getScreenSize(context)[0] - 50;
    				break;
    			case IMAGE_SIZE_LARGE:
    				w = (int)(SizeUtils.getScreenSize(context)[0] * 1.5);
    				break;
    			}
    			actualUrl = context.getString(com.melmevel.R.string.image_proxy_url) + "?max_width=" + w + "&url=" + srcImageUrl;
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		return actualUrl;
    	} else {
    		return url;
    	}
    }
    
    public void cancelDownloadTask(){
    	// Removes only a task still pending; does nothing when no fetch is on record.
    	if(fetchImageRunnable != null){
    		ThreadPoolManager.removeTask(fetchImageRunnable);
    	}
    }
}
