/*
 * Binds a list of NewsItem entries to list rows, choosing a row layout from the layouts map by
 * each item's type string. getView reuses a recycled row or inflates one through getViewByType.
 * Widget rows, when the arena widget exists, are rebuilt at most once per minute: the widgetLoad
 * flag blocks rebuilds until widgetTimer clears it. For other rows, the read-state labels are set
 * on every call, but the texts, favorite state and images are bound only when the row's tag
 * differs from the item id. setupImages sizes thumbnails to maxWidth or fills a collage, and
 * getRelativeTime formats the item date as elapsed time.
 */
package com.melmevel;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.WidgetUtils;
import com.melmevel.widget.ImageCollageView;
import com.melmevel.widget.NetworkedCacheableImageView;
import com.melmevel.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONArray;
import org.json.JSONException;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Our custom adapter class to populate the items in the main ListView
 *
 */
public class ItemAdapter extends ArrayAdapter<NewsItem> {

	/**
	 * The same list is handed to the superclass; addItems changes it without notifying, and
	 * notifyDataSetChanged refreshes the rows and rebuilds itemIds.
	 */
	private ArrayList<NewsItem> items;
	/**
	 * Item ids in list order, rebuilt by getItemIds, so they lag behind addItems until
	 * notifyDataSetChanged runs.
	 */
	private int[] itemIds;
	/**
	 * getViewByType reads the keys news, image, video, image_group, facebook, twitter, widget and
	 * default; default is also passed to the superclass.
	 */
	private HashMap<String, Integer> layouts;
	private LayoutInflater inflater;
	private BitmapLruCache bitmapCache;
	/**
	 * Width available to thumbnails, e.g. a 1080 px screen gives 1030.
	 */
	private int maxWidth;
	/**
	 * Both thumb fields are overwritten by each setupImages call before they are read.
	 */
	private int thumbWidth;
	private int thumbHeight;
	/**
	 * Posts widgetTimer on the looper of the thread that built the adapter.
	 */
	private Handler handler = new Handler();
	/**
	 * True from a widget rebuild until widgetTimer runs 60 seconds later.
	 */
	private boolean widgetLoad;
	private DatabaseHandler databaseHandler;

	public ItemAdapter(Context context, HashMap<String, Integer> layouts, ArrayList<NewsItem> items, int screenWidth, int screenHeight) {
		// A missing default entry makes unboxing to int throw NullPointerException.
		super(context, layouts.get("default"), items);

		this.items = items;
		this.layouts = layouts;

		maxWidth = screenWidth - 50;

		this.bitmapCache = EumakhApplication.getApplication(getContext()).getBitmapCache();

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		databaseHandler = EumakhApplication.getApplication(context).getDatabaseHandler();
		// items must be non-null here, since getItemIds reads its size.
		getItemIds();
	}

	@Override
	public int getViewTypeCount() {
		// getItemViewType must return 0 to 13 for every item, or ListView recycling fails.
		return 14;
	}

	@Override
	public int getItemViewType(int position) {
		NewsItem item = this.items.get(position);
		String type = item.getType();
		// Equal values send recycled rows back only to items of the same type, so convertView has
		// the layout this type needs.
		return NewsItemTypeEnum.typeToValue(type);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NewsItem item = this.items.get(position);

		String type = item.getType();

		View v;

		if (convertView != null) {
			v = convertView;
		} else {
			v = getViewByType(type);
		}

		// Widget items shown while the arena widget is absent fall through to normal binding using
		// the widget layout.
		if (WidgetUtils.checkWidgetExist( WidgetUtils.ARENA_WIDGET ) && type.equals("widget")) {
			// the widget view is rebuilt at most once per timer period
			if (!widgetLoad) { 
				widgetLoad = true;
				v = getViewByType(type);
				// Cancelling first keeps a single pending timer; after 60000 ms widgetLoad is
				// false and the next getView inflates a fresh widget row.
				handler.removeCallbacks(widgetTimer);
				handler.postDelayed(widgetTimer, 60000);
			} else if (convertView != null) {
				// A recycled widget row is kept; without one, the row inflated above is used.
				v = convertView;
			} 
			
		} else { // continue load as usual
			
			// Only some layouts carry these labels; read states other than 6, 7 and 8 leave them
			// as a recycled row had them.
			View textViewNewLabel = v.findViewById(R.id.textItemNewLabel);
			View textViewJustReadLabel = v.findViewById(R.id.textItemJustReadLabel);
			if (textViewNewLabel != null && textViewJustReadLabel != null) {
				int readerState = item.getReadState();
				if (readerState == 6) {
					// hide both labels
					textViewNewLabel.setVisibility(View.GONE);
					textViewJustReadLabel.setVisibility(View.GONE);
				} else if (readerState == 7) {
					// show the new label
					textViewNewLabel.setVisibility(View.VISIBLE);
					textViewJustReadLabel.setVisibility(View.GONE);
				} else if (readerState == 8) {
					// show the just read label
					textViewNewLabel.setVisibility(View.GONE);
					textViewJustReadLabel.setVisibility(View.VISIBLE);
				}
			}
			// The tag holds the id of the item already bound, so a repeat call for the same item
			// skips the work below; the labels above are still updated each time.
			if (v.getTag() == null || (Integer) v.getTag() != item.getId()) {

				v.setTag(item.getId());

				TextView textViewDatetime = (TextView) v.findViewById(R.id.textItemDatetime);
				// The relative time is computed only on rebinding, so the text stays fixed until
				// the row shows another item.
				textViewDatetime.setText(getRelativeTime(item.getDate()));

				TextView textViewType = (TextView) v.findViewById(R.id.textItemType);
				Resources res = getContext().getResources();
				// Types other than these keep the label text and color the row already had.
				if (type.equals("video")) {
					textViewType.setBackgroundColor(res.getColor(R.color.label_videos));
					textViewType.setText(res.getString(R.string.fav_videos));

				} else if (type.equals("news")) {
					textViewType.setBackgroundColor(res.getColor(R.color.label_news));
					textViewType.setText(res.getString(R.string.fav_news));
				} else if (type.equals("image") || type.equals("image_group")) {
					textViewType.setBackgroundColor(res.getColor(R.color.label_images));
					textViewType.setText(res.getString(R.string.fav_images));
				}

				CompoundButton favBtnView = (CompoundButton) v.findViewById(R.id.favoriteButton);
				if (favBtnView != null) {
					// The button's tag carries the item id; getFavorited returning 1 means
					// checked, any other value unchecked.
					favBtnView.setTag(item.getId());
					int fav = databaseHandler.getFavorited(item.getId());
					favBtnView.setChecked(fav == 1);
					favBtnView.setOnCheckedChangeListener(new FavoriteObserver(databaseHandler));
				}

				TextView textView = (TextView) v.findViewById(R.id.textNewsItemTitle);
				if (textView != null) {
					textView.setText(item.getTitle());
				}
				// The source line is hidden when there is no name, so a recycled row does not keep
				// the previous item's source.
				textView = (TextView) v.findViewById(R.id.textNewsItemSource);
				if (item.getSourceName() != null) {
					if (textView != null) {
						textView.setText(res.getString(R.string.item_source) + " " + item.getSourceName());
					}
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) v.findViewById(R.id.textSourceId);
				if (item.getSourceId() != null) {
					if (textView != null) {
						textView.setText("@" + item.getSourceId());
					}
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) v.findViewById(R.id.textSourceName);
				if (item.getSourceName() != null) {
					if (textView != null) {
						textView.setText(item.getSourceName());
					}
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				setupImages(item, v);
				
			}
		}
		return v;
	}

	/**
	 * Sets up the images of an item's view.
	 * 
	 * @param item
	 * @param v
	 */
	public void setupImages(NewsItem item, View v) {
		// This view is reused below: it shows the photo count for collages and is hidden for
		// single images.
		TextView textSource = (TextView) v.findViewById(R.id.textNewsItemSource);
		
		// if we are dealing with a collage, we handle things differently.
		if (item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
			try {
				String urls = item.getThumbnailUrl();
				if (urls != null) {
					JSONArray urlsArray = new JSONArray(urls);
					ImageCollageView imageCollage = (ImageCollageView) v.findViewById(R.id.image_collage_view);
					imageCollage.loadImages(urlsArray);
					int picCnt = urlsArray.length();
					textSource.setText(picCnt+ getContext().getString(R.string.photos_count));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			
		// original post image
		String imageUrl = item.getThumbnailUrl();
		int w = item.getImageWidth();
		int h = item.getImageHeight();
		if (item.getType().equals(NewsItemTypeEnum.IMAGE.getType())) {
			textSource.setVisibility(View.GONE);
		}
		// Social posts may lack an image; the container is hidden then and shown again otherwise,
		// because rows are recycled.
		if (item.getType().equals(NewsItemTypeEnum.TWITTER.getType()) || item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
			if (imageUrl == null) {
				RelativeLayout container = (RelativeLayout) v.findViewById(R.id.imageContainer);
				container.setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.imageContainer).setVisibility(View.VISIBLE);
				NetworkedCacheableImageView imageViewNewsItem = (NetworkedCacheableImageView) v.findViewById(R.id.imageNewsItem);

				ViewGroup.LayoutParams layPar = imageViewNewsItem.getLayoutParams();
				thumbWidth = maxWidth;
				// Keeps the image aspect ratio with integer division, e.g. maxWidth 1030 for a
				// 600x400 image gives 1030*400/600 = 686. Without a width the height wraps the image.
				thumbHeight = (w > 0) ? (maxWidth * h) / w : ViewGroup.LayoutParams.WRAP_CONTENT;
				layPar.width = thumbWidth;
				layPar.height = thumbHeight;

				imageViewNewsItem.setLayoutParams(layPar);

				// The loading panel gets the image's size, is shown, and is passed to loadImage
				// with the URL.
				View loadingPanel = v.findViewById(R.id.loadingPanel);
				ViewGroup.LayoutParams layPar1 = loadingPanel.getLayoutParams();
				layPar1.width = thumbWidth;
				layPar1.height = thumbHeight;

				loadingPanel.setLayoutParams(layPar1);
				loadingPanel.setVisibility(View.VISIBLE);

				imageViewNewsItem.loadImage(imageUrl, NetworkedCacheableImageView.IMAGE_SIZE_MID, loadingPanel); 
			}
		} else {
			// Every type except Twitter and Facebook takes this path, scaled like the branch
			// above.
			NetworkedCacheableImageView imageViewNewsItem = (NetworkedCacheableImageView) v.findViewById(R.id.imageNewsItem);

			ViewGroup.LayoutParams layPar = imageViewNewsItem.getLayoutParams();

			// scale the image to the available width, keeping its aspect ratio
			thumbWidth = maxWidth;
				thumbHeight = (w > 0) ? (maxWidth * h) / w : ViewGroup.LayoutParams.WRAP_CONTENT;
				layPar.width = thumbWidth;

			layPar.height = thumbHeight;

			imageViewNewsItem.setLayoutParams(layPar);

			View loadingPanel = v.findViewById(R.id.loadingPanel);
			ViewGroup.LayoutParams layPar1 = loadingPanel.getLayoutParams();
			layPar1.width = thumbWidth;
			layPar1.height = thumbHeight;

			loadingPanel.setLayoutParams(layPar1);
			loadingPanel.setVisibility(View.VISIBLE);

			imageViewNewsItem.loadImage(imageUrl, NetworkedCacheableImageView.IMAGE_SIZE_MID, loadingPanel);

		}
		
		}
		// source image for twitters and facebooks
		if (item.getType().equals(NewsItemTypeEnum.TWITTER.getType()) || item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
			String sourceImage = item.getSourceImage();
			RoundedImageView imageViewSourceItem = (RoundedImageView) v.findViewById(R.id.imageSourceItem);
		
			if (sourceImage != null) {
				imageViewSourceItem.setVisibility(View.VISIBLE);
				imageViewSourceItem.loadImage(sourceImage, NetworkedCacheableImageView.IMAGE_SIZE_SMALL, null);
			} else {
				imageViewSourceItem.setVisibility(View.GONE);
			}
		
		}
	}

	/**
	 * date is in epoch milliseconds. Branches run from days to minutes: 26 hours gives "1" with
	 * day_singular and ago; 90 minutes gives hours 1, printed with the singular hour suffix; 30
	 * seconds gives just_now. A future date makes every count negative and also gives just_now.
	 */
	private String getRelativeTime(Long date) {
		DateTime myDate = new DateTime(date);
		DateTime today = new DateTime();
		Period p = new Period(myDate, today);
		int days = Days.daysBetween(myDate, today).getDays();
		int hours = Hours.hoursBetween(myDate, today).getHours();
		int minutes = Minutes.minutesBetween(myDate, today).getMinutes();

		String time = "";
		String template;
		Resources res = getContext().getResources();

		if (days >= 1) {
			if (days == 1) {
				time = "1" + res.getString(R.string.day_singular) + res.getString(R.string.ago);
			} else {
				// Days above one go through String.format, e.g. 3 gives "3" followed by day_plural
				// and ago.
				template = "%d" + res.getString(R.string.day_plural) + res.getString(R.string.ago);
				time = String.format(template, days);
			}
		} else if (hours >= 1) {
			PeriodFormatter hoursFormatter = new PeriodFormatterBuilder().appendHours().appendSuffix(res.getString(R.string.hour_singular) + res.getString(R.string.ago), res.getString(R.string.hour_plural) + res.getString(R.string.ago)).toFormatter();
			// Here days is 0, so the period's hours field holds the full count; the formatter
			// prints only hours and picks the singular suffix for 1.
			time = hoursFormatter.print(p);
		} else if (minutes >= 1) {
			PeriodFormatter minutesFormatter = new PeriodFormatterBuilder().appendMinutes().appendSuffix(res.getString(R.string.minute_singular) + res.getString(R.string.ago), res.getString(R.string.minute_plural) + res.getString(R.string.ago)).toFormatter();
			time = minutesFormatter.print(p);
		} else {
			time = res.getString(R.string.just_now);
		}
		return time;
	}

	/**
	 * Any unknown type gets the default layout; rows are inflated with no parent.
	 */
	private View getViewByType(String type) {
		View v = null;
		if (type.equals("news")) {
			v = inflater.inflate(layouts.get("news"), null);
		} else if (type.equals("image")) {
			v = inflater.inflate(layouts.get("image"), null);
		} else if (type.equals("video")) {
			v = inflater.inflate(layouts.get("video"), null);
		} else if (type.equals("image_group")) {
			v = inflater.inflate(layouts.get("image_group"), null);
		} else if (type.equals("facebook")) {
			v = inflater.inflate(layouts.get("facebook"), null);
		} else if (type.equals("twitter")) {
			v = inflater.inflate(layouts.get("twitter"), null);
		} else if (type.equals("widget")) {
			v = inflater.inflate(layouts.get("widget"), null);
		} else {
			v = inflater.inflate(layouts.get("default"), null);
		}
		return v;
	}
	private Runnable widgetTimer = new Runnable() {
		@Override
		public void run() {
			// Runs once per rebuild; getView posts it again when it rebuilds the widget row.
			widgetLoad = false;
		};
	};

	@Override
	public void notifyDataSetChanged(){
	    // The superclass is notified first, then the id cache is rebuilt from the current list.
	    super.notifyDataSetChanged();
	    getItemIds();
	}

	/**
	 * Caches the ids of the current items.
	 */
	private void getItemIds() {
		itemIds = new int[items.size()];
		for( int i=0; i<items.size(); i++ ){
			itemIds[i] = items.get(i).getId();
		}
	}

	public ArrayList<NewsItem> getItems() {
		return items;
	}

	/**
	 * Neither addItems overload notifies the list view.
	 */
	public void addItems(ArrayList<NewsItem> itms) {
		if (this.items==null){
			this.items = new ArrayList<NewsItem>();
		}
		this.items.addAll(itms);
	}
	public void addItems(int position, ArrayList<NewsItem> itms) {
		if (this.items==null){
			this.items = new ArrayList<NewsItem>();
		}
		// position must be between 0 and the list size, or ArrayList throws
		// IndexOutOfBoundsException.
		this.items.addAll(position, itms);
	}
}
