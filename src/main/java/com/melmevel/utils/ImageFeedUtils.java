/*
 * Builds the picture area of multi-image feed cards inside a flip-view page and loads each picture
 * over the network. setupImageGroupView is the entry point: it measures the space from the screen
 * width, a row height and a row count. It then lays the images in one horizontal strip, or picks
 * at random one of six nested LinearLayout collages that fits the image count. Each collage
 * creates its image views, gives them fixed pixel sizes and gap margins, and passes views and JSON
 * entries to loadImage by matching index. Each finished download calls the shared
 * FlipViewController to refresh the card at the given position, and the photo-count label is
 * written after the layout.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.aphidmobile.flip.FlipViewController;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.widget.NetworkedCacheableImageView;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Called once for each feed row that shows an image group; it keeps no per-row state, so every
 * method works only from its arguments and the two fields below.
 */
public class ImageFeedUtils {

	/**
	 * Flip view whose refreshCards is called with the card position every time a bitmap arrives,
	 * so the page redraws with the new image.
	 */
	private FlipViewController controller;
	
	/**
	 * Used for every resource lookup (dimensions, colors, strings, orientation) and as the
	 * constructor argument for each view built here.
	 */
	private Context context;
	
	/**
	 * Both arguments are stored as given and used by every later call; neither is checked here.
	 */
	public ImageFeedUtils (FlipViewController ctrler,Context con) {
		this.controller = ctrler;
		this.context = con;
	}
	
	/**
	 * Starts an asynchronous load of url into imageView at the requested size, showing loadingIcon
	 * meanwhile when one is given. The callback captures position, so the refresh targets the card
	 * this image belongs to, not whatever card is current when the download ends.
	 */
	public void loadImage (NetworkedCacheableImageView imageView, String url, int size, View loadingIcon, final int position) {
		BitmapAjaxCallback callback = new BitmapAjaxCallback() {
    		
    		@Override
    	    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
    			
    			// Runs when the download completes: the bitmap goes into the view the callback is
    			// given, and only then is the card refreshed, so the refresh already sees the new
    			// image.
    			iv.setImageBitmap(bm);
    			controller.refreshCards(position);
    			
    	    }
    	};
    	
    	// The image view starts and runs the request; this class only supplies the callback that
    	// finishes it.
    	imageView.loadImage(url, size, loadingIcon, callback);
	}
	
	/**
	 * Variant without a loading indicator; the strip and every collage use this one.
	 */
	public void loadImage (NetworkedCacheableImageView imageView, String url, int size, int position) {
		loadImage(imageView, url, size, null, position);
	}
	
	/**
	 * Fills the row's middle container with an image group and then sets the photo-count label.
	 * rowHeight and rowsToOccupy describe the item's vertical share of the page, and the image
	 * area gets all of those rows but one.
	 */
	public void setupImageGroupView (View rowView, NewsItem item,int rowHeight, int rowsToOccupy, int position) {
		// One row is kept out of the image area. For example, rowHeight 200 and rowsToOccupy 3
		// give 200 * 2 = 400 pixels; rowsToOccupy 2 gives only 200, and that case takes the
		// single-row strip.
		int totalHeight = rowHeight * (rowsToOccupy - 1);
		// Screen width minus the horizontal padding on both sides, e.g. 1080 - 2 * 24 = 1032
		// pixels.
		int totalWidth = SizeUtils.getScreenSize(context)[0] - 2 * context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_horizontal);
		
		// Gap in pixels placed between neighbouring images in every layout.
		int marginBetween = context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_group_margin_between_images);
		
		// two-row items and landscape orientation get the concise single-row image group view
		if (rowsToOccupy == 2 || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The strip receives the same measured area as the collages, so its cells come out
			// about as wide as they are tall.
			setupConciseImageGroupView(rowView, item, totalWidth, totalHeight, marginBetween, position);
			
		} else {
			// Collages are added to this container as one finished view, after every cell has been
			// sized and its load started.
			RelativeLayout container = (RelativeLayout) rowView.findViewById(R.id.feed_item_middle_container);
			try {
				// The thumbnail field holds a JSON array of objects, each with a "url"; a parse
				// failure lands in the catch below and leaves the container without images.
				JSONArray images = new JSONArray(item.getThumbnailUrl());
				int numImages = images.length();
				int randomInt = 0;
				// The number of choices caps the random index, so only layouts with enough images
				// can be picked. Fewer than 6 images allow only case 0 (4 cells); 6 allow cases 0
				// to 3; 7 or 8 add case 4 (7 images); 9 or more add the 9-cell grid. Each layout
				// reads as many entries as it has cells, starting from the first, so further
				// images are not shown.
				int numOfOptions = 1;
				if (numImages == 6) {
					 numOfOptions = 4;
				} else if (numImages == 7 || numImages == 8) {
					numOfOptions = 5;
				} else if (numImages >= 9) {
					numOfOptions = 6;
				}
				
				// A new Random on each call means the layout is chosen afresh every time this
				// method runs for an item, so the same item can show different collages.
				Random appRandom = new Random();
				randomInt = appRandom.nextInt(numOfOptions);
				View view;
				switch (randomInt) {
				case 0:
					view = compose4CellsImageGrid(images, totalWidth, totalHeight, marginBetween, position);
					break;
				case 1:
					view = compose6ImagesCollageStyle1(images, totalWidth, totalHeight, marginBetween, position);
					break;
				case 2:
					view = compose6ImagesCollageStyle2(images, totalWidth, totalHeight, marginBetween, position);
					break;
				case 3:
					view = compose6ImagesCollageStyle3(images, totalWidth, totalHeight, marginBetween, position);
					break;
				case 4:
					view = compose7ImagesCollageStyle(images, totalWidth, totalHeight, marginBetween, position);
					break;
				default:
					view = compose9CellsImagesGrid(images, totalWidth, totalHeight, marginBetween, position);
					break;
				} 
				
				// Reached only when the compose call returns. A JSONException during loading, e.g.
				// fewer than 4 entries for the 4-cell grid or an entry without "url", skips this
				// line after the earlier cells have already started loading.
				container.addView(view);

			} catch (Exception e) {
				// Any failure is only logged; the photo-count text below is still attempted.
				e.printStackTrace();
			} 
		}
		
		// Runs after both branches and parses the JSON again on its own, so a bad array also
		// leaves the label unchanged.
		setPhotoCountText(rowView, item);
		
	}
	

	
	/**
	 * Writes the image count followed by the localized suffix into the type label; e.g. 7 images
	 * give "7" followed by the photos_count string.
	 */
	private void setPhotoCountText (View rowView, NewsItem item) {
		try {
			JSONArray images = new JSONArray(item.getThumbnailUrl());
			int numImages = images.length();
			TextView photoCount = (TextView) rowView.findViewById(R.id.feed_item_text_type);
			photoCount.setText(numImages + context.getResources().getString(R.string.photos_count));	
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
	}

	/**
	 * concise image group view for feed items: a single horizontal row of images
	 * @param totalWidth the width of the whole Image Group View
	 * @param totalHeight the height of the whole Image Group View
	 * @param marginBetween margin between unit image views
	 */
	private void setupConciseImageGroupView (View rowView, NewsItem item, int totalWidth, int totalHeight, int marginBetween, int position) {
		
		// The strip goes into the same container the collages use.
		RelativeLayout container = (RelativeLayout) rowView.findViewById(R.id.feed_item_middle_container);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// The horizontal layout is attached before any image is added, so a parse failure leaves
		// an empty strip in place.
		container.addView(linearLayout);
		
		// Number of roughly square cells (height plus gap) that fill the width, rounded up so the
		// strip is covered to its right edge. With width 1032, height 200 and gap 8: 1032 / 208 =
		// 4.96, giving 5.
		int numImagesToDisplay = (int)Math.ceil(totalWidth / (double)(totalHeight + marginBetween));
		
		// Splits the width among the cells after subtracting the gaps; the parentheses make this
		// marginBetween * count, minus one. With the numbers above: (1032 - (40 - 1)) / 5 = 993 /
		// 5 = 198 by integer division.
		int maxWidth = (totalWidth - (marginBetween * numImagesToDisplay - 1)) / numImagesToDisplay;
		
		try {
			JSONArray imgJson = new JSONArray(item.getThumbnailUrl());
			// Capped only after the width was computed, so with fewer images than cells each cell
			// keeps the width meant for the larger count, and the strip ends short on the right.
			numImagesToDisplay = Math.min(numImagesToDisplay, imgJson.length());
			for (int i=0; i<numImagesToDisplay; i++) {
				JSONObject obj = imgJson.getJSONObject(i);
				NetworkedCacheableImageView imageView = new NetworkedCacheableImageView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(maxWidth, totalHeight);
				
				// Every cell, the last one included, carries the gap as a right margin.
				layoutParams.setMargins(0,0,marginBetween,0);
				
				imageView.setLayoutParams(layoutParams);
				// CENTER_CROP fills the fixed cell and crops whatever overflows, so images of any
				// aspect ratio fit the cell.
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
				
				// Entry i of the array goes into cell i, starting from the first entry.
				loadImage(imageView, obj.getString("url"), NetworkedCacheableImageView.IMAGE_SIZE_MID, position);
				linearLayout.addView(imageView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 6 photos collage style: one large image at the top left,
	 * two small images stacked to its right and a bottom row of three small images
	 */
	private View compose6ImagesCollageStyle1 (JSONArray images, int totalWidth, int totalHeight,  int marginBetween, int position) throws JSONException {
		// The area is divided into a 3 by 3 unit grid with two gaps per axis. For 1032 by 400 with
		// gap 8: unit_w = (1032 - 16) / 3 = 338 and unit_h = (400 - 16) / 3 = 128; the remainder
		// of the integer division stays unused at the right and bottom.
		int unit_w = (totalWidth - marginBetween * 2) / 3;
		int unit_h = (totalHeight - marginBetween * 2) / 3;
		NetworkedCacheableImageView[] imageViews = new NetworkedCacheableImageView[6];
		for (int i=0; i <6; i ++) {
			imageViews[i] = new NetworkedCacheableImageView(context);
			imageViews[i].setScaleType(ScaleType.CENTER_CROP);
			imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
		}
		LinearLayout holder = new LinearLayout(context);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));
		
		LinearLayout row1 = new LinearLayout(context);
		row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h * 2 + marginBetween));
		row1.setOrientation(LinearLayout.HORIZONTAL);
		holder.addView(row1);
		
		// A block spanning two units also spans the gap between them: 2 * 338 + 8 = 684 wide and 2
		// * 128 + 8 = 264 high, so its edges line up with the small cells.
		imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w  * 2 + marginBetween, unit_h * 2 + marginBetween));
		row1.addView(imageViews[0]);
		
		LinearLayout row1col2 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit_w, unit_h*2 + marginBetween);
		// Gaps are given only as left margins on later columns and top margins on later rows, so
		// none fall on the outer edge; a row totals 3 units plus 2 gaps.
		layoutParams.setMargins(marginBetween, 0, 0, 0);
		row1col2.setLayoutParams(layoutParams);
		row1col2.setOrientation(LinearLayout.VERTICAL);
		row1.addView(row1col2);
		
		
		imageViews[1].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
		row1col2.addView(imageViews[1]);
		
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams1.setMargins(0, marginBetween, 0, 0);
		imageViews[2].setLayoutParams(layoutParams1);
		row1col2.addView(imageViews[2]);
		
		LinearLayout row2 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(totalWidth, unit_h);
		layoutParams2.setMargins(0, marginBetween, 0, 0);
		row2.setLayoutParams(layoutParams2);
		row2.setOrientation(LinearLayout.HORIZONTAL);
		holder.addView(row2);
		
		imageViews[3].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
		row2.addView(imageViews[3]);
		
		
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams3.setMargins(marginBetween, 0, 0, 0);
		imageViews[4].setLayoutParams(layoutParams3);
		row2.addView(imageViews[4]);
		
		LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams4.setMargins(marginBetween, 0, 0, 0);
		imageViews[5].setLayoutParams(layoutParams4);
		row2.addView(imageViews[5]);
		
		// Array order decides where each picture lands: entry 0 is the large block, 1 and 2 fill
		// the right column top to bottom, and 3 to 5 fill the bottom row left to right.
		loadImages(imageViews, images, position);
		
		return holder;
	}
	
	/**
	 * 6 photos collage style: two wide images stacked at the top left,
	 * one tall image to their right and a bottom row of three small images
	 */
	private View compose6ImagesCollageStyle2 (JSONArray images, int totalWidth, int totalHeight, int marginBetween, int position) throws JSONException {
		// Same unit grid as the first style; here entries 0 and 1 are the two wide cells on the
		// left, 2 is the tall cell on the right, and 3 to 5 form the bottom row.
		int unit_w = (totalWidth - marginBetween * 2) / 3;
		int unit_h = (totalHeight - marginBetween * 2) / 3;
		NetworkedCacheableImageView[] imageViews = new NetworkedCacheableImageView[6];
		for (int i=0; i <6; i ++) {
			imageViews[i] = new NetworkedCacheableImageView(context);
			imageViews[i].setScaleType(ScaleType.CENTER_CROP);
			imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
		}
		LinearLayout holder = new LinearLayout(context);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));
		
		LinearLayout row1 = new LinearLayout(context);
		row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h * 2 + marginBetween));
		row1.setOrientation(LinearLayout.HORIZONTAL);
		holder.addView(row1);
		
		LinearLayout row1col1	 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit_w  * 2 + marginBetween, unit_h * 2 + marginBetween);
		row1col1.setLayoutParams(layoutParams);
		row1col1.setOrientation(LinearLayout.VERTICAL);
		row1.addView(row1col1);
		
		imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w * 2 +marginBetween, unit_h));
		row1col1.addView(imageViews[0]);
		
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(unit_w * 2 +marginBetween, unit_h);
		layoutParams1.setMargins(0, marginBetween, 0, 0);
		imageViews[1].setLayoutParams(layoutParams1);
		row1col1.addView(imageViews[1]);
		
		
		// The tall cell is one unit wide and two units plus a gap high, so it matches the stacked
		// pair beside it.
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(unit_w, unit_h*2 + marginBetween);
		layoutParams2.setMargins(marginBetween, 0, 0, 0);
		imageViews[2].setLayoutParams(layoutParams2);
		row1.addView(imageViews[2]);
		
		LinearLayout row2 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(totalWidth, unit_h);
		layoutParams3.setMargins(0, marginBetween, 0, 0);
		row2.setLayoutParams(layoutParams3);
		row2.setOrientation(LinearLayout.HORIZONTAL);
		holder.addView(row2);
		
		imageViews[3].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h));
		row2.addView(imageViews[3]);
		
		
		LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams4.setMargins(marginBetween, 0, 0, 0);
		imageViews[4].setLayoutParams(layoutParams4);
		row2.addView(imageViews[4]);
		
		LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams5.setMargins(marginBetween, 0, 0, 0);
		imageViews[5].setLayoutParams(layoutParams5);
		row2.addView(imageViews[5]);
		
		loadImages(imageViews, images, position);
		
		return holder;
	}
	
/**
 * Six-image collage with a short top row and a tall bottom block. On top sit entry 0 (wide) and 1
 * (small); below, 2 is tall on the left, and to its right 3 (wide) sits above 4 and 5 side by
 * side.
 */
private View compose6ImagesCollageStyle3 (JSONArray images, int totalWidth, int totalHeight,  int marginBetween, int position) throws JSONException {
		
		int unit_w = (totalWidth - marginBetween * 2) / 3;
		int unit_h = (totalHeight - marginBetween * 2) / 3;
		NetworkedCacheableImageView[] imageViews = new NetworkedCacheableImageView[6];
		for (int i=0; i <6; i ++) {
			imageViews[i] = new NetworkedCacheableImageView(context);
			imageViews[i].setScaleType(ScaleType.CENTER_CROP);
			imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
		}
		LinearLayout holder = new LinearLayout(context);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));
		
		
		LinearLayout row1 = new LinearLayout(context);
		row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h));
		row1.setOrientation(LinearLayout.HORIZONTAL);
		holder.addView(row1);
		
		imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w  * 2 + marginBetween, unit_h));
		row1.addView(imageViews[0]);
		
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams.setMargins(marginBetween, 0, 0, 0);
		imageViews[1].setLayoutParams(layoutParams);
		row1.addView(imageViews[1]);
		
		LinearLayout row2 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(totalWidth, unit_h * 2 + marginBetween);
		layoutParams1.setMargins(0, marginBetween, 0, 0);
		row2.setLayoutParams(layoutParams1);
		row2.setOrientation(LinearLayout.HORIZONTAL);
		holder.addView(row2);
		
		imageViews[2].setLayoutParams(new LinearLayout.LayoutParams(unit_w, unit_h * 2 + marginBetween));
		row2.addView(imageViews[2]);
		
		// The right-hand block is a vertical column whose second row is itself a horizontal
		// layout, so cells 4 and 5 sit under wide cell 3 with edges that match it.
		LinearLayout row2col2 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(unit_w  * 2 + marginBetween, unit_h * 2 + marginBetween);
		layoutParams2.setMargins(marginBetween, 0, 0, 0);
		row2col2.setLayoutParams(layoutParams2);
		row2col2.setOrientation(LinearLayout.VERTICAL);
		row2.addView(row2col2);
		
		imageViews[3].setLayoutParams(new LinearLayout.LayoutParams(unit_w  * 2 + marginBetween, unit_h));
		row2col2.addView(imageViews[3]);
		
		
		LinearLayout row2col2row2 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(unit_w  * 2 + marginBetween, unit_h);
		layoutParams3.setMargins(0, marginBetween, 0, 0);
		row2col2row2.setLayoutParams(layoutParams3);
		row2col2row2.setOrientation(LinearLayout.HORIZONTAL);
		row2col2.addView(row2col2row2);
		
		// Cell 4 starts the inner row and needs no left margin, because the gap to cell 2 comes
		// from the column's own left margin.
		LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(unit_w, unit_h);		
		imageViews[4].setLayoutParams(layoutParams4);
		row2col2row2.addView(imageViews[4]);
		
		LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams5.setMargins(marginBetween, 0, 0, 0);
		imageViews[5].setLayoutParams(layoutParams5);
		row2col2row2.addView(imageViews[5]);
		
		loadImages(imageViews, images,position);
		
		return holder;
	}
	
	
	/**
	 * Seven-image collage on three unit rows: 0 wide and 1 small, then 2 small and 3 wide, then 4
	 * to 6 as single units. The wide cell switches sides between the first two rows, so their
	 * inner gaps do not line up.
	 */
	private View compose7ImagesCollageStyle (JSONArray images, int totalWidth, int totalHeight,  int marginBetween, int position) throws JSONException {
		
		int unit_w = (totalWidth - marginBetween * 2) / 3;
		int unit_h = (totalHeight - marginBetween * 2) / 3;
		NetworkedCacheableImageView[] imageViews = new NetworkedCacheableImageView[7];
		for (int i=0; i <7; i ++) {
			imageViews[i] = new NetworkedCacheableImageView(context);
			imageViews[i].setScaleType(ScaleType.CENTER_CROP);
			imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
		}
		LinearLayout holder = new LinearLayout(context);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));
		
		
		LinearLayout row1 = new LinearLayout(context);
		row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h));
		row1.setOrientation(LinearLayout.HORIZONTAL);
		holder.addView(row1);
		
		imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h));
		row1.addView(imageViews[0]);
		
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams.setMargins(marginBetween, 0, 0, 0);
		imageViews[1].setLayoutParams(layoutParams);
		row1.addView(imageViews[1]);
		
		
		LinearLayout row2 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(totalWidth, unit_h);
		layoutParams1.setMargins(0, marginBetween, 0, 0);
		row2.setLayoutParams(layoutParams1);
		row2.setOrientation(LinearLayout.HORIZONTAL);
		holder.addView(row2);
		
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(unit_w, unit_h);
		imageViews[2].setLayoutParams(layoutParams2);
		row2.addView(imageViews[2]);
		
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(unit_w * 2 + marginBetween, unit_h);
		layoutParams3.setMargins(marginBetween, 0, 0, 0);
		imageViews[3].setLayoutParams(layoutParams3);
		
		row2.addView(imageViews[3]);
		
		// The last row is a full unit row of three single cells, giving the layout three units
		// plus two gaps in height, like the other collages.
		LinearLayout row3 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(totalWidth, unit_h);
		layoutParams4.setMargins(0, marginBetween, 0, 0);
		row3.setLayoutParams(layoutParams4);
		row3.setOrientation(LinearLayout.HORIZONTAL);
		
		holder.addView(row3);
		
		imageViews[4].setLayoutParams(new LinearLayout.LayoutParams(unit_w , unit_h));
		row3.addView(imageViews[4]);
		
		LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(unit_w  , unit_h);
		layoutParams5.setMargins(marginBetween, 0, 0, 0);
		imageViews[5].setLayoutParams(layoutParams5);
		row3.addView(imageViews[5]);
		
		LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(unit_w , unit_h);
		layoutParams6.setMargins(marginBetween, 0, 0, 0);
		imageViews[6].setLayoutParams(layoutParams6);
		row3.addView(imageViews[6]);
		
		loadImages(imageViews, images, position);
		return holder;
	}


	/**
	 * Plain 3 by 3 grid filled row by row with entries 0 to 8, using the same unit sizes as the
	 * collages.
	 */
	private View compose9CellsImagesGrid (JSONArray images, int totalWidth, int totalHeight,  int marginBetween, int position) throws JSONException {
		int unit_w = (totalWidth - marginBetween * 2) / 3;
		int unit_h = (totalHeight - marginBetween * 2) / 3;
		NetworkedCacheableImageView[] imageViews = new NetworkedCacheableImageView[9];
		for (int i=0; i <9; i ++) {
			imageViews[i] = new NetworkedCacheableImageView(context);
			imageViews[i].setScaleType(ScaleType.CENTER_CROP);
			imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
		}
		LinearLayout holder = new LinearLayout(context);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));
		
		
		LinearLayout row1 = new LinearLayout(context);
		row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h));
		row1.setOrientation(LinearLayout.HORIZONTAL);
		holder.addView(row1);
		
		imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w , unit_h));
		row1.addView(imageViews[0]);
		
		
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams1.setMargins(marginBetween, 0	, 0, 0);
		imageViews[1].setLayoutParams(layoutParams1);
		row1.addView(imageViews[1]);
		
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams2.setMargins(marginBetween, 0, 0, 0);
		imageViews[2].setLayoutParams(layoutParams2);
		
		
		row1.addView(imageViews[2]);
		
		LinearLayout row2 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(totalWidth, unit_h);
		layoutParams3.setMargins(0, marginBetween, 0, 0);
		row2.setLayoutParams(layoutParams3);
		row2.setOrientation(LinearLayout.HORIZONTAL);
		
		holder.addView(row2);
		
		imageViews[3].setLayoutParams(new LinearLayout.LayoutParams(unit_w , unit_h));
		row2.addView(imageViews[3]);
		
		LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(unit_w  , unit_h);
		layoutParams4.setMargins(marginBetween, 0, 0, 0);
		imageViews[4].setLayoutParams(layoutParams4);
		row2.addView(imageViews[4]);
		
		LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(unit_w , unit_h);
		layoutParams5.setMargins(marginBetween, 0, 0, 0);
		imageViews[5].setLayoutParams(layoutParams5);
		
		row2.addView(imageViews[5]);
		
		LinearLayout row3 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(totalWidth, unit_h);
		layoutParams6.setMargins(0, marginBetween, 0, 0);
		row3.setLayoutParams(layoutParams6);
		row3.setOrientation(LinearLayout.HORIZONTAL);
		
		holder.addView(row3);
		
		imageViews[6].setLayoutParams(new LinearLayout.LayoutParams(unit_w , unit_h));
		row3.addView(imageViews[6]);
		
		
		LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(unit_w  , unit_h);
		layoutParams7.setMargins(marginBetween, 0, 0, 0);
		imageViews[7].setLayoutParams(layoutParams7);
		row3.addView(imageViews[7]);
		
		LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(unit_w , unit_h);
		layoutParams8.setMargins(marginBetween, 0, 0, 0);
		imageViews[8].setLayoutParams(layoutParams8);
		
		row3.addView(imageViews[8]);
		loadImages(imageViews, images, position);
		return holder;
	}
	
	
	/**
	 * 2 by 2 grid, the only layout open to items with fewer than six images.
	 */
	private View compose4CellsImageGrid (JSONArray images, int totalWidth, int totalHeight,  int marginBetween, int position) throws JSONException {
		NetworkedCacheableImageView[] imageViews = new NetworkedCacheableImageView[4];
		for (int i=0; i <4; i ++) {
			imageViews[i] = new NetworkedCacheableImageView(context);
			imageViews[i].setScaleType(ScaleType.CENTER_CROP);
			imageViews[i].setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));
		}
		// Two columns and one gap per axis: with 1032 by 400 and gap 8, each cell is (1032 - 8) /
		// 2 = 512 by (400 - 8) / 2 = 196.
		int unit_w = (totalWidth - marginBetween) / 2;
		int unit_h = (totalHeight - marginBetween) / 2;
		
		LinearLayout holder = new LinearLayout(context);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, totalHeight));
		
		LinearLayout row1 = new LinearLayout(context);
		row1.setLayoutParams(new LinearLayout.LayoutParams(totalWidth, unit_h));
		row1.setOrientation(LinearLayout.HORIZONTAL);
		holder.addView(row1);
		
		imageViews[0].setLayoutParams(new LinearLayout.LayoutParams(unit_w , unit_h));
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams1.setMargins(marginBetween, 0, 0, 0);
		imageViews[1].setLayoutParams(layoutParams1);
		
		row1.addView(imageViews[0]);
		row1.addView(imageViews[1]);
		
		LinearLayout row2 = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(totalWidth, unit_h);
		layoutParams2.setMargins(0, marginBetween, 0, 0);
		row2.setLayoutParams(layoutParams2);
		row2.setOrientation(LinearLayout.HORIZONTAL);
		
		holder.addView(row2);
		
		imageViews[2].setLayoutParams(new LinearLayout.LayoutParams(unit_w , unit_h));
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(unit_w, unit_h);
		layoutParams3.setMargins(marginBetween, 0, 0, 0);
		imageViews[3].setLayoutParams(layoutParams3);
		
		row2.addView(imageViews[2]);
		row2.addView(imageViews[3]);
		
		// Same index-matched loading as loadImages: a missing entry throws JSONException partway
		// through, after the earlier cells have started loading.
		for (int i = 0; i<imageViews.length; i++) {
			JSONObject obj = images.getJSONObject(i);
			loadImage(imageViews[i], obj.getString("url"), NetworkedCacheableImageView.IMAGE_SIZE_MID, position);
		}
		return holder;
	}
	
	/**
	 * Pairs view i with entry i, so the array needs at least as many entries as there are views;
	 * extra entries are ignored. A missing index or "url" key throws JSONException to the caller,
	 * by which time earlier cells have already begun loading.
	 */
	private void loadImages (NetworkedCacheableImageView[] imageViews, JSONArray images, int position) throws JSONException {
		for (int i = 0; i<imageViews.length; i++) {
			JSONObject obj = images.getJSONObject(i);
			loadImage(imageViews[i], obj.getString("url"), NetworkedCacheableImageView.IMAGE_SIZE_MID, position);
		}
	}
}
