/*
 * Shows the images of one stored item as a three-column grid of square thumbnails. onCreate reads
 * the item id from the arguments under ImageFragment's ITEM_ID key. onCreateView reads the item's
 * source URL and a JSON array string from the database, parses the string and hands the array to
 * ImageGridAdapter, which loads each object's url at the small size. The cell width is computed
 * here into the static imageWidth that the adapter reads when building cells, and a tap opens the
 * content viewer with the raw JSON string, the position and the item id.
 */
package com.melmevel.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.widget.NetworkedCacheableImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageGridFragment extends Fragment {
    public static final String KEY_JSON_STRING = "jsonString";
    public static final String KEY_POSITION = "position";
    public static final String KEY_ITEM_ID = "itemId";
    
    /**
     * Written by each onCreateView before the adapter is attached and read by ImageGridAdapter for
     * new cells; being static, it is shared by every instance.
     */
    public static int imageWidth = 120;
    
    private DatabaseHandler database;
	private int itemId;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		database = new DatabaseHandler(getActivity());
		itemId = getArguments().getInt(ImageFragment.ITEM_ID, 0);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.image_grid_fragment, container, false);
		final GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        final Button imageSourceButton = (Button) rootView.findViewById(R.id.imageSourceButton);
        
    	DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

    	wm.getDefaultDisplay().getMetrics(metrics);
		int columns = 3;
		int widthPixels = metrics.widthPixels;
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getActivity().getResources().getDisplayMetrics());
		// Example: a 1080-pixel-wide screen at density 3 gives a margin of 24 pixels and a cell
		// width of 1080 / 3 - 24 = 336.
		imageWidth = (widthPixels / columns) - margin;

		gridview.setNumColumns(columns);
		gridview.setColumnWidth(imageWidth);
		
		// item source url
		final String sourceString = database.getUrl(itemId);
		
		final String jsonString = database.getOriginalThumbnailUrl(itemId);
		
		// Getting the json array string data from database
		JSONArray jArray = null;
		try {
			// On a parse failure jArray stays null, so the grid shows no cells and the source
			// button is hidden.
			jArray = new JSONArray(jsonString);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		ImageGridAdapter adapter = new ImageGridAdapter(getActivity(), jArray);
		gridview.setAdapter(adapter);
		if ( jArray != null && jArray.length() > 0 ){
			imageSourceButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {			
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceString));
					startActivity(browserIntent);
				}
			});			
		}
		else {
			imageSourceButton.setOnClickListener(null);
			imageSourceButton.setVisibility(View.GONE);
		}
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						ContentViewActivity.class);

				// The JSON is passed as the raw string read from the database, not as the parsed
				// array.
				intent.putExtra(KEY_JSON_STRING, jsonString);
				intent.putExtra(KEY_POSITION, position);
				intent.putExtra(KEY_ITEM_ID, itemId);

				startActivity(intent);
			}
		});

		return rootView;
	}
	
	public class ImageGridAdapter extends BaseAdapter {
		private Context context;
		private JSONArray imageJSONArray;

		public ImageGridAdapter(Context context, JSONArray jArray) {
			this.context = context;
			imageJSONArray = jArray;
		}

		@Override
		public int getCount() {
			int result = 0;
			if (imageJSONArray != null) {
				Log.d("image_grid", ""+imageJSONArray.length());
				result = imageJSONArray.length();
			}
			return result;
		}

		/**
		 * Row clicks use only the position, so this fragment never consults getItem or getItemId.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NetworkedCacheableImageView imageView = null;
			// A new cell is the image view itself, square at the current imageWidth with centre
			// cropping; a recycled cell keeps its layout and only gets a new URL.
			if (convertView == null) {
				imageView = new NetworkedCacheableImageView(context);

				imageView.setLayoutParams(new AbsListView.LayoutParams(
						imageWidth, imageWidth));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(0, 0, 0, 0);
				imageView.setBackgroundColor(context.getResources().getColor(R.color.image_grid_background_grey));
			} else {
				imageView = (NetworkedCacheableImageView) convertView;
			}

			try {
				String url = imageJSONArray.getJSONObject(position).getString(
						"url");

				imageView.loadImage(url, NetworkedCacheableImageView.IMAGE_SIZE_SMALL, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return imageView;

		}
	}
	
}
