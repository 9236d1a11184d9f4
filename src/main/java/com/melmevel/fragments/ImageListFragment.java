/*
 * Shows one news item's images as a vertical list under a header with its title, source and date,
 * followed by a footer that opens the item's source page in a browser. The item arrives as a
 * serializable argument, and its thumbnail URL field holds a JSON array of objects with url, width
 * and height. ImageListAdapter sizes each row to the screen width less a margin, keeps that
 * width-to-height ratio, and loads the image at the large size. A tap on an image row opens the
 * content viewer in image-group mode at that image.
 */
package com.melmevel.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.utils.TimeUtils;
import com.melmevel.widget.NetworkedCacheableImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageListFragment extends Fragment {
    public static final String KEY_POSITION = "position";
    public static final String KEY_ITEM = "item";
    
    /**
     * Kept across view recreation; a later onCreateView reattaches it with the array parsed the
     * first time.
     */
    private ImageListAdapter adapter;
    private NewsItem item;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold the item under this key, because every other method reads fields
        // of it.
        item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.image_list_fragment, container, false);
        
		ListView listView = (ListView) rootView.findViewById(R.id.listview);
		// Header and footer are added before setAdapter, which older platform versions require.
		addHeaderView(inflater, listView);
		addFooterViews(inflater, listView);
		
		
		String jsonString = item.getThumbnailUrl();
		JSONArray jArray = null;
		
		try {
			// If the string is not a JSON array, jArray stays null and the list shows only the
			// header and footer.
			jArray = new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (adapter == null) {
			 adapter = new ImageListAdapter(getActivity(), jArray);
				listView.setAdapter(adapter);
		}
		else {
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				// Position 0 is the header, so tapping it opens nothing.
				if ( position != 0 ) {
					Intent intent = new Intent(getActivity(), ContentViewActivity.class);
					intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_IMAGE_GROUP);
	
					// -1 because the header view is counted as 1 position here, but
					// not in our array
					intent.putExtra(KEY_POSITION, position - 1);
					// The whole item is passed rather than the parsed array.
					intent.putExtra(KEY_ITEM, item);
	
					startActivity(intent);
				}
			}
		});

		return rootView;
	}

    private void addHeaderView(LayoutInflater inflater, ListView listview) {
    	View text = inflater.inflate(R.layout.content_view_top_text, null); 
	
    	// Title
		TextView title = (TextView) text.findViewById(R.id.feed_content_text_title);		
		title.setText(item.getTitle());
		
		// Article Source
		TextView source = (TextView) text.findViewById(R.id.feed_content_text_source);
		source.setText(item.getSourceName());
		
		// Date and Time
		String datePattern = "dd MMM yyyy";
		// The date shown is the item's date string passed through TimeUtils with a day, short
		// month and four-digit year pattern.
		String date = TimeUtils.getLocalTimeString(item.getDateString(), datePattern);		
		TextView dateText = (TextView) text.findViewById(R.id.feed_content_text_date);
		dateText.setText(date);
		
		listview.addHeaderView(text);
    }

    private void addFooterViews(LayoutInflater inflater, ListView listview) {
    	// Captured once, so the footer click opens the URL the item held when the view was built.
    	final String sourceString = item.getSourceUrl();
    	
    	// view source images shortcut
		View sourceButton =  inflater.inflate(R.layout.more_information, null);
		TextView sourceButtonText =  (TextView) sourceButton.findViewById(R.id.more_info_text);
		sourceButtonText.setText(R.string.view_source_images);
		sourceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceString));
				startActivity(browserIntent);
			}
		});
		listview.addFooterView(sourceButton);
    }
    
	public class ImageListAdapter extends BaseAdapter {
		private Context context;
		private JSONArray imageJSONArray;

		public ImageListAdapter(Context context, JSONArray jArray) {
			this.context = context;
			imageJSONArray = jArray;
		}

		@Override
		public int getCount() {
			return (imageJSONArray != null) ? imageJSONArray.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				// Returns null, after logging, when the position has no JSON object.
				jsonObject = imageJSONArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The holder caches the image view and its progress bar on the row, so on a recycled
			// row the lookups by id are skipped and only a newly inflated row runs them.
			if (convertView == null) {		
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.image_group_list_item, null);
				
				holder = new ViewHolder();
				holder.imageView = (NetworkedCacheableImageView) convertView.findViewById(R.id.imageView);
				holder.loadingIndicator = (ProgressBar) convertView.findViewById(R.id.loadingIndicator);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				String url = imageJSONArray.getJSONObject(position).getString("url");
				String width = imageJSONArray.getJSONObject(position).getString("width");
				String height = imageJSONArray.getJSONObject(position).getString("height");

				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);
				// Screen metrics are read again for every row shown.
				int imageWidth = metrics.widthPixels;
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
				imageWidth -= margin;

				int thumbWidth = imageWidth;
				// Multiplying before dividing keeps precision. With a 1080-pixel screen at density
				// 3 the width is 1050, and an 800 by 600 image gets 1050 * 600 / 800 = 787 pixels
				// of height. A non-numeric size throws NumberFormatException and a zero width
				// throws ArithmeticException, and only JSONException is caught here.
				int thumbHeight = imageWidth * Integer.parseInt(height) / Integer.parseInt(width);
				
				ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
				
				layoutParams.width = thumbWidth;
				layoutParams.height = thumbHeight;
				holder.imageView.setLayoutParams(layoutParams);
			
				// The same size ImageFragment uses when not loading the original image.
				holder.imageView.loadImage(url, NetworkedCacheableImageView.IMAGE_SIZE_LARGE, holder.loadingIndicator);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
		
		private class ViewHolder {
			public NetworkedCacheableImageView imageView;
			public ProgressBar loadingIndicator;
		}
	}
}
