/*
 * Downloads one image off the UI thread, then shows it in a dialog. The caller passes the view
 * that holds the image, sets the dialog, the image view id, an optional mask view id and the card
 * type through the setters, then calls execute with the image URL. doInBackground fetches the
 * bitmap, and onPostExecute reads those fields to fill the image view, hide the mask, show the
 * dialog and record a tracking event. The dismiss listener then frees the bitmap.
 */
package com.melmevel.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.melmevel.api.EumakhApi;
import com.melmevel.resource.web.ImageDownloader;

import io.segment.android.models.EventProperties;

import java.net.MalformedURLException;
import java.net.URL;

public class HappyCardDownloadImagesUtil extends AsyncTask<String, Void, Bitmap> {

	private View container;
	private Dialog dialog;
	private int imageId;
	private int maskId;
	private String cardType;

	public HappyCardDownloadImagesUtil(View container) {
		this.container = container;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public void setMaskId(int maskId) {
		this.maskId = maskId;
	}
	
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		try {
			// Only params[0] is read; a malformed URL or a failed download is printed and yields
			// null, which onPostExecute still hands to the image view.
			URL url = new URL(params[0]);
			bitmap = ImageDownloader.getImageBitmap(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	@Override
	protected void onPostExecute(final Bitmap bitmap) {
		
		ImageView image = (ImageView) container.findViewById(imageId);
		image.setImageBitmap(bitmap);

		// A mask id of 0 means no mask, since Android never assigns 0 as a resource id.
		if (maskId != 0) {
			container.findViewById(maskId).setVisibility(View.GONE);
		}
		
		// Any exception from showing the dialog or from tracking is swallowed, so the listener
		// below is still attached.
		try {
			dialog.show();
			EumakhApi.track("Shown happy card", new EventProperties("happyCardType", cardType));
		} catch (Exception e) {
		}
		dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	Log.d("happy_card", "dialog dismissed");
            	// The bitmap is null after a failed download, and the isRecycled check keeps a
            	// second dismiss from recycling it twice.
            	if (bitmap != null && !bitmap.isRecycled()) {
            		bitmap.recycle();
            		System.gc();
            		Log.d("happy_card", "bitmap recycled");
            	}
            }
		});
	}

}
