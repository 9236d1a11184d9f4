/*
 * Turns a flat list of feed items into pages and builds the row view for each item.
 * breakItemsIntoPages gives each page either one full-page item (PAGE_NUM_OF_ROWS rows) or up to
 * two half-page items, based on rowsOptionsMap, item type and chance. insertAdsIntoPages and
 * insertEmptyViewIntoPages then add single-item pages to that result. setupGeneralFeedView
 * inflates a layout by type, fills the shared fields, delegates to a type-specific builder, and
 * opens ContentViewActivity on click. A single shared instance keeps the ids of inserted ads
 * across calls.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.widget.MontserratTextView;
import com.melmevel.widget.NetworkedCacheableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedsUtils {

	/**
	 * Row count of a whole page; an item given this count fills its page alone, while half-page
	 * items get 2.
	 */
	public static final int PAGE_NUM_OF_ROWS = 4;

	/**
	 * Content ids of ads already placed; it lives as long as the shared instance, so it spans
	 * every insertAdsIntoPages call.
	 */
	private ArrayList<String> insertedAds = new ArrayList<String>();

	/**
	 * Maps an item type to 1 if it may take a full page and 0 if it is always half-page. Each type
	 * given to breakItemsIntoPages must be a key here, since the looked-up Integer is unboxed to
	 * int.
	 */
	private Map<String, Integer> rowsOptionsMap = new HashMap<>();
	
	private FeedsUtils() {
		rowsOptionsMap.put(NewsItemTypeEnum.NEWS.getType(), 1);
		rowsOptionsMap.put(NewsItemTypeEnum.IMAGE_GROUP.getType(), 1);
		rowsOptionsMap.put(NewsItemTypeEnum.VIDEO.getType(), 1);
		rowsOptionsMap.put(NewsItemTypeEnum.DISCUSSION.getType(), 0);
		rowsOptionsMap.put(NewsItemTypeEnum.MERCHANDISE.getType(), 0);
		rowsOptionsMap.put(NewsItemTypeEnum.TWITTER.getType(), 0);
		rowsOptionsMap.put(NewsItemTypeEnum.FACEBOOK.getType(), 0);
		rowsOptionsMap.put(NewsItemTypeEnum.COVER.getType(), 1);
		rowsOptionsMap.put(NewsItemTypeEnum.RECIPE.getType(), 0);
	}

	private static FeedsUtils instance;

	public static FeedsUtils getInstance () {
		if (instance == null) {
			instance = new FeedsUtils();
		}
		return instance;
	}

	/**
	 * A COVER item with option 1 always gets its own full page. Any other option-1 item with a
	 * thumbnail gets a full page with 70% chance, but at most three such pages in a row.
	 * Everything else is paired with the next item, unless that item is a COVER or there is no
	 * next item. For example, with [NEWS, VIDEO, COVER] and a roll of 85 for NEWS, the pages are
	 * [NEWS, VIDEO] at 2 rows each, then [COVER] at 4.
	 */
	public ArrayList<ArrayList<NewsItem>> breakItemsIntoPages(ArrayList<NewsItem> items) {
		ArrayList<ArrayList<NewsItem>> ret = new ArrayList<>();
		// Counts consecutive chance-based full pages; at 3, the next item falls through to the
		// half-page branch.
		int randFix = 0;
		for (int i = 0; i < items.size();) {
			ArrayList<NewsItem> page = new ArrayList<>();
			NewsItem item = items.get(i);
			int opt = rowsOptionsMap.get(item.getType());
			// The thumbnail field of an image group holds a JSON array. Groups with three or fewer
			// images are forced to half-page; if parsing fails, the map's option stays.
			if (item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
				try {
					JSONArray images = new JSONArray(item.getThumbnailUrl());
					if (images.length() <= 3) {
						opt = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A value from 0 to 99, so values below 70 give the 70% chance.
			int rand =  new Random().nextInt(100);
			if (opt == 1 && item.getType().equals(NewsItemTypeEnum.COVER.getType())) {
				item.setNumRowsInPage(PAGE_NUM_OF_ROWS);
				page.add(item);
				i++;
			} else if (opt == 1 && rand < 70 && randFix < 3 && item.getThumbnailUrl() != null) {  //70% of the possibility make it Horizontal
				// only picture with title can be horizontal
				item.setNumRowsInPage(PAGE_NUM_OF_ROWS);
				page.add(item);
				randFix ++;
				i++;
			}
			else {
				if (i < items.size() - 1) {
					NewsItem next = items.get(i + 1);
					// A COVER must start its own page, so the current item goes alone at half
					// height and the COVER is handled next.
					if (!next.getType().equals(NewsItemTypeEnum.COVER.getType())) {
						item.setNumRowsInPage(2);
						page.add(item);
						next.setNumRowsInPage(2);
						page.add(next);
						i += 2;
					} else {
						item.setNumRowsInPage(2);
						page.add(item);
						i++;
					}
				} else {
					item.setNumRowsInPage(2);
					page.add(item);
					i++;
				}
				// Any half-page page ends a run of full pages.
				randFix = 0;
			}
			ret.add(page);
		}
		return ret;
	}

	/**
	 * Each ad becomes its own full-page page. Its index is max(4, round(random*10)), which is 4 to
	 * 10, times (ads inserted + 1), plus the ads inserted so far, to count pages already shifted
	 * by earlier ads. For example, a first roll of 6 gives 6*1+0=6, and a second roll of 4 gives
	 * 4*2+1=9. An index equal to the size appends. A larger index, an ad id already inserted, or
	 * any exception ends the whole loop, and ads placed before that stay.
	 */
	public void insertAdsIntoPages(ArrayList<ArrayList<NewsItem>> pagesOfItems, JSONArray adsData) {
		int cntInserted = 0;
		try {
			for(int i = 0; i < adsData.length(); i ++){
				JSONObject obj = adsData.getJSONObject(i);
				NewsItem item = NewsItem.fromAdsJSON(obj);
				item.setNumRowsInPage(PAGE_NUM_OF_ROWS);
				ArrayList<NewsItem> list = new ArrayList<NewsItem>();
				list.add(item);
				int posToInsert = Math.max(4, (int) Math.round(Math.random() * 10)) * (cntInserted + 1) + cntInserted;
				if (posToInsert > pagesOfItems.size()) {
					return;
				} else if (insertedAds.contains(item.getContentId())) {
					return;
				}
				pagesOfItems.add(posToInsert, list);
				cntInserted++;
				insertedAds.add(item.getContentId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one full-page page holding an EMPTY-type item at the end of the list.
	 */
	public void insertEmptyViewIntoPages(ArrayList<ArrayList<NewsItem>> pagesOfItems) {
		try {
			NewsItem item = new NewsItem();
			item.setNumRowsInPage(PAGE_NUM_OF_ROWS);
			item.setType(NewsItemTypeEnum.EMPTY.getType());
			ArrayList<NewsItem> list = new ArrayList<NewsItem>();
			list.add(item);
			pagesOfItems.add(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// setup different content view for different types 
	public View setupGeneralFeedView(final Context context, final NewsItem item, boolean blackBg) {
		
		// Every row built here is half the feed page height, whatever numRowsInPage the item
		// holds.
		int totalHeight = SizeUtils.getFeedsPageHeight(context);
		int height = totalHeight / 2;

		LayoutInflater inflater = LayoutInflater.from(context);
		View rowView;

		//FIXME HACK just set twitter as new view.  this needs a review.
		if (!item.getType().equals(NewsItemTypeEnum.TWITTER.getType()) 
				&& !item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
			// Generic rows get a fixed height from setupCommonElements; the social layout wraps
			// its content instead.
			rowView = inflater.inflate(R.layout.feed_item_generic, null);
			setupCommonElements (context, rowView, item, height, blackBg);
		} else {
			rowView = inflater.inflate(R.layout.feed_item_twitter, null);
			setupTwitterView(context, rowView, item, blackBg);
		}

		if (blackBg) {
			rowView.setBackgroundResource(R.color.chat_detail_feed_item_bg);
		}
		// The type-specific content is added into containers of the generic layout. Types not
		// listed, such as DISCUSSION or COVER, get only the common elements.
		if (item.getType().equals(NewsItemTypeEnum.NEWS.getType())) {
			setupNewsView(context, rowView, item, height, blackBg); 
		}
		else if (item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
			setupImageGroupView(context, rowView, item, height); 
		}
		else if (item.getType().equals(NewsItemTypeEnum.VIDEO.getType())) {
			setupVideoFeedView(context, rowView, item, height); 
		}
		else if (item.getType().equals(NewsItemTypeEnum.RECIPE.getType())) {
			setupRecipeFeedView(context, rowView, item, height);
		}

		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The activity receives a list holding only this item.
				Intent intent = new Intent(context, ContentViewActivity.class);
				ArrayList<NewsItem> items = new ArrayList<NewsItem>();
				items.add(item);
				intent.putExtra("EXTRA_FEEDS_ITEMS", items);
				context.startActivity(intent);
			}
		});

		return rowView;
	}

	private void setupCommonElements(final Context context, View rowView, final NewsItem item, int height, boolean blackBg) {
		
		Log.d("FeedsUtils", item.getTitle() + ", " + item.getThumbnailUrl());
		
		rowView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height));
		final TextView title = (TextView)rowView.findViewById(R.id.feed_item_text_title);
		TextView source = (TextView)rowView.findViewById(R.id.feed_item_text_source);
		TextView type = (TextView)rowView.findViewById(R.id.feed_item_text_type);
		TextView updateTime = (TextView)rowView.findViewById(R.id.feed_item_update_time);

		if (blackBg) {
			title.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
			source.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
			type.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
			updateTime.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
		}

		title.setText(item.getTitle());
		// The title area gets a quarter of the row height, less the vertical padding.
		title.setHeight(height / 4 - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical));

		source.setText(item.getSourceName());
		type.setText(NewsItemTypeEnum.getDisplayText(context, item.getType()));
		String udt = TimeUtils.getRelativeTimeFormat(item.getDateString(), context);
		if (updateTime != null) {
			updateTime.setText(udt);
		}

		rowView.findViewById(R.id.feed_item_discussion_bt_layout).setVisibility(View.GONE);
		rowView.findViewById(R.id.feed_item_favorite_layout).setVisibility(View.GONE);

		// The line count is known only after layout. The listener removes itself, so the trim runs
		// once.
		ViewTreeObserver vto = title.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			public void onGlobalLayout() { 
				ViewTreeObserver obs = title.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this); 

				if (title.getLineCount() > 2) {

					// end of the second line; cut the title there and add an ellipsis
					int lineEndIndex = title.getLayout().getLineEnd(1);

					String text = title.getText().subSequence(0, lineEndIndex - 3) + "...";
					title.setText(text);
				}
			} 
		}); 
	}

	private void setupNewsView(final Context context, View rowView, final NewsItem item, int height, boolean blackBg) {

		// Side of the square thumbnail: half the row, less twice the vertical padding. It is also
		// taken out of descHeight below, even when there is no thumbnail.
		int imgHeight = height / 2 - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical) * 2;
		if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0) {
			NetworkedCacheableImageView imageView = new NetworkedCacheableImageView(context);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(imgHeight, imgHeight));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));

			RelativeLayout holder = (RelativeLayout)rowView.findViewById(R.id.feed_item_left_container);
			int paddingRight = SizeUtils.convertDipToPixels(context, 10);
			holder.setPadding(0, 0, paddingRight, 0);
			holder.addView(imageView);

			imageView.loadImage(item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_MID, null);			   
		}

		MontserratTextView contentText = new MontserratTextView(context);
		int descHeight = height - imgHeight  - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical) * 2;
		contentText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, descHeight));
		contentText.setPadding(0, 10, 0, 0);
		contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		contentText.setTextColor(context.getResources().getColor(R.color.feed_text_content));
		contentText.setEllipsize(TextUtils.TruncateAt.END);
		contentText.setText(item.getDescription());
		if (blackBg) {
			contentText.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
		}
		// Replaces the 10px top padding set above with the dimension resource.
		contentText.setPadding(0, context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical), 0, 0);

		LinearLayout bottomHolder = (LinearLayout)rowView.findViewById(R.id.feed_item_bottom_container);
		bottomHolder.addView(contentText);
	}

	private void setupRecipeFeedView(final Context context, View rowView, final NewsItem item, int height) {
		NetworkedCacheableImageView imageView = new NetworkedCacheableImageView(context);
		// A full-width image half the row tall. An empty or null URL is passed to loadImage
		// unchecked here.
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height / 2));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));

		RelativeLayout holder = (RelativeLayout)rowView.findViewById(R.id.feed_item_middle_container);
		holder.addView(imageView);

		imageView.loadImage(item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, null);	
	}

	private void setupVideoFeedView(final Context context, View rowView, final NewsItem item, int height) {
		NetworkedCacheableImageView imageView = new NetworkedCacheableImageView(context);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height / 2));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));

		ImageView overlay = new ImageView(context);
		overlay.setImageResource(R.drawable.overlay__play);

		// A 100x100 px play icon centred in the container. It is added after the image, so it
		// draws on top.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		overlay.setLayoutParams(layoutParams);

		RelativeLayout holder = (RelativeLayout)rowView.findViewById(R.id.feed_item_middle_container);
		holder.addView(imageView);
		holder.addView(overlay);

		imageView.loadImage(item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, null);		

	}	

	private void setupImageGroupView(final Context context, View rowView, final NewsItem item, int height) {
		int imageHeight = height / 2;
		// Usable width: screen width less the horizontal padding on both sides.
		int totalWidth = SizeUtils.getScreenSize(context)[0] - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_horizontal) * 2;
		int marginBetween = context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_group_margin_between_images);
		RelativeLayout container = (RelativeLayout)rowView.findViewById(R.id.feed_item_middle_container);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		container.addView(linearLayout);

		// Slots of about image height plus margin are fitted across the width, and the width is
		// shared among them. With totalWidth 1000, imageHeight 300 and margin 10: ceil(1000/310)=4
		// slots, and maxWidth=(1000-(10*4-1))/4=240.
		int numImagesToDisplay = (int) Math.ceil((double)totalWidth / (imageHeight + marginBetween));
		int maxWidth = (totalWidth - (marginBetween * numImagesToDisplay - 1)) / numImagesToDisplay;

		try {
			JSONArray imgJson = new JSONArray(item.getThumbnailUrl());

			// Shows at most as many images as there are slots; fewer array entries leave slots
			// empty. Each entry must be an object with a "url" key, or the JSONException ends the
			// loop.
			for (int i = 0, count = Math.min(numImagesToDisplay, imgJson.length()); i < count; i++) {
				JSONObject obj = imgJson.getJSONObject(i);
				NetworkedCacheableImageView imageView = new NetworkedCacheableImageView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(maxWidth, imageHeight);
				layoutParams.setMargins(0, 0, marginBetween, 0);
				imageView.setLayoutParams(layoutParams);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
				imageView.loadImage(obj.getString("url"), NetworkedCacheableImageView.IMAGE_SIZE_MID, null);
				linearLayout.addView(imageView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void setupTwitterView(final Context context, View rowView, final NewsItem item, boolean blackBg) {
		rowView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		NetworkedCacheableImageView avatar = (NetworkedCacheableImageView)rowView.findViewById(R.id.twitter_avatar_image);
		avatar.loadImage(item.getSourceImage(), NetworkedCacheableImageView.IMAGE_SIZE_MID, null);
		TextView username = (TextView)rowView.findViewById(R.id.twitter_username_text);
		final TextView userid = (TextView)rowView.findViewById(R.id.twitter_userid_text);
		TextView content = (TextView)rowView.findViewById(R.id.twitter_content_text);
		TextView datetime = (TextView)rowView.findViewById(R.id.twitter_datetime_text);
		ImageView logo = (ImageView)rowView.findViewById(R.id.twitter_logo);
		
		if (blackBg) {
			username.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
			userid.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
			content.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
			datetime.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
		}
		username.setText(item.getSourceName());
		userid.setText("@" + item.getSourceId());
		content.setText(item.getTitle());
		
		// The check runs after layout, so it overrides the visibility set below: a handle that
		// would be ellipsized on its first line is hidden rather than shown cut.
		ViewTreeObserver vto = userid.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			public void onGlobalLayout() { 
				ViewTreeObserver obs = userid.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this); 

				if (userid.getLayout() != null) {
					int ellipsisCnt = userid.getLayout().getEllipsisCount(0);
					
					if (ellipsisCnt > 0) {
						userid.setVisibility(View.GONE);
					} else {
						userid.setVisibility(View.VISIBLE);
					}
				}
			} 
		});
		
		// Twitter shows the handle and Twitter logo. Facebook hides the handle and shows the
		// Facebook logo; other types keep the layout's defaults.
		if (item.getType() != null && item.getType().equals(NewsItemTypeEnum.TWITTER.getType())) {
			userid.setVisibility(View.VISIBLE);
			logo.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_feed_twitter_icon));
		} else if (item.getType() != null && item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
			userid.setVisibility(View.GONE);
			logo.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_feed_facebook_icon));
		}
		
		String formatTime = TimeUtils.getRelativeTimeFormat(item.getDateString(), context);
		datetime.setText(formatTime);

		// set image view
		if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0) {
			NetworkedCacheableImageView image = (NetworkedCacheableImageView)rowView.findViewById(R.id.twitter_attached_image);
			image.setPadding(0, 10, 0, 0);
			image.loadImage(item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, null);

			content.setEllipsize(TextUtils.TruncateAt.END);
			content.setMaxLines(4);
		}

		// Discussion and favorite controls are hidden in both layouts.
		rowView.findViewById(R.id.feed_item_discussion_bt_layout).setVisibility(View.GONE);
		rowView.findViewById(R.id.feed_item_favorite_layout).setVisibility(View.GONE);

	}
}
