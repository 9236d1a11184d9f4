/*
 * Shows one social post, a NewsItem passed in the "ARGS_FEED_ITEM" argument, as a card with
 * avatar, name, handle, text, relative time, an optional attached image and a button that opens
 * the post's URL. Twitter items keep the handle visible and use Twitter branding. Any other type,
 * including a null type, gets Facebook branding and a hidden handle. A one-shot layout listener
 * then hides the handle if its first line was ellipsized.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.TimeUtils;
import com.melmevel.widget.NetworkedCacheableImageView;

public class SocialContentFragment extends Fragment {
	private NewsItem item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in onCreate so the item is ready before onCreateView; the argument is required.
		item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.social_content_fragment, container, false);

		NetworkedCacheableImageView avatarView = (NetworkedCacheableImageView) view.findViewById(R.id.social_avatar_image);

		TextView usernameText = (TextView) view.findViewById(R.id.social_username_text);
		final TextView useridText = (TextView) view.findViewById(R.id.social_userid_text);

		TextView dateText = (TextView) view.findViewById(R.id.social_datetime_text);
		TextView contentText = (TextView) view.findViewById(R.id.social_content_text);

		ImageView iconImage = (ImageView) view.findViewById(R.id.social_logo);

		LinearLayout contentSourceButton = (LinearLayout) view.findViewById(R.id.content_button);
		TextView buttonSourceText = (TextView) contentSourceButton.findViewById(R.id.btn_text);

		avatarView.loadImage(item.getSourceImage(), NetworkedCacheableImageView.IMAGE_SIZE_MID, null);
		usernameText.setText(item.getSourceName());
		// The id gets an "@" prefix, so a source id "abc" shows as "@abc".
		useridText.setText("@" + item.getSourceId());

		contentText.setText(item.getTitle());

		// hide the user id when it does not fit on one line
		ViewTreeObserver vto = useridText.getViewTreeObserver();
		// The check waits for a layout pass, because only then does the TextView have a Layout
		// with ellipsis counts.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = useridText.getViewTreeObserver();
				// Removed first so it runs once; changing visibility triggers another layout,
				// which would call it again.
				obs.removeGlobalOnLayoutListener(this);
				if (useridText.getLayout() != null) {
					// getEllipsisCount(0) counts characters cut from the first line, so any
					// positive count means the handle did not fit.
					int ellipsisCount = useridText.getLayout().getEllipsisCount(0);
					if (ellipsisCount > 0) {
						useridText.setVisibility(View.GONE);
					} else {
						useridText.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// This runs before the listener fires, so the listener's result can replace the visibility
		// set here.
		if (item.getType() != null && item.getType().equals(NewsItemTypeEnum.TWITTER.getType())) {
			useridText.setVisibility(View.VISIBLE);

			iconImage.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_feed_twitter_icon));
			buttonSourceText.setText(getResources().getString(R.string.view_source_tweet));

		} else {
			useridText.setVisibility(View.GONE);

			iconImage.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_feed_facebook_icon));
			buttonSourceText.setText(getResources().getString(R.string.view_source_facebook));

		}

		// The attached image is loaded only for a non-empty thumbnail URL.
		if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0) {
			contentText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ProgressBar progressBar = new ProgressBar(getActivity());
			NetworkedCacheableImageView imageView = (NetworkedCacheableImageView) view.findViewById(R.id.social_attached_image);
			// setPadding takes raw pixels, so this top gap is 15 px on every screen density.
			imageView.setPadding(0, 15, 0, 0);
			imageView.loadImage(item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, progressBar);
		}

		String relativeTime = TimeUtils.getRelativeTimeFormat(item.getDateString(), getActivity());
		dateText.setText(relativeTime);

		contentSourceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_VIEW hands the post URL to whatever app handles it, such as a browser.
				String url = item.getUrl();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(intent);
			}
		});

		return view;
	}

}
