/*
 * Pages a JSON array of images in a ViewPager, where each entry gives a url, width and height.
 * Built pages are cached by position in a SparseArray. instantiateItem reuses a cached page, and
 * destroyItem removes the view, cancels its download and evicts it. While an image loads, a panel
 * is sized to the image's aspect ratio fitted inside the pager minus padding, and this sizing
 * waits until the pager has been laid out.
 */
package com.melmevel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.melmevel.widget.NetworkedCacheableImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGroupViewPagerAdapter extends PagerAdapter{


	private Context context;
	private JSONArray jsonArray;
	/**
	 * Holds the pages currently attached to the pager, keyed by position.
	 */
	private SparseArray<View> pageViews;
	private LayoutInflater inflater;
	
	public ImageGroupViewPagerAdapter(Context con, JSONArray jArray){
		context = con;
		jsonArray = jArray;
		pageViews = new SparseArray<View>();
		inflater = LayoutInflater.from(context);						
	}
			
		

	@Override
	public int getCount() {
		// A null array yields zero pages.
		if(jsonArray != null) {
			Log.d("ImageGroupViewPager", "group count = " + jsonArray.length());
			return jsonArray.length();
		}
		else
			return 0;
	}
	
	@Override
	public Object instantiateItem(View container, final int position) {
		View newView = null;
		// A cached page is returned as it is and is not added to the container again.
		if(pageViews.get(position) != null) 
			newView = pageViews.get(position);
		else {
			newView = inflater.inflate(R.layout.image_group_item_view, null);
			NetworkedCacheableImageView imgView = (NetworkedCacheableImageView)newView.findViewById(R.id.imageGroupImageView);
			
			//show progress
			View loadingPanel = newView.findViewById(R.id.loadingPanel);
			setupLoadingPanel(loadingPanel, position, container);
			
			String url;
			try {
				// An entry without a url logs the error, and the page is still cached and added,
				// only without an image.
				url = ((JSONObject)jsonArray.get(position)).getString("url");
				imgView.loadImage(url, NetworkedCacheableImageView.IMAGE_SIZE_MID, loadingPanel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pageViews.put(position,newView );
			((ViewPager)container).addView(newView);
		}			
		return newView;
	}
	
	private void setupLoadingPanel(final View loadingPanel, final int position, final View container) {
		// The first pages are made before the pager has a size, so they are sized once it is laid
		// out; the listener removes itself then.
		if (container.getWidth() == 0 || container.getHeight() == 0) {
			container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (container.getWidth() > 0 && container.getHeight() > 0) {
						container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						setupLoadingPanel(loadingPanel, position, container);
					}
				}
			});
			return;
		}
		int width = 0;
		int height = 0;

		// Each padding is doubled to cover both sides.
		int widthPadding = context.getResources().getDimensionPixelOffset(R.dimen.image_group_item_view_horizontal_padding) * 2;
		int heightPadding = context.getResources().getDimensionPixelOffset(R.dimen.image_group_item_view_vertical_padding) * 2;
		int maxWidth = container.getWidth() - widthPadding;
		int maxHeight = container.getHeight() - heightPadding;
		
		int imageWidth, imageHeight;
		try {
			JSONObject dataObj = (JSONObject)jsonArray.get(position);
			imageWidth = dataObj.getInt("width");
			imageHeight = dataObj.getInt("height");			
		} catch (JSONException e) {
			e.printStackTrace();
			// Without a size, the image is treated as exactly the available box, so both ratios
			// are 1.
			imageWidth = maxWidth;
			imageHeight = maxHeight;
		}
		
		float widthRatio = (float)maxWidth / imageWidth;
		float heightRatio = (float)maxHeight / imageHeight;
		
		//width first
		if(imageHeight * widthRatio <= maxHeight) {
			width = maxWidth;
			height = (int)(imageHeight * widthRatio);
		}
		else {
			width = (int)(imageWidth * heightRatio);
			height = maxHeight;
		}
		
	    
	    ViewGroup.LayoutParams params = loadingPanel.getLayoutParams();
	    params.width = width;
	    params.height = height;
	    loadingPanel.setLayoutParams(params);
	    
	    Log.d("ImageGroupViewPager", "image group view pager adapter, w="+width+",h="+height);
	}
	
	@Override
	public void destroyItem(ViewGroup container, final int position, Object object) {
		((ViewPager)container).removeView((View)object);
		NetworkedCacheableImageView imgView = (NetworkedCacheableImageView)((View)object).findViewById(R.id.imageGroupImageView);
		imgView.cancelDownloadTask();
		// Eviction makes the next instantiateItem for this position inflate a new page and reload
		// the image.
		pageViews.remove(position);
	}
		
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is its own view, so identity is the match.
		return view == object;
	}

}
