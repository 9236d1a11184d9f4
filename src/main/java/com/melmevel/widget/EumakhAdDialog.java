/*
 * Fetches an ad notice for a user, downloads its preview and thumbnail images, and slides a short
 * preview into views the caller supplies. The work passes through two AsyncTasks.
 * GetEumakhAdInfoTask parses the response into noticeInfo and starts GetBitmapTask, whose
 * onPostExecute builds the preview, starts the slide-in and wires up the tap. After the slide-in,
 * timerPreviewRun hides the preview ten seconds later. A tap cancels that timer, slides the
 * preview out and opens EumakhAdActivity with the notice fields.
 */
package com.melmevel.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.activity.EumakhAdActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.resource.web.ImageDownloader;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class EumakhAdDialog extends Dialog{
	
	private static final String TAG = "EumakhAdDialog";
	
	/**
	 * Holds the thumbnail re-encoded as PNG bytes; stays null if anything in the download step
	 * throws.
	 */
	private byte[] byteArrayThumbnail;
	
	/**
	 * Schedules and cancels timerPreviewRun; removeCallbacks only finds the runnable on the same
	 * handler it was posted to.
	 */
	private Handler mHandlerPreviewShowTime = new Handler();
	
	private RelativeLayout previewLayout;
	private TextView previewText;
	
	private NoticeInfo noticeInfo;
	private Bitmap bitmapPreview;
	
	/**
	 * Milliseconds between the end of the slide-in and the automatic slide-out.
	 */
	private int SET_PREVIEW_SHOW_TIME = 10000; // 10sec
	
	public EumakhAdDialog(Context context, String userId, RelativeLayout previewLayout, TextView previewText) {
		super(context);
		this.previewLayout = previewLayout;
		this.previewText = previewText;
		
		// The request starts as soon as the dialog is constructed, so construction must happen on
		// the main thread, as AsyncTask.execute requires.
		GetEumakhAdInfoTask getEumakhAdInfoTask = new GetEumakhAdInfoTask();
		
		try {
			getEumakhAdInfoTask.execute(userId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Takes the user id as its only parameter and returns the response, or null when the call
	 * throws.
	 */
	private class GetEumakhAdInfoTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String ... params) 
		{
			try 
			{
				EumakhApi eumakhApi = new EumakhApi();
				return eumakhApi.getEumakhAdInfo(params[0]);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject obj) 
		{
			if(obj != null)
			{
				try 
				{
					// A missing "ad" object or any required field makes NoticeInfo throw
					// JSONException, which is caught below, so no images load and no preview
					// appears.
					JSONObject objNoticeInfo = obj.getJSONObject("ad");
					noticeInfo = new NoticeInfo(objNoticeInfo);
					if(noticeInfo != null) 
					{
						Log.d("GetEumakhAdInfoTask noticeId:", noticeInfo.noticeId);
						Log.d("GetEumakhAdInfoTask noticeTitle:", noticeInfo.noticeTitle);
						Log.d("GetEumakhAdInfoTask noticeDescription:", noticeInfo.noticeDescription);
						Log.d("GetEumakhAdInfoTask noticeBtnLabel:", noticeInfo.noticeBtnLabel);
						Log.d("GetEumakhAdInfoTask noticeLinkUrl:", noticeInfo.noticeLinkUrl);
						
						Log.d("GetEumakhAdInfoTask previewText:", noticeInfo.previewText);
						Log.d("GetEumakhAdInfoTask previewImageUrl:", noticeInfo.previewImageUrl);
						Log.d("GetEumakhAdInfoTask previewImageWidth:", ""+noticeInfo.previewImageWidth);
						Log.d("GetEumakhAdInfoTask previewImageHeight:", ""+noticeInfo.previewImageHeight);
						Log.d("GetEumakhAdInfoTask thumbnailImageUrl:", noticeInfo.thumbnailImageUrl);
						Log.d("GetEumakhAdInfoTask thumbnailImageWidth:", ""+noticeInfo.thumbnailImageWidth);
						Log.d("GetEumakhAdInfoTask thumbnailImageHeight:", ""+noticeInfo.thumbnailImageHeight);
						Log.d("GetEumakhAdInfoTask bannerImageUrl:", noticeInfo.bannerImageUrl);
						Log.d("GetEumakhAdInfoTask bannerImageWidth:", ""+noticeInfo.bannerImageWidth);
						Log.d("GetEumakhAdInfoTask bannerImageHeight:", ""+noticeInfo.bannerImageHeight);
						
						
						// Started only after noticeInfo is set, because GetBitmapTask reads its
						// image URLs.
						GetBitmapTask getBitmapTask = new GetBitmapTask();
						getBitmapTask.execute();
					}
				} 
				catch (Exception e) 
				{
					e.getStackTrace();
				}
			}
			else
			{
				Log.d(TAG+" GetEumakhAdInfoTask error:", "JSONOBject is null");
			}
		}

	}

	
	/**
	 * Keeps the preview bitmap in a field for onPostExecute, while the thumbnail survives only as
	 * PNG bytes.
	 */
	private class GetBitmapTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params) 
		{
			Bitmap bitmapThumbnail = null;
			
			try 
			{
				URL urlPreview = new URL(noticeInfo.previewImageUrl);
				URL urlThumbnail = new URL(noticeInfo.thumbnailImageUrl);
				
				bitmapPreview = ImageDownloader.getImageBitmap(urlPreview);
				bitmapThumbnail = ImageDownloader.getImageBitmap(urlThumbnail);
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmapThumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byteArrayThumbnail = stream.toByteArray();
				
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				// Recycled on success and failure alike, because only the encoded bytes are kept.
				if(bitmapThumbnail != null)
				{
					if(!bitmapThumbnail.isRecycled())
					{
						bitmapThumbnail.recycle();
						Log.d("PreviewAd Thumbnail Bitmap", "bitmap recycled");
					}
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			try 
			{	
				// An exception anywhere in this block, thrown before the layout is made visible,
				// leaves the preview hidden.
				final Animation previewSlideInAnimation = AnimationUtils.loadAnimation(getContext(), com.melmevel.R.anim.slide_in_left);

				// The preview image is scaled to 80 by 80 pixels and placed as the text's left
				// drawable.
				Drawable drawableLeft = new BitmapDrawable(getContext().getResources(), Bitmap.createScaledBitmap(bitmapPreview, 80, 80, true));
				
				previewSlideInAnimation.setAnimationListener(new Animation.AnimationListener() 
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// The ten-second countdown and the "Shown notice" tracking both start only
						// once the preview has fully slid in.
						mHandlerPreviewShowTime.postDelayed(timerPreviewRun, SET_PREVIEW_SHOW_TIME);
						
						EumakhApi.track("Shown notice");
					}
					
				});

				previewLayout.setVisibility(View.VISIBLE);
				previewLayout.setAnimation(previewSlideInAnimation);
				
				previewText.setText(noticeInfo.previewText);
				previewText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
				previewText.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{	
						// Blocking clicks first keeps a second tap during the slide-out from
						// launching the ad screen twice.
						v.setClickable(false);
						// Cancels the pending timer so it does not slide out a preview that is
						// already leaving.
						mHandlerPreviewShowTime.removeCallbacks(timerPreviewRun);
						slideOutPreviewAd();
						startEumakhAd();
						
					}
				});
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
	}

	
	/**
	 * Runs once from the delayed post; removeCallbacks clears any other copies still queued on the
	 * handler.
	 */
	private final Runnable timerPreviewRun = new Runnable()
	{
	    @Override
	    public void run()
	    {
	    	slideOutPreviewAd();
	    	mHandlerPreviewShowTime.removeCallbacks(timerPreviewRun);
	       
	    }
	};
	
	/**
	 * Starts the slide-out animation and sets the layout GONE right away; both the timer and a tap
	 * call it.
	 */
	private void slideOutPreviewAd()
	{
		Animation previewSlideOutAnimation = AnimationUtils.loadAnimation(getContext(), com.melmevel.R.anim.slide_out_left);
		previewLayout.startAnimation(previewSlideOutAnimation);
		previewLayout.setVisibility(View.GONE);
	}
	
	private void startEumakhAd()
	{
		Intent intent = new Intent(getContext(), EumakhAdActivity.class);
		
		intent.putExtra("noticeId", noticeInfo.noticeId);
		intent.putExtra("noticeTitle", noticeInfo.noticeTitle);
		intent.putExtra("noticeDescription", noticeInfo.noticeDescription);
		intent.putExtra("noticeLinkUrl", noticeInfo.noticeLinkUrl);
		intent.putExtra("noticeBtnLabel", noticeInfo.noticeBtnLabel);
		
		intent.putExtra("bannerImageUrl", noticeInfo.bannerImageUrl);
		intent.putExtra("bannerImageHeight", noticeInfo.bannerImageHeight);
		
		intent.putExtra("thumbnailImageUrl", noticeInfo.thumbnailImageUrl);
		intent.putExtra("thumbnailImageWidth", noticeInfo.thumbnailImageWidth);
		intent.putExtra("thumbnailImageHeight", noticeInfo.thumbnailImageHeight);

		getContext().startActivity(intent);
	}
	
	/**
	 * Each getString, getInt and getJSONObject call throws JSONException when its key is missing,
	 * so a partial "ad" object produces no NoticeInfo; the banner width and the preview dimensions
	 * are not read and stay 0.
	 */
	public class NoticeInfo
	{
		public String noticeId;
		public String noticeTitle;
		public String noticeDescription;
		public String noticeBtnLabel;
		public String noticeLinkUrl;
		public String previewText;
		public String previewImageUrl;
		public int previewImageWidth;
		public int previewImageHeight;
		public String thumbnailImageUrl;
		public int thumbnailImageWidth;
		public int thumbnailImageHeight;
		public String bannerImageUrl;
		public int bannerImageWidth;
		public int bannerImageHeight;
		
		public NoticeInfo(JSONObject obj) throws JSONException
		{
			noticeId = obj.getString("id");
			noticeTitle = obj.getString("title");
			noticeDescription = obj.getString("description");
			noticeBtnLabel = obj.getString("btn_label");
			noticeLinkUrl = obj.getString("url");
			previewText = obj.getString("preview_text");
			
			JSONObject objImages = obj.getJSONObject("images");
			previewImageUrl = objImages.getJSONObject("preview").getString("image_url");
			
			JSONObject objThumbnailImage = objImages.getJSONObject("thumbnail");
			thumbnailImageUrl = objThumbnailImage.getString("image_url");
			thumbnailImageWidth = objThumbnailImage.getInt("width");
			thumbnailImageHeight = objThumbnailImage.getInt("height");
			
			JSONObject objBannerImage = objImages.getJSONObject("banner");
			bannerImageUrl = objBannerImage.getString("image_url");
			bannerImageHeight = objBannerImage.getInt("height");
		}
	}

}
