/*
 * Renders a list of NewsItem search results as search_item rows, each with a thumbnail, title,
 * relative time, type label, favorite count and favorite toggle. getView binds each row through a
 * ViewHolder kept in the row's tag and reads favorite state from the DatabaseHandler. Tapping a
 * row's favorite area calls toggleFavorite, which flips the database flag, swaps the button
 * drawable, adjusts the count on both item and label and sends tracking events.
 * notifyDataSetChanged then redraws the rows. The items list is the caller's own list, not a copy.
 */
package com.melmevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.TimeUtils;
import com.melmevel.widget.NetworkedCacheableImageView;

import io.segment.android.models.EventProperties;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {

	private LayoutInflater inflater;
    private Context context;
    /**
     * getCount and getView index this list directly, so it must be non-null and must not shrink
     * without notifying the adapter.
     */
    private ArrayList<NewsItem> items;
    /**
     * Looked up in the constructor, and again in toggleFavorite before each toggle.
     */
    private DatabaseHandler database;

    /**
     * The button background alone shows favorite state: the first drawable means not favorited,
     * the second means favorited.
     */
    private static final int DRAWABLE_ADD_FAVORITE = R.drawable.feed__add_to_favorite;
    private static final int DRAWABLE_FAVORITE = R.drawable.feed__favorite;
    
    public SearchAdapter(Context context, ArrayList<NewsItem> items) {
        inflater = LayoutInflater.from(context);
        this.context = context; 
        this.items = items;  
        database = EumakhApplication.getApplication(context).getDatabaseHandler();
    }
    
    
	public int getCount() {
		return items.size();
	}
	
	/**
	 * Returns the position boxed as an Integer rather than the NewsItem at that position.
	 */
	public Object getItem(int position) {			
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the child views so a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {	
		NetworkedCacheableImageView thumbnailImageView;
	    TextView titleView;
	    TextView datetimeView;
	    TextView typeView;
	    ToggleButton favBtn;
        TextView favCnt;
        LinearLayout favLayout;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
			
	    ViewHolder holder;    
	    if (convertView == null) {
	        
	        // Inflate
	        convertView = inflater.inflate(R.layout.search_item, null);
	
	        // Holder
	        holder = new ViewHolder();  
	        holder.thumbnailImageView = (NetworkedCacheableImageView) convertView.findViewById(R.id.searchItemImage); 
	        holder.titleView = (TextView) convertView.findViewById(R.id.searchItemTitle);
	        holder.datetimeView = (TextView) convertView.findViewById(R.id.searchItemDateTime);
	        holder.typeView = (TextView) convertView.findViewById(R.id.searchItemType);
	        holder.favBtn = (ToggleButton) convertView.findViewById(R.id.feed_item_favorite_bt);
	        holder.favCnt = (TextView)  convertView.findViewById(R.id.feed_item_favorite_cnt);
	        holder.favLayout = (LinearLayout)  convertView.findViewById(R.id.feed_item_favorite_layout);
	     
	        // Storing the holder in the tag is what lets the else branch recover it from a
	        // recycled view.
	        convertView.setTag(holder);
	        
	    } else {
	        // Get holder
	        holder = (ViewHolder) convertView.getTag();        
	    }
	
	    NewsItem item = items.get(position);
	    
	    if (item.getThumbnailUrl() != null)
	        holder.thumbnailImageView.loadImage(item.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_SMALL, null);
		holder.titleView.setText(item.getTitle());		
		
		// Date
	    String formattedTime = TimeUtils.getRelativeTimeFormat(item.getDateString(), context);	
	    holder.datetimeView.setText(formattedTime); 
	    
	    // Type
	    holder.typeView.setText(NewsItemTypeEnum.getDisplayText(context, item.getType()));
	    
	    
	    // A zero count hides and empties the label instead of showing "0".
	    if(item.getFavCnt()>0){ 
	    	setupFavoriteCountVisible(holder.favCnt, true);
	    	// The integer format uses the default locale's grouping, so a count of 1234 shows as
	    	// "1,234" in a US locale.
	    	holder.favCnt.setText(NumberFormat.getIntegerInstance().format(item.getFavCnt()));	  
	    }else{
	    	setupFavoriteCountVisible(holder.favCnt, false);
	    	holder.favCnt.setText("");
	    }
	    
	    // The anonymous click listener can only capture final locals, hence these copies.
	    final ViewHolder viewHolder = holder; 
	    final NewsItem cItem = item;
	    
	    // A result of 0 means not favorited; any other value selects the favorited drawable.
	    int isFavorited  = database.getFavorited(item.getId());
        holder.favBtn.setBackgroundResource((isFavorited == 0) ? DRAWABLE_ADD_FAVORITE : DRAWABLE_FAVORITE);
        
        if (holder.favBtn != null && holder.favLayout != null) {
            // The listener is set on the layout and replaced on every bind, so a recycled row
            // always acts on the item it currently shows.
            holder.favLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	toggleFavorite(cItem, viewHolder.favBtn, viewHolder.favCnt);
		            // Re-runs getView for visible rows, which redraws the count from the item and
		            // the drawable from the database.
		            notifyDataSetChanged();
                }
            });
        }      
        
	    
	    return convertView;
	}	
	

	private void toggleFavorite(NewsItem selectedItem, ToggleButton btn, TextView favCnt) {
		
		database = EumakhApplication.getApplication(context).getDatabaseHandler();
		int isFavorited  = database.getFavorited(selectedItem.getId());		
		String itemType = selectedItem.getType();
    	String contentId = selectedItem.getContentId();
    		    	
    	int cnt = 0;
    	// The count is read back from the label rather than the item. The label is written with
    	// the locale's grouping separators, so it is parsed with the same NumberFormat: "1,234"
    	// or "1.234" parses as 1234. An empty label, left when the count is below 1, counts as 0.
    	if (favCnt.getText().toString().replace(",", "").equals(""))
    		cnt = 0;
    	else
    		cnt = NumberFormat.getIntegerInstance().parse(favCnt.getText().toString(), new ParsePosition(0)).intValue();
		
		// With a label of "5", an unfavorited item becomes 6 and a favorited one becomes 4; the
		// database flag is toggled either way.
		if (isFavorited == 0)
        {
            database.toggleFavorite(selectedItem.getId()); 
            btn.setBackgroundResource(DRAWABLE_FAVORITE);                       
            selectedItem.setFavCnt(cnt + 1);
            favCnt.setText(NumberFormat.getIntegerInstance().format(cnt + 1));
            
            // Only a like also reports to the popularity endpoint; an unlike sends the tracking
            // event alone.
            EumakhApi.track("Liked content", new EventProperties("contentType", itemType, "ref", "content", "contentId", contentId));
            new EumakhApi().popularityTrackFeedFavorite(contentId);
            
        }
        else
        {
            database.toggleFavorite(selectedItem.getId()); 
            btn.setBackgroundResource(DRAWABLE_ADD_FAVORITE);            
            selectedItem.setFavCnt(cnt - 1);
            favCnt.setText(NumberFormat.getIntegerInstance().format(cnt - 1));
            
            EumakhApi.track("Unliked content", new EventProperties("contentType", itemType, "ref", "content", "contentId", contentId));
        }       
        // Parses the label just written, so unliking at a count of 1 gives 0, which hides the
        // label and empties it.
        if (NumberFormat.getIntegerInstance().parse(favCnt.getText().toString(), new ParsePosition(0)).intValue() < 1) { 
            setupFavoriteCountVisible(favCnt,false);
            favCnt.setText("");
	    }else{
	    	setupFavoriteCountVisible(favCnt, true);
	    }
		
		
	}
	
	private void setupFavoriteCountVisible(TextView favCnt, boolean flag) {
        // A row layout without a count view passes null here, and the visibility change is
        // skipped.
        if (favCnt != null) {
        	if(flag)
        		favCnt.setVisibility(View.VISIBLE);
        	else
        		favCnt.setVisibility(View.GONE);
        }
    }

	
}
