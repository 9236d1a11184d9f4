/*
 * Shows one image, chosen through the fragment arguments, in a touch image view with a loading
 * indicator. onCreate reads the item id, image URL and size flag from the arguments. When no URL
 * was given but the id is positive, it reads the item's stored thumbnail URL from a new database
 * handler, and onCreateView then starts the load at the chosen size.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.melmevel.R;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.widget.NetworkedCacheableImageView;
import com.melmevel.widget.TouchImageView;

public class ImageFragment extends Fragment {
	public static final String ITEM_ID = "ITEM_ID";
	public static final String USE_ORIGINAL = "use_original";
	public static final String IMAGE_URL = "image_url";

	private DatabaseHandler database;
	private int itemId = 0;
	private String imageUrl = null;
	private boolean useOriginalImage = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = new DatabaseHandler(getActivity());

		// getArguments must be set by the creator; a missing id reads as 0 and a missing flag as
		// false, which skips the database fallback and selects the large size.
		itemId = getArguments().getInt(ITEM_ID, 0);
		imageUrl = getArguments().getString(IMAGE_URL);
		useOriginalImage = getArguments().getBoolean(USE_ORIGINAL);

		if (imageUrl == null && itemId > 0) {
			imageUrl = database.getOriginalThumbnailUrl(itemId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.image_view_activity_page,
				container, false);
		TouchImageView imageView = (TouchImageView) rootView
				.findViewById(R.id.touchImageView);

		final ProgressBar loadingIndicator = (ProgressBar) rootView
				.findViewById(R.id.loadingIndicator);

		// The second loadImage argument picks the original size when asked for and the large size
		// otherwise.
		if (useOriginalImage) {
			imageView.loadImage(imageUrl, NetworkedCacheableImageView.IMAGE_SIZE_ORIGINAL,
					loadingIndicator);
		} else {
			imageView.loadImage(imageUrl, NetworkedCacheableImageView.IMAGE_SIZE_LARGE,
					loadingIndicator);
		}

		return rootView;
	}

	
}
