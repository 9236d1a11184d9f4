/*
 * Shows a promotional notice screen whose text, link, button label and image addresses all arrive
 * as Intent extras read in setupEumakhAd. The thumbnail is downloaded on a background
 * LoadThumbnailImageTask, passed back to the UI thread as PNG bytes, and decoded into the
 * bitmapThumbnail field, which onDestroy recycles. The banner loads through
 * NetworkedCacheableImageView, and its height is fitted to the image's aspect ratio once the
 * drawable has arrived. The two buttons log analytics events and then either open the link or
 * close the screen. Every exit goes through backHandler, and each lifecycle callback is forwarded
 * to Segment Analytics.
 */
package com.melmevel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.resource.web.ImageDownloader;
import com.melmevel.widget.NetworkedCacheableImageView;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;
import io.segment.android.models.EventProperties;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class EumakhAdActivity extends SherlockFragmentActivity {
	private TextView noticeTitle, noticeDesc;
	private NetworkedCacheableImageView imageBanner;
	private ImageView imageBannerOverlay, imageThumbnail;
	/**
	 * Set only in onPostExecute after a successful download and stays null otherwise; the activity
	 * owns it and recycles it in onDestroy.
	 */
	private Bitmap bitmapThumbnail;
	private Button btnConfirm, btnClose;
	/**
	 * Kept as a field so that the click listeners and the view event all send the same title in
	 * their analytics properties.
	 */
	private String sTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eumakh_ad_activity);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		// Order matters: setComponent must fill the view fields before setupEumakhAd dereferences
		// them.
		setActionBar();
		setComponent();
		setupEumakhAd();
		
		Analytics.onCreate(this);
		
		// Conversion code for advertising
		GoogleConversionPing.recordRemarketingPing(this.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", 
				this.getClass().getSimpleName(), null);
	}

	private void setupEumakhAd() {
		// Any exception is printed and the rest of the setup is skipped, including the ad-click
		// report and the "Viewed notice" event at the end.
		try {
			final Intent intent = getIntent();
			String sId = intent.getStringExtra("noticeId");
			sTitle = intent.getStringExtra("noticeTitle");
			String sDesc = intent.getStringExtra("noticeDescription");
			final String sLinkUrl = intent.getStringExtra("noticeLinkUrl");
			String sBannerImageUrl = intent.getStringExtra("bannerImageUrl");
			// Defaults to 0 when the extra is absent, which gives the overlay a height of 0.
			int iBannerHeight = intent.getIntExtra("bannerImageHeight", 0);
			String sThumbnailImageUrl = intent.getStringExtra("thumbnailImageUrl");
			intent.getIntExtra("thumbnailImageWidth", 0);
			intent.getIntExtra("thumbnailImageHeight", 0);
			String sBtnLabel = intent.getStringExtra("noticeBtnLabel");
			
			// Runs off the UI thread; if anything fails there, the thumbnail view is simply left
			// empty.
			new LoadThumbnailImageTask().execute(sThumbnailImageUrl);
			imageBanner.loadImage(sBannerImageUrl, NetworkedCacheableImageView.IMAGE_SIZE_MID, null);
			// The overlay takes the raw pixel height from the extras and does not follow the
			// aspect-fitted height that setupAutoHeight later gives the banner.
			imageBannerOverlay.getLayoutParams().height = iBannerHeight;
			setupAutoHeight(imageBanner);

			noticeTitle.setText(sTitle);
			noticeDesc.setText(sDesc);
			btnConfirm.setText(sBtnLabel);

			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EumakhApi.track("Clicked notice action", new EventProperties("noticeTitle", sTitle));
					// ACTION_VIEW hands the parsed link to whichever installed activity handles
					// that URI, typically a browser.
					final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sLinkUrl));
					startActivity(browserIntent);
				}
			});

			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EumakhApi.track("Closed notice", new EventProperties("noticeTitle", sTitle));
					// Shares the same exit path as the back key and the Up button.
					back(v);
				}
			});
			
			EumakhApi eumakhApi = new EumakhApi();
			// Sent every time the screen is set up, before any button is pressed, using the
			// noticeId extra.
			eumakhApi.eumakhAdClick(sId);
			EumakhApi.track("Viewed notice", new EventProperties("noticeTitle", sTitle));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setComponent() {
		noticeTitle = (TextView) findViewById(R.id.noticeTitle);
		noticeDesc = (TextView) findViewById(R.id.noticeDesc);
		imageBanner = (NetworkedCacheableImageView) findViewById(R.id.bannerImage);
		imageBannerOverlay = (ImageView) findViewById(R.id.bannerOverlay);
		imageThumbnail = (ImageView) findViewById(R.id.thumbnailImage);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnClose = (Button) findViewById(R.id.btnClose);
	}

	private void setActionBar() {
		String title = getResources().getString(R.string.activity_eumakh_ad);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().show();
	}

	/* dynamically changing size base on image size */
	private void setupAutoHeight(final NetworkedCacheableImageView view) {
		ViewTreeObserver vto = view.getViewTreeObserver();
		// Fires on layout passes until the downloaded drawable has arrived and the height is fixed.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Drawable dr = view.getDrawable();
				if (dr != null) {
					// A width of 0 would divide by zero, so the listener stays registered and
					// tries again on a later layout pass.
					int width = dr.getIntrinsicWidth();
					if (width != 0) {
						int height = dr.getIntrinsicHeight();
						int viewWidth = view.getWidth();
						// Keeps the image's aspect ratio at the view's current width; for example,
						// a 400x200 drawable in a 1080-px-wide view gives 200*1080/400 = 540.
						int viewHeight = height * viewWidth / width;
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT, viewHeight);
						view.setLayoutParams(params);
						// Removed only after a height has been set, so the relayout that
						// setLayoutParams triggers does not resize the view again.
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up button in abs
			this.backHandler();
		}
		// Returns true for every item, not just home, so any menu selection counts as handled.
		return true;
	}

	@Override
	public void onBackPressed() {
		this.backHandler();
	}

	public void back(View v) {
		this.backHandler();
	}

	private void backHandler() {
		// Calling overridePendingTransition right after finish makes the closing transition use
		// the same slide pair as the opening one.
		this.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}

	@Override
	protected void onPause() {
		// The analytics pause is recorded before super.onPause, while the resume is recorded after
		// super.onResume.
		Analytics.activityPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.activityResume(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers a failed or unfinished thumbnail download; the isRecycled check
		// stops a second recycle.
		if (bitmapThumbnail != null && !bitmapThumbnail.isRecycled()) {
			bitmapThumbnail.recycle();
			Log.d("EumakhAd Activity", "bitmap recycled");
		}
	}

	/********************************************************************/
	/******************* Async Task ************************************/

	private class LoadThumbnailImageTask extends AsyncTask<String, Void, byte[]> {

		@Override
		protected byte[] doInBackground(String... sImageUrl) {
			// Declared outside the try so the finally block can recycle it.
			Bitmap bitmap = null;
			try {
				URL urlImage = new URL(sImageUrl[0]);
				bitmap = ImageDownloader.getImageBitmap(urlImage);

				// convert bitmap to byte[]
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect on the output. If the
				// downloader returns null, this call throws, the catch below prints the error, and
				// null is returned.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				return stream.toByteArray();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// finally runs after the byte array has been built, so recycling the source bitmap
				// here does not affect the returned bytes.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
					Log.d("EumakhAd Thumbnail Bitmap", "bitmap recycled");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(byte[] arrThumbnail) {
			if (arrThumbnail != null) {
				// Decodes a fresh bitmap on the UI thread, independent of the one recycled in
				// doInBackground.
				bitmapThumbnail = BitmapFactory.decodeByteArray(arrThumbnail, 0, arrThumbnail.length);
				imageThumbnail.setImageBitmap(bitmapThumbnail);

			}
		}
	}

}
