/*
 * Shows one merchandise item taken from the fragment arguments: a large image, title, source,
 * currency, price and a buy button, with the date row hidden. The item is read in onCreate, so
 * onCreateView depends on that having run first. Clicking the button records an analytics event
 * with the item's content id and then opens the item's URL through an ACTION_VIEW intent.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.widget.NetworkedCacheableImageView;

import io.segment.android.models.EventProperties;

public class MerchandiseContentFragment extends Fragment {

	private NewsItem item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments bundle that holds a serializable NewsItem
		// under this key. Otherwise item is never set and the accessors in onCreateView fail.
		item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.merchandise_content_fragment, container, false);

		//set views
		ProgressBar loadingIndicator = new ProgressBar(getActivity());
		NetworkedCacheableImageView contentImage = (NetworkedCacheableImageView) view.findViewById(R.id.content_image_view);
		TextView contentTitle = (TextView) view.findViewById(R.id.feed_content_text_title);
		TextView contentSource = (TextView) view.findViewById(R.id.feed_content_text_source);
		TextView contentDate = (TextView) view.findViewById(R.id.feed_content_text_date);
		// Merchandise has no meaningful date, so the shared layout's date row is removed from
		// layout rather than left blank.
		contentDate.setVisibility(View.GONE);
		TextView contentCurrency = (TextView) view.findViewById(R.id.content_text_currency);
		TextView contentPrice = (TextView) view.findViewById(R.id.content_text_price);

		//set buttons
		TextView contentBtnBuy = (TextView) view.findViewById(R.id.btn_text);

		//set data
		contentImage.loadImage(item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, loadingIndicator);
		contentTitle.setText(item.getTitle());
		contentSource.setText(item.getSourceName());
		contentCurrency.setText(item.getCurrency());
		contentPrice.setText(item.getPrice());
		contentBtnBuy.setText(getResources().getString(R.string.buy));
		contentBtnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is tracked before the URL is opened, so the event is recorded even if
				// no app can handle the intent.
				EumakhApi.track("Clicked merchandise action", new EventProperties("contentId", item.getContentId()));
				String url = item.getUrl();
				// ACTION_VIEW with the parsed URI lets the system choose the app that opens the
				// link, usually a browser for web URLs.
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(viewIntent);
			}
		});

		return view;
	}

}
