/*
 * Supplies the pages of a FlipViewController. Each adapter position is one page, held as a list of
 * NewsItems, and getView builds that page by filling a vertical container with one row view per
 * item. The row view is chosen by the item's type and its row count, and separators go between
 * rows. A row's height is the page height divided by FeedsUtils.PAGE_NUM_OF_ROWS, times the item's
 * row count. Several setup methods trim text once layout is known and then call
 * controller.refreshCards(position) so the flip card redraws. Taps open ContentViewActivity or the
 * browser, toggle favourites in the local DatabaseHandler, or start a discussion thread.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aphidmobile.flip.FlipViewController;
import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.model.TopStoryItem;
import com.melmevel.utils.FeatureUtils;
import com.melmevel.utils.FeedDiscussionUtils;
import com.melmevel.utils.FeedsUtils;
import com.melmevel.utils.ImageFeedUtils;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.SizeUtils;
import com.melmevel.utils.TimeUtils;
import com.melmevel.widget.EmptyLayout;
import com.melmevel.widget.FlowTextView;
import com.melmevel.widget.MontserratTextView;
import com.melmevel.widget.NetworkedCacheableImageView;
import com.melmevel.widget.ToastBox;

import io.segment.android.models.EventProperties;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;

/**
 * The index sent on a tap is the sum of the earlier page sizes plus the row index. It matches
 * feedsitems only when the pages hold the feed items in the same order with nothing extra between
 * them.
 */
public class CategoryFlipViewAdapter extends BaseAdapter{
	
	
	/**
	 * Passed to ImageFeedUtils, and used to re-render a page whenever a row changes after it was
	 * first drawn.
	 */
	private FlipViewController controller;
	private Context context;
	/**
	 * The flat item list, sent whole to ContentViewActivity on a tap; page building never reads
	 * it.
	 */
	private ArrayList<NewsItem> feedsitems;
	/**
	 * One inner list per flip page; getCount and getItem are answered from this list, not from
	 * feedsitems.
	 */
	private ArrayList<ArrayList<NewsItem>> pagesOfItems;
	private ImageFeedUtils imageFeedUtils;
	/**
	 * Favourite state per item id, where 0 from getFavorited means not favourited; toggleFavorite
	 * fetches it again before use.
	 */
	private DatabaseHandler database;
	/**
	 * The white variants are used on rows drawn over a background image, the plain ones on rows
	 * without one.
	 */
	private static final int DRAWABLE_DISCUSSION_WHITE = R.drawable.feed__discussion_white;
	private static final int DRAWABLE_DISCUSSION = R.drawable.feed__discussion;
	private static final int DRAWABLE_ADD_FAVORITE_WHITE = R.drawable.feed__add_to_favorite_white;
	private static final int DRAWABLE_ADD_FAVORITE = R.drawable.feed__add_to_favorite;
	private static final int DRAWABLE_FAVORITE = R.drawable.feed__favorite;
	/**
	 * Handed to FeedDiscussionUtils each time a discussion button is tapped.
	 */
	private ToastBox loadingBox;
	/**
	 * Shared across rows: each call to setupCommonElements overwrites it, so the layout listener
	 * reads a final copy taken before it is registered.
	 */
	private int maxTitleLines;

	/**
	 * Keeps the caller's lists by reference, so later changes to them show up in the pages this
	 * adapter builds; the database handler comes from the application object.
	 */
	public CategoryFlipViewAdapter(Context con,  ArrayList<NewsItem> feeds, ArrayList<ArrayList<NewsItem>> pages, FlipViewController ctrler, ToastBox toastBox){
		feedsitems = feeds;
		pagesOfItems = pages;
		context = con;
		controller = ctrler;
		imageFeedUtils = new ImageFeedUtils(controller,context);
		database = EumakhApplication.getApplication(context).getDatabaseHandler();
		loadingBox = toastBox;
	}
	
	@Override
	public int getCount() {
		// Counts pages, not items: a page with several rows is one position.
		return pagesOfItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the whole list of items on the page, not a single NewsItem.
		return pagesOfItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ArrayList<NewsItem> items = pagesOfItems.get(position);
		
		// A recycled page is cleared and rebuilt from scratch rather than updated in place.
		return generatePageView(convertView, items, position);
	}
	
	/**
	 * Inflates or reuses the page shell, then adds a row per item in list order. After each row
	 * except the first, it also adds a separator above that row. Returns the page root.
	 */
	private View generatePageView(View convertView, ArrayList<NewsItem> items, int position){
		View feedPageContent;
		final LinearLayout container;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		if (convertView == null) {
			feedPageContent = inflater.inflate(R.layout.feed_page, null);
			container = (LinearLayout) feedPageContent.findViewById(R.id.content_container);
			
		} else {
			// Reuse assumes the root of R.layout.feed_page is a RelativeLayout; the old rows are
			// removed because every row is rebuilt below.
			feedPageContent = (RelativeLayout) convertView;
			container = (LinearLayout) feedPageContent.findViewById(R.id.content_container);
			container.removeAllViews();
		}
		
		int totalHeight = SizeUtils.getFeedsPageHeight(context);
		// Integer division drops any remainder, e.g. a page height of 1603 px split into 4 rows
		// gives 400 px per row and leaves 3 px unused.
		final int rowHeight = totalHeight/ FeedsUtils.PAGE_NUM_OF_ROWS;
		// Counts the items on all earlier pages, e.g. pages of sizes 3 and 2 before position 2
		// give startPos 5, so the page's third item gets itemPos 7.
		int startPos = 0;
		for(int i = 0 ; i < position; i++){
			startPos += pagesOfItems.get(i).size();
		}
		
		for(int i = 0 ; i < items.size(); i++){
			final NewsItem item = items.get(i);
			int rows = item.getNumRowsInPage();
			int h = rowHeight * rows;
			final int itemPos = startPos + i;
			
			View rowView = null;
			
			// An empty item ends the page: the loop breaks before a click listener or separator is
			// added, and any items after it are ignored.
			if(item.getType().equals(NewsItemTypeEnum.EMPTY.getType())){
				rowView = setupEmptyPageView();
				container.addView(rowView);
				break;
			}
			else if(item.getType().equals(NewsItemTypeEnum.COVER.getType())){
				// Cover and ad rows get no height from h; inflating with a null parent drops the
				// root's layout_ attributes, so addView applies the container's defaults.
				rowView = inflater.inflate(R.layout.feed_item_group_cover, null);
				setupGroupCoverPageView(rowView, item, position);
			}
			else if(item.getType().equals(NewsItemTypeEnum.AD.getType())){
				rowView = inflater.inflate(R.layout.feed_item_ad, null);
				setupAdPageView(rowView, item, position);
			}
			else if(item.getType().equals(NewsItemTypeEnum.MERCHANDISE.getType())){
				rowView = inflater.inflate(R.layout.feed_item_merchandise, null);
				// Merchandise sets its image and price first, then gets the shared title and
				// bottom bar, with rowHeight as the base for the title height.
				rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
				setupMerchandiseView(rowView, item, rowHeight, position);
				setupCommonElements(rowView, item, rowHeight, position);
			}
			else if(item.getType().equals(NewsItemTypeEnum.TWITTER.getType())){
				rowView = inflater.inflate(R.layout.feed_item_twitter, null);
				rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
				setupTwitterView(rowView, item, h, position);
			}
			else if(item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())){
				// Facebook items reuse the Twitter layout and setup; setupTwitterView picks the
				// logo and user id visibility by type.
				rowView = inflater.inflate(R.layout.feed_item_twitter, null);
				rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
				setupTwitterView(rowView, item, h, position);
			}
			else if(item.getType().equals(NewsItemTypeEnum.RECIPE.getType())){
				rowView = inflater.inflate(R.layout.feed_item_recipe, null);
				rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
				setupRecipeView(rowView, item, h, position);
			}
			else if(item.getType().equals(NewsItemTypeEnum.DISCUSSION.getType())) {
				rowView = inflater.inflate(R.layout.feed_item_discussion, null);
				rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
				setupDiscussionView(rowView, item, position);
			}
			else if(item.getType().equals(NewsItemTypeEnum.NEWS.getType())) {
				// Only 2-row and 4-row news items get a view here; the listener code after the
				// chain needs rowView to be non-null.
				if(rows == 2){
					rowView = inflater.inflate(R.layout.feed_item_news, null);
					rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
					setupTwoRowsNewsView(rowView, item, h, position);
				} else if(rows == 4){
					rowView = inflater.inflate(R.layout.feed_item_news_full_page, null);
					rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
					setupFullPageNewsView(rowView, item, h, position);
				}
			}
			else{
				// Any other type gets the generic layout with the shared title and bottom bar
				// first, then an item-specific part chosen by its row count. A row count outside 1
				// to 4 keeps only the shared part.
				rowView = inflater.inflate(R.layout.feed_item_generic, null);
				rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));
				setupCommonElements(rowView, item, rowHeight, position);
				
				switch(rows){
				case 1:
					setupOneRowView(rowView, item, rowHeight, position);
					break;
				case 2:
					setupTwoRowView(rowView, item, rowHeight, position);
					break;
				case 3:
					setupThreeRowView(rowView, item, rowHeight, position);
					break;
				case 4:
					setupFourRowView(rowView, item, rowHeight, position);
					break;
				}
			}
			
			// The listener captures this row's item and absolute index, so later changes to the
			// page lists don't alter what a tap opens.
			rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					setupItemOnClick(item, itemPos);
				}
			});
			// The separator is 1 dp high, inset by the horizontal item padding on both sides.
			if(i>0){
				LinearLayout separator = new LinearLayout(context);
				int sh = SizeUtils.convertDipToPixels(context, 1);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, sh);
				int padding = context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_horizontal);
				layoutParams.setMargins(padding, 0, padding, 0);
				separator.setLayoutParams(layoutParams);
				separator.setBackgroundColor(context.getResources().getColor(R.color.feed_separator_bg));
				container.addView(separator);
			}
			container.addView(rowView);
		}
		
		return feedPageContent;
	}
	
	/**
	 * Sets the HTML title and limits it to 2 lines, or 3 for official_mv videos. For other items
	 * the title is fixed to half a row minus half the vertical padding, e.g. a 400 px row with 20
	 * px padding gives 190 px. Ends by filling the bottom bar.
	 */
	private void setupCommonElements(View rowView, final NewsItem item, int rowHeight, final int position) {
		final TextView title = (TextView) rowView.findViewById(R.id.feed_item_text_title);
		title.setText(Html.fromHtml(item.getTitle()));
		maxTitleLines = 2;
		
		
		// Official music videos drop the favourite area and separator here, and the freed space
		// allows a third title line.
		if(item.getVideoType() != null && item.getVideoType().equals("official_mv")){
			maxTitleLines = 3;
			LinearLayout favLayout = (LinearLayout) rowView.findViewById(R.id.feed_item_favorite_layout);
			favLayout.setVisibility(View.GONE);
			rowView.findViewById(R.id.feed_item_separater).setVisibility(View.GONE);
		} else {
			title.setHeight(rowHeight/2 - (context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical)/2));
		}
		
		// The listener runs after later rows may have changed maxTitleLines, so it uses this copy.
		final int titleLines = maxTitleLines;
		ViewTreeObserver vto = title.getViewTreeObserver(); 
		// The listener removes itself on its first call, so the title is trimmed at most once per
		// row build.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() {
				try {
					ViewTreeObserver obs = title.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);
					
					// The title is cut at the end of the last allowed line, and its last 3
					// characters are replaced with "...". For example, with titleLines 2 and
					// line 1 ending at index 58, the title keeps characters 0 to 54 plus "...".
					// The flip page is then re-rendered, because the cards show a cached image of
					// the page.
					if(title.getLineCount() > titleLines){
						// getLineEnd takes a zero-based line, so titleLines-1 is the last line
						// allowed to show.
						int lineEndIndex = title.getLayout().getLineEnd(titleLines-1);
						String text = title.getText().subSequence(0, lineEndIndex-3)+"...";
						title.setText(text);
						controller.refreshCards(position);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		setupBottomView(rowView, item, position);
	}
	
	/**
	 * Fills the row's footer. Official music videos show their duration in the type field and hide
	 * favourite, discussion and separator. Other items show source, type name, relative time,
	 * favourite count and state, and a discussion button.
	 */
	private void setupBottomView(View rowView, final NewsItem item, final int position) {
		TextView source = (TextView) rowView.findViewById(R.id.feed_item_text_source);
		TextView type = (TextView) rowView.findViewById(R.id.feed_item_text_type);
		final TextView favCnt = (TextView) rowView.findViewById(R.id.feed_item_favorite_cnt);
		TextView updateTime = (TextView) rowView.findViewById(R.id.feed_item_update_time);
		if(item.getVideoType() != null && item.getVideoType().equals("official_mv")){
			type.setText(getDurationString(item.getDuration()));
			LinearLayout favLayout = (LinearLayout) rowView.findViewById(R.id.feed_item_favorite_layout);
			favLayout.setVisibility(View.GONE);
			rowView.findViewById(R.id.feed_item_discussion_bt_layout).setVisibility(View.GONE);
			rowView.findViewById(R.id.feed_item_separater).setVisibility(View.GONE);
		} else {
			source.setText(item.getSourceName());
			type.setText(NewsItemTypeEnum.getDisplayText(context, item.getType()));
			String udt = TimeUtils.getRelativeTimeFormat(item.getDateString(), context);
			// Some row layouts have no update-time view, so it is only filled when found.
			if(updateTime != null)
				updateTime.setText(udt);

			// The count shows only when positive and uses locale grouping, e.g. 1204 shows as
			// "1,204" in an English locale; toggleFavorite later parses this same text back.
			if(item.getFavCnt() > 0){
				setupFavoriteCountVisible(favCnt, true);
				favCnt.setText(NumberFormat.getIntegerInstance().format(item.getFavCnt()));
			} else {
				setupFavoriteCountVisible(favCnt, false);
			}
			
			final ToggleButton favBtn = (ToggleButton) rowView.findViewById(R.id.feed_item_favorite_bt);
			final LinearLayout favLayout = (LinearLayout) rowView.findViewById(R.id.feed_item_favorite_layout);
			// The icon shows "add" when the database returns 0 and "favourited" for any other
			// value.
			final int isFavorited = database.getFavorited(item.getId());
			if(favBtn != null && favLayout != null){
				favBtn.setBackgroundResource((isFavorited==0)?DRAWABLE_ADD_FAVORITE:DRAWABLE_FAVORITE);
			
				favLayout.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View view) {
						// false selects the plain "add" icon when unfavouriting, matching the icon
						// chosen above; the card is then re-rendered so the cached page image
						// shows the change.
						toggleFavorite(item, favBtn, favCnt, false);
						controller.refreshCards(position);
					}
				});
				
			}
			setupDiscussionBt(rowView, item);	
		}
	}

	/**
	 * Formats seconds as minutes and zero-padded seconds, e.g. 125 gives "2:05" and 3725 gives
	 * "62:05"; hours are not split out.
	 */
	private String getDurationString(int duration) {
		int sec = duration%60;
		String secStr;
		if(sec < 10){
			secStr = "0" + sec;
		} else {
			secStr = "" +sec;
		}
		int min = duration/60;
		return min + ":" + secStr;
	}


	/**
	 * Covers open nothing, ads open their URL in the browser and record an ad click, and every
	 * other type opens ContentViewActivity. A Twitter, Facebook or merchandise item also sends its
	 * named analytics event. Every tap, covers included, ends with a feed popularity click for the
	 * content id.
	 */
	private void setupItemOnClick(NewsItem item, int itemPos){
		if(!item.getType().equals(NewsItemTypeEnum.COVER.getType())){
			if(!item.getType().equals(NewsItemTypeEnum.AD.getType())){
				Intent intent = new Intent();
				intent.setClass(context, ContentViewActivity.class);
				intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_FEEDS);
				// The whole flat list travels as a Serializable extra, with the absolute index and
				// content id telling the activity which item to show first.
				intent.putExtra("EXTRA_FEEDS_ITEMS", feedsitems);				
				intent.putExtra("EXTRA_SELECTED_POSITION", itemPos);
				intent.putExtra("EXTRA_SELECTED_CONTENT_ID", item.getContentId());
				context.startActivity(intent);
			}else{
				openInBrowser(item);
				EumakhApi adApi = new EumakhApi();
				adApi.popularityTrackAdClick(item.getContentId());
				EumakhApi.track("Clicked ad", new EventProperties("adId", item.getContentId()));
			}
		}
		if (item.getType().equals(NewsItemTypeEnum.TWITTER.getType())){
			EumakhApi.track("Viewed Official Twitter feed item", new EventProperties("contentId", item.getContentId()));
		}
		else if (item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())){
			EumakhApi.track("Viewed Facebook feed item", new EventProperties("contentId", item.getContentId()));
		}
		else if (item.getType().equals(NewsItemTypeEnum.MERCHANDISE.getType())){
			EumakhApi.track("Viewed Merchandise feed item", new EventProperties("contentId", item.getContentId()));
		}
		EumakhApi api = new EumakhApi();
		api.popularityTrackClick("feed", item.getContentId());
	}
	
	/**
	 * Hands the item URL to whatever app handles a VIEW intent for it.
	 */
	private void openInBrowser(NewsItem selectedItem) {
		String url = selectedItem.getUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}


	/**
	 * Adds a square thumbnail on the left of a one-row item and returns early when the URL is null
	 * or empty. The side is the row height minus twice the vertical padding, e.g. 400 - 2*20 = 360
	 * px, with 10 dp of padding to the right of the holder.
	 */
	private void setupOneRowView(View rowView, NewsItem item, int rowHeight, int position) {
		if (item.getThumbnailUrl() == null || item.getThumbnailUrl().length() <= 0)
			return;
		
		NetworkedCacheableImageView imageView = new NetworkedCacheableImageView(context);
		
		if (item.getThumbnailUrl() == null) {
			imageView.setVisibility(View.GONE);
		} else {
			int imgHeight = rowHeight - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical)*2;
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(imgHeight, imgHeight));
			imageView.setScaleType(ScaleType.CENTER_CROP);
			imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
			
			RelativeLayout holder = (RelativeLayout) rowView.findViewById(R.id.feed_item_left_container);
			int paddingRight = SizeUtils.convertDipToPixels(context, 10);
			holder.setPadding(0, 0, paddingRight, 0);
			holder.addView(imageView);
			imageFeedUtils.loadImage(imageView, item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_MID, position);
		}
	}

	/**
	 * Chooses the two-row filler by type; a type other than these three adds nothing beyond the
	 * shared title and footer.
	 */
	private void setupTwoRowView(View rowView, NewsItem item, int rowHeight, int position) {
		if(item.getType().equals(NewsItemTypeEnum.NEWS.getType())) {
			setupNewsView(rowView, item, rowHeight, 2, position);
		} else if(item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
			imageFeedUtils.setupImageGroupView(rowView, item, rowHeight, 2, position);
		} else if(item.getType().equals(NewsItemTypeEnum.VIDEO.getType())){
			setupVideoFeedView(rowView, item, rowHeight, position);
		}
	}
	
	/**
	 * For video the image gets two row heights, e.g. 800 px of a 1200 px item, leaving one row for
	 * the title and footer.
	 */
	private void setupThreeRowView(View rowView, NewsItem item, int rowHeight, int position) {
		if(item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
			imageFeedUtils.setupImageGroupView(rowView, item, rowHeight, 3, position);
		}else if(item.getType().equals(NewsItemTypeEnum.VIDEO.getType())){
			setupVideoFeedView(rowView, item, rowHeight*2, position);
		}
	}
	
	/**
	 * For video the image gets three of the four row heights.
	 */
	private void setupFourRowView(View rowView, NewsItem item, int rowHeight, int position) {
		if(item.getType().equals(NewsItemTypeEnum.NEWS.getType())) {
			setupNewsView(rowView, item, rowHeight, 4, position);
		} else if(item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
			imageFeedUtils.setupImageGroupView(rowView, item, rowHeight, 4, position);
		} else if(item.getType().equals(NewsItemTypeEnum.VIDEO.getType())){
			setupVideoFeedView(rowView, item, rowHeight*3, position);
		}
	}

	/**
	 * rowsToOccupy 2 reuses the left-thumbnail layout. 4 puts a full-width image two rows high on
	 * top. Both cases then add a description one row high to the bottom container.
	 */
	private void setupNewsView(View rowView, NewsItem item, int rowHeight, int rowsToOccupy, int position) {
		if(rowsToOccupy == 2){
			setupOneRowView(rowView, item, rowHeight, position);
		}
		else if(rowsToOccupy == 4){ //Image two rows high on top, description one row below
			NetworkedCacheableImageView imageView = new NetworkedCacheableImageView(context);
			
			if (item.getThumbnailUrl() == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight*2));
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
				
				RelativeLayout holder = (RelativeLayout) rowView.findViewById(R.id.feed_item_top_container);
				holder.addView(imageView);
				
				imageFeedUtils.loadImage(imageView, item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, position);
			}
		}
			
		// The description is built in code at 14 sp with end ellipsis and a top padding equal to
		// the vertical item padding.
		MontserratTextView contentText = new MontserratTextView(context);
		contentText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		contentText.setTextColor(context.getResources().getColor(R.color.feed_text_content));
		contentText.setEllipsize(TextUtils.TruncateAt.END);
			
		if(item.getDescription()!=null)
			contentText.setText(Html.fromHtml(item.getDescription()));
		
		contentText.setPadding(0, context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical), 0, 0);
		LinearLayout bottomHolder = (LinearLayout) rowView.findViewById(R.id.feed_item_bottom_container);
		bottomHolder.addView(contentText);
	}
	
	/**
	 * Lets FlowTextView place title and description around the thumbnail within a height budget.
	 * The budget is three quarters of the height inside the vertical padding, minus 20 px, e.g.
	 * (800 - 40) * 3/4 - 20 = 550 px. The callback re-renders the page once the view reports its
	 * contents are set.
	 */
	private void setupTwoRowsNewsView(View rowView, NewsItem item, int viewHeight, final int position){
		Log.d("two_rows_news", "setupTwoRowsNewsView");
		FlowTextView flowTextView = (FlowTextView) rowView.findViewById(R.id.flow_text_view);
		if (item.getThumbnailUrl() == null) {
			flowTextView.hideImage();
		} 
		// Evaluated left to right as (inner * 3) / 4 - 20, so the multiplication happens before
		// the integer division.
		int h = (viewHeight - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical)*2) * 3/4-20;
				
		flowTextView.setContents(h, item.getTitle(), item.getDescription(), new FlowTextView.LoadContentsCallback(){
			@Override
			public void callback() {		
				controller.refreshCards(position);
			}});
		
		if (item.getThumbnailUrl() != null)
			imageFeedUtils.loadImage(flowTextView.getImageView(), item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_MID, position);
		
		setupBottomView(rowView, item, position);
	}
	
	/**
	 * The image takes half the item height minus the vertical padding, e.g. 1600/2 - 20 = 780 px.
	 * After layout, the description is trimmed to whole lines that fit in two thirds of the other
	 * half, after the title height is subtracted.
	 */
	private void setupFullPageNewsView(View rowView, NewsItem item, final int viewHeight, final int position){
		NetworkedCacheableImageView imageView = ((NetworkedCacheableImageView) rowView.findViewById(R.id.image));
		int verticalPadding = context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical);
		if (item.getThumbnailUrl() == null) {
			imageView.setVisibility(View.GONE);
		} else {
			int imgHeight = viewHeight/2 - verticalPadding;
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, imgHeight));
			imageFeedUtils.loadImage(imageView, item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, position);
		}
		final TextView titleText = ((TextView) rowView.findViewById(R.id.title_text));
		if(item.getTitle()!=null)
			titleText.setText(Html.fromHtml(item.getTitle()));
		
		final TextView descText = ((TextView) rowView.findViewById(R.id.desc_text));
		if(item.getDescription()!=null)
			descText.setText(Html.fromHtml(item.getDescription()));
		
		// The footer is filled before the layout listener is added, so it does not wait on the
		// description trim.
		setupBottomView(rowView, item, position);
		ViewTreeObserver vto = titleText.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() {
				try {
					ViewTreeObserver obs = titleText.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);

					// Space left for the description, e.g. 1600/2 = 800, *2 = 1600, /3 = 533,
					// minus a 120 px title gives 413 px; a 40 px line height then allows 10 lines.
					int h = viewHeight/2 * 2/3 - titleText.getHeight();

					// When the title alone uses more than the budget, the description is left
					// untouched.
					if(h >= 0){
						int descLines = h/descText.getLineHeight();

						Log.d("news_full_page", titleText.getHeight()+", "+h + ", " + descLines);

						if(descText.getLineCount() > descLines){
							int lineEndIndex = descText.getLayout().getLineEnd(descLines -1 );
							// As with titles, the last allowed line loses its final 3 characters
							// to "..."; the cut string is then passed through Html.fromHtml again.
							String text = descText.getText().subSequence(0, lineEndIndex-3)+"...";
							descText.setText(Html.fromHtml(text));
							controller.refreshCards(position);
						}
					}

				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Adds a full-width image of the given height and a play icon 100 by 100 px, centred on it.
	 * Both go in the middle container, with the overlay added second so it draws on top.
	 */
	private void setupVideoFeedView(View rowView, NewsItem item, int imageHeight, int position){
		NetworkedCacheableImageView imageView = new NetworkedCacheableImageView(context);		
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight));
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
		
		ImageView overlay = new ImageView(context);
		overlay.setImageResource(R.drawable.overlay__play);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100,100);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		overlay.setLayoutParams(layoutParams);
		
		RelativeLayout holder = (RelativeLayout) rowView.findViewById(R.id.feed_item_middle_container);
		holder.addView(imageView);
		holder.addView(overlay);
		imageFeedUtils.loadImage(imageView, item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, position);
	}
	
	/**
	 * The product image is one row high and full width. Currency and price are set as separate
	 * strings from the item.
	 */
	private void setupMerchandiseView(View rowView, NewsItem item, int rowHeight, int position) {
		NetworkedCacheableImageView imageView = new NetworkedCacheableImageView(context);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageFeedUtils.loadImage(imageView, item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, position);
		
		RelativeLayout holder = (RelativeLayout) rowView.findViewById(R.id.feed_item_middle_container);
		holder.addView(imageView);
		
		TextView currency = (TextView) rowView.findViewById(R.id.feed_item_text_currency);
		TextView price = (TextView) rowView.findViewById(R.id.feed_item_text_price);
		currency.setText(item.getCurrency());
		price.setText(item.getPrice());
		
	}
	
	private void setupTwitterView(View rowView, final NewsItem item, int rowHeight, final int position) {
		NetworkedCacheableImageView avatar = (NetworkedCacheableImageView) rowView.findViewById(R.id.twitter_avatar_image);
		imageFeedUtils.loadImage(avatar, item.getSourceImage(), NetworkedCacheableImageView.IMAGE_SIZE_MID, position);
		
		LinearLayout background = (LinearLayout)rowView.findViewById(R.id.twitter_background);
		TextView username = (TextView) rowView.findViewById(R.id.twitter_username_text);
		final TextView userid = (TextView) rowView.findViewById(R.id.twitter_userid_text);
		final TextView content = (TextView) rowView.findViewById(R.id.twitter_content_text);
		TextView datetime = (TextView) rowView.findViewById(R.id.twitter_datetime_text);
		ImageView logo = (ImageView) rowView.findViewById(R.id.twitter_logo);
		
		if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0){
			background.setVisibility(View.VISIBLE);
			userid.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			username.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			content.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			datetime.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			
			NetworkedCacheableImageView image = (NetworkedCacheableImageView)rowView.findViewById(R.id.twitter_attached_image);
			// rowHeight here is the whole item height h passed by generatePageView, so the image
			// fills the row behind the text.
			image.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
			image.setScaleType(ScaleType.CENTER_CROP);
			imageFeedUtils.loadImage(image, item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, position);
		}
		else{
			background.setVisibility(View.GONE);
			userid.setTextColor(context.getResources().getColor(R.color.feed_text_secondary));
			username.setTextColor(context.getResources().getColor(R.color.feed_text_main));
			content.setTextColor(context.getResources().getColor(R.color.feed_text_content));
			datetime.setTextColor(context.getResources().getColor(R.color.feed_text_secondary));
			
		}
		content.setEllipsize(TextUtils.TruncateAt.END);
		content.setMaxLines(5);
		
		username.setText(item.getSourceName());
		userid.setText("@" + item.getSourceId());
		content.setText(item.getTitle());
		


		// After layout the @id is hidden if its first line had to be ellipsized, then the card
		// re-renders. When a text layout exists by then, this choice replaces the visibility set
		// by the type check below.
		ViewTreeObserver vto = userid.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = userid.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
				if (userid.getLayout() != null) {
					int ellipsisCnt = userid.getLayout().getEllipsisCount(0);
					if(ellipsisCnt>0)
						userid.setVisibility(View.GONE);
					else
						userid.setVisibility(View.VISIBLE);

					controller.refreshCards(position);
				}
			}
		});


		// Twitter keeps the @id line and Twitter logo, while Facebook hides the @id and uses the
		// Facebook logo.
		if(item.getType()!=null&& item.getType().equals(NewsItemTypeEnum.TWITTER.getType())){
			userid.setVisibility(View.VISIBLE);
			logo.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_feed_twitter_icon));
		}
		else if(item.getType()!=null&& item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())){
			userid.setVisibility(View.GONE);
			logo.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_feed_facebook_icon));
		}
		
		String formatTime = TimeUtils.getRelativeTimeFormat(item.getDateString(), context);
		datetime.setText(formatTime);
		// These rows have no setupBottomView call, so favourite, discussion tap and discussion
		// colours are set here.
		setupFavoriteBtnColor(rowView, item, position);
		setupDiscussionBt(rowView, item);
		setupDiscussionBtnColor(rowView, item);
	}
	
	/**
	 * Fills a recipe row. setupBottomView runs first for text and listeners, then its colours are
	 * replaced depending on whether a background image exists.
	 */
	private void setupRecipeView(View rowView, final NewsItem item, final int rowHeight, final int position) {
		LinearLayout background = (LinearLayout)rowView.findViewById(R.id.recipe_background);
		
		setupBottomView(rowView, item, position);
		
		TextView topic = (TextView) rowView.findViewById(R.id.recipe_topic);
		TextView source = (TextView) rowView.findViewById(R.id.feed_item_text_source);
		TextView type = (TextView) rowView.findViewById(R.id.feed_item_text_type);
		TextView updateTime = (TextView) rowView.findViewById(R.id.feed_item_update_time);
		View separater = rowView.findViewById(R.id.feed_item_separater);
		
		topic.setText(item.getTitle());
		
		if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0){
			background.setVisibility(View.VISIBLE);
			topic.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			source.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			type.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			updateTime.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			separater.setBackgroundColor(context.getResources().getColor(R.color.feed_cover_text_color));
			
			NetworkedCacheableImageView image = (NetworkedCacheableImageView)rowView.findViewById(R.id.recipe_attached_image);
			image.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
			image.setScaleType(ScaleType.CENTER_CROP);
			imageFeedUtils.loadImage(image, item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, position);
		}
		else{
			background.setVisibility(View.GONE);
			topic.setTextColor(context.getResources().getColor(R.color.feed_text_main));
			source.setTextColor(context.getResources().getColor(R.color.feed_text_secondary));
			type.setTextColor(context.getResources().getColor(R.color.feed_text_secondary));
			updateTime.setTextColor(context.getResources().getColor(R.color.feed_text_secondary));
			separater.setBackgroundColor(context.getResources().getColor(R.color.feed_text_secondary));
		}
		
		// Runs after setupBottomView, so its icon and click listener replace the ones set there;
		// the new listener keeps the white icon on image rows when unfavouriting.
		setupFavoriteBtnColor(rowView, item, position);
		setupDiscussionBtnColor(rowView, item);
	}
	
	
	/**
	 * Fills a discussion row with starter avatar, title, name, type, description, reply count and
	 * the latest reply. The item must carry a last message with a user, since both are read
	 * without checks.
	 */
	private void setupDiscussionView(View rowView, NewsItem item, int position) {
		NetworkedCacheableImageView avatar = (NetworkedCacheableImageView)rowView.findViewById(R.id.discussion_avatar_image);
		imageFeedUtils.loadImage(avatar, item.getSourceImage(), NetworkedCacheableImageView.IMAGE_SIZE_MID, position);
		
		TextView title = (TextView)rowView.findViewById(R.id.discussion_title);
		TextView username = (TextView)rowView.findViewById(R.id.discussion_username);
		TextView itemtype = (TextView)rowView.findViewById(R.id.discussion_item_type);
		TextView desc = (TextView)rowView.findViewById(R.id.discussion_topic_desc);
		
		title.setText(item.getTitle());
		username.setText(item.getSourceName());
		itemtype.setText(NewsItemTypeEnum.getDisplayText(context, item.getType()));
		desc.setText(item.getDescription());
		setupDiscussionBt(rowView, item);
		
		NetworkedCacheableImageView replyAvatar = (NetworkedCacheableImageView)rowView.findViewById(R.id.discussion_reply_avatar_image);
		imageFeedUtils.loadImage(replyAvatar, item.getLastMessage().user.avatarUrl, NetworkedCacheableImageView.IMAGE_SIZE_MID, position);
		
		TextView replyText = (TextView) rowView.findViewById(R.id.discussion_reply_content_text);
		replyText.setText(item.getLastMessage().message);		
	}
	
	/**
	 * Only acts when the row has a discussion button. A tap starts a comment flow, and the reply
	 * count comes from the item for discussions or from its chat thread otherwise. The count is
	 * shown only when above 0 and formatted like favourite counts.
	 */
	private void setupDiscussionBt(View rowView, final NewsItem item) {
		View discussBt = rowView.findViewById(R.id.feed_item_discussion_bt_layout);
		if(discussBt != null){
			discussBt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					new FeedDiscussionUtils(context, item, loadingBox).startComment();
				}
			});
			
			TextView rplCnt = ((TextView)rowView.findViewById(R.id.feed_item_discussion_cnt));
						
			int repliesCnt = 0;
			if(item.getType().equals(NewsItemTypeEnum.DISCUSSION.getType())){
				repliesCnt = item.getRepliesCnt();
			}
			else if(item.getChatThreadItem()!=null){
				repliesCnt = item.getChatThreadItem().replyCount;
			}
			
			
			if(repliesCnt > 0){
				// The favourite visibility helper is reused here because it only toggles a
				// TextView between VISIBLE and GONE.
				setupFavoriteCountVisible(rplCnt, true);
				rplCnt.setText(NumberFormat.getIntegerInstance().format(repliesCnt));
				Log.d("feed_item_reply_count", "" + repliesCnt);
			} else {
				setupFavoriteCountVisible(rplCnt, false);
			}
		}
	}
	
	
	
	/**
	 * Chooses favourite icon, count colour and click listener by whether the row has a background
	 * image, white on images and plain otherwise. The listener passes the same choice to
	 * toggleFavorite so unfavouriting restores the matching icon. The count is then shown only
	 * when above 0.
	 */
	private void setupFavoriteBtnColor(View rowView, final NewsItem item, final int position) {
		final TextView favCnt = ((TextView)rowView.findViewById(R.id.feed_item_favorite_cnt));
		final ToggleButton favBtn = (ToggleButton) rowView.findViewById(R.id.feed_item_favorite_bt);
		final LinearLayout favLayout = (LinearLayout) rowView.findViewById(R.id.feed_item_favorite_layout);
		final int isFavorited = database.getFavorited(item.getId());
		if(favBtn != null && favLayout != null){	
			if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0){
				favCnt.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
				favBtn.setBackgroundResource((isFavorited==0)? DRAWABLE_ADD_FAVORITE_WHITE:DRAWABLE_FAVORITE);
				favLayout.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					toggleFavorite(item, favBtn, favCnt, true);
					controller.refreshCards(position);
					}
				});
			}
			else{
				favCnt.setTextColor(context.getResources().getColor(R.color.feed_text_secondary));
				favBtn.setBackgroundResource((isFavorited==0)?DRAWABLE_ADD_FAVORITE:DRAWABLE_FAVORITE);
				favLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					toggleFavorite(item, favBtn, favCnt, false);
					controller.refreshCards(position);
					}
				});
			}
		}
	
		if(item.getFavCnt() > 0){
			setupFavoriteCountVisible(favCnt, true);
			favCnt.setText(NumberFormat.getIntegerInstance().format(item.getFavCnt()));
		} else {
			setupFavoriteCountVisible(favCnt, false);
		}
	}
	
	/**
	 * The discussion icon and reply count use white on rows with a background image and the normal
	 * secondary colour otherwise.
	 */
	private void setupDiscussionBtnColor(View rowView, NewsItem item) {
		ImageView discussionIcon = (ImageView) rowView.findViewById(R.id.feed_item_discusstion_icon);
		TextView rplCnt = (TextView) rowView.findViewById(R.id.feed_item_discussion_cnt);
        if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0){
        	discussionIcon.setBackgroundResource(DRAWABLE_DISCUSSION_WHITE);
			rplCnt.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
        }
        else{
            discussionIcon.setBackgroundResource(DRAWABLE_DISCUSSION);
			rplCnt.setTextColor(context.getResources().getColor(R.color.feed_text_secondary));
        }
	}

	
	
	
	/**
	 * Loads the ad image with its progress bar, which ImageFeedUtils receives for the load.
	 */
	private View setupAdPageView(View rowView, NewsItem item, int position){
		NetworkedCacheableImageView imageView = (NetworkedCacheableImageView) rowView.findViewById(R.id.ad_image_view);
		ProgressBar loadingIcon = (ProgressBar) rowView.findViewById(R.id.loadingIndicator);
		imageFeedUtils.loadImage(imageView, item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, loadingIcon, position);
		
		return imageView;
	}
	
	/**
	 * Builds a group cover page with a category name, a date formatted as "dd MMM, EEEE", a
	 * view-all button and one bold line per top story. A thumbnail switches on the image, the
	 * gradient and light text; without one, image and gradient are hidden and dark text is used.
	 */
	private void setupGroupCoverPageView(View rowView, final NewsItem item, int position){
		NetworkedCacheableImageView imageView = (NetworkedCacheableImageView) rowView.findViewById(R.id.group_cover_image_view);
		ProgressBar loadingIcon  = (ProgressBar) rowView.findViewById(R.id.loadingIndicator);
		View groupPartition= rowView.findViewById(R.id.feed_group_partition);
		LinearLayout groupViewAll = (LinearLayout) rowView.findViewById(R.id.feed_group_view_all_btn);
		TextView groupTopStories = (TextView) rowView.findViewById(R.id.feed_group_top_stories);
		TextView groupDatetime = (TextView) rowView.findViewById(R.id.feed_group_datetime);
		TextView groupName = (TextView) rowView.findViewById(R.id.feed_group_category);
		LinearLayout gradient = (LinearLayout) rowView.findViewById(R.id.group_cover_gradient_layout);
		
		if(item.getThumbnailUrl()!=null){
			imageFeedUtils.loadImage(imageView, item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, loadingIcon, position);
			gradient.setVisibility(View.VISIBLE);
			groupDatetime.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			groupTopStories.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			groupName.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			groupPartition.setBackgroundColor(context.getResources().getColor(R.color.feed_cover_text_color));
		}
		else{
			imageView.setVisibility(View.GONE);
			gradient.setVisibility(View.GONE);
			groupDatetime.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color_dark));
			groupTopStories.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color_dark));
			groupName.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color_dark));
			groupPartition.setBackgroundColor(context.getResources().getColor(R.color.feed_cover_text_color_dark));
		}	
		groupDatetime.setText(TimeUtils.getDateFormat(item.getDate(), "dd MMM, EEEE"));
		groupName.setText(item.getItemCategory());
		
		groupViewAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// indexOf gives -1 when the category is not in the filter list, and that value is
				// still passed to setFilterItemSelected; nothing happens when no fragment instance
				// exists.
				ArrayList<String> arrCategories = FeatureUtils.getFilterItemListId(context);
				int idx = arrCategories.indexOf(item.getCategory());
				if(CategoryFlipFragment.getInstance() != null){
					CategoryFlipFragment.getInstance().setItemTypeFilter(item.getCategory());
					CategoryFlipFragment.getInstance().setFilterItemSelected(idx);
				}
			}
		});
		LinearLayout groupTitleLayout = (LinearLayout) rowView.findViewById(R.id.feed_group_title_layout);
		ArrayList<TopStoryItem> list = item.getTopStoryItems();
		// The title layout is freshly inflated for each build, so titles are not appended twice;
		// each title reads its colour from the same thumbnail check as the cover.
		for(int i=0; i<list.size(); i++){
			final int padding = context.getResources().getDimensionPixelOffset(R.dimen.feed_item_cover_title_padding);
			final TextView tv = new TextView(context);
			final String title = list.get(i).getTitle();
			tv.setText(Html.fromHtml(title));
			tv.setPadding(0, padding, 0, 0);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			if(item.getThumbnailUrl()!=null)
				tv.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color));
			else
				tv.setTextColor(context.getResources().getColor(R.color.feed_cover_text_color_dark));
			tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/montserrat/Montserrat-Bold.ttf"));
			groupTitleLayout.addView(tv);
			Log.d("Top Story Item", "add new textview, title="+title);
		}
	}
	
	
	/**
	 * Shows the no-content message with a sad face icon in place of rows.
	 */
	private View setupEmptyPageView(){
		EmptyLayout emptyView = new EmptyLayout(context);
		String emptyText = context.getResources().getString(R.string.no_content_text);			
		emptyView.setupEmptyLayout(emptyText, "", R.drawable.emotion_sad, null);
		
		return emptyView;
	}
	

	/**
	 * Toggles the favourite state in the local database and adjusts the count shown on screen. The
	 * new count comes from the displayed text, not from item.getFavCnt(): an empty text counts as
	 * 0, and the text is parsed with the NumberFormat that wrote it, so "1,204" or "1.204" gives
	 * 1204.
	 */
	private void toggleFavorite(NewsItem selectedItem, ToggleButton btn, TextView favCnt, boolean whiteIcon){
		// Fetches the handler again instead of relying on the field set in the constructor.
		database = EumakhApplication.getApplication(context).getDatabaseHandler();
		int isFavorited = database.getFavorited(selectedItem.getId());
		String itemType = selectedItem.getType();
		String contentId = selectedItem.getContentId();
		int cnt = (favCnt.getText().toString().replace(",","").equals(""))? 0 : NumberFormat.getIntegerInstance().parse(favCnt.getText().toString(), new ParsePosition(0)).intValue();
		// Not favourited: mark it and add 1, re-render the icon, and record both an analytics
		// event and a popularity favourite. A news item is also passed to the category fragment,
		// which is asked to load the article.
		if(isFavorited == 0){
			database.toggleFavorite(selectedItem.getId());
			if (selectedItem.getType().equals(NewsItemTypeEnum.NEWS.getType()) &&
					CategoryFlipFragment.getInstance() != null){
				CategoryFlipFragment.getInstance().setNewsItemSelected(selectedItem);
				CategoryFlipFragment.getInstance().loadNewsArticle();
			}
			btn.setBackgroundResource(DRAWABLE_FAVORITE);
			// The item's own count is updated too, so a page rebuilt later shows the same number
			// without reading the screen.
			selectedItem.setFavCnt(cnt+1);
			favCnt.setText(NumberFormat.getIntegerInstance().format(cnt+1));
			EumakhApi.track("Liked content", new EventProperties("contentType", itemType, "ref", "content", "contentId", contentId));
			EumakhApi favoriteApi = new EumakhApi();
			favoriteApi.popularityTrackFeedFavorite(contentId);
		}
		else{
			// Favourited: unmark it and subtract 1, sending only an analytics event.
			database.toggleFavorite(selectedItem.getId());
			if (whiteIcon){
				btn.setBackgroundResource(DRAWABLE_ADD_FAVORITE_WHITE);
			}
			else{
				btn.setBackgroundResource(DRAWABLE_ADD_FAVORITE);
			}
			selectedItem.setFavCnt(cnt-1);
			favCnt.setText(NumberFormat.getIntegerInstance().format(cnt-1));
			EumakhApi.track("Unliked content", new EventProperties("contentType", itemType, "ref", "content", "contentId", contentId));
		}
		// A count under 1 is hidden and its text cleared, e.g. unfavouriting at 1 writes "0",
		// which is then emptied so the next toggle reads 0 and shows 1.
		if(NumberFormat.getIntegerInstance().parse(favCnt.getText().toString(), new ParsePosition(0)).intValue()<1){
			setupFavoriteCountVisible(favCnt, false);
			favCnt.setText("");
		}
		else
			setupFavoriteCountVisible(favCnt, true);
	}
	
	/**
	 * Accepts null and does nothing then, because some row layouts lack a count view.
	 */
	private void setupFavoriteCountVisible(TextView favCnt, boolean visible){
		if(favCnt != null){
			if(visible)
				favCnt.setVisibility(View.VISIBLE);
			else
				favCnt.setVisibility(View.GONE);
		}
	}

}
