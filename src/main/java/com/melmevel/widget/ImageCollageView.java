/*
 * Lays out the first five images of a JSON array as a collage of one or two boxes. Each box is a
 * LinearLayout of NetworkedCacheableImageViews with fixed gaps between them. loadImages clears old
 * children, takes the outer direction from the first image's shape and splits the images into
 * boxes. addImageBox sizes each box and its images from the feed item width, then starts each
 * image's mid-size load.
 */
package com.melmevel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmevel.utils.SizeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customized view for showing multiple images as collage.
 */
public class ImageCollageView extends LinearLayout {
    /**
     * Gap between images and between boxes, in pixels, because LayoutParams sizes are pixels.
     */
    private static final int IMG_GAP = 10;

    /**
     * Kept for building the child layouts and image views.
     */
    private Context context;

    public ImageCollageView(Context context) {
        this(context, null);
    }

    public ImageCollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Direction in which images run inside each box, always opposite to the collage's own
     * orientation.
     */
    private static final int IMG_ARRANGE_ORIENTATION_HORIZONTAL = 0;
    private static final int IMG_ARRANGE_ORIENTATION_VERTICAL = 1;
    /**
     * Load multiple images as collage.
     * @param photoes the collection of images, as JSONObject(id,width,height,url)
     * @throws JSONException
     */
    public void loadImages(final JSONArray photoes) throws JSONException {
        // Clears earlier children so a reload does not add to the old collage.
        removeAllViews();
        int itemCount = photoes.length() > 5 ? 5 : photoes.length();

        /**
         * Group images:
         * Max 5 images;
         * Use simple strategy: orientation of parent view is orthogonal to that of its children.
         * The arrangement follows the shape of the first image.
         *
         * When 2 images: 1+1;
         *          3 images: 1+2;
         *          4 images: 1+3;
         *          5 images: 2+3
         */
        JSONObject object = photoes.getJSONObject(0);
        // A landscape first image (width greater than height) stacks the boxes vertically with
        // images side by side. A square or portrait one puts the boxes side by side with images
        // stacked. An empty array makes getJSONObject(0) throw JSONException before the switch.
        int arrangement;
        if (object.getInt("width") > object.getInt("height")) {
            this.setOrientation(LinearLayout.VERTICAL);
            arrangement = IMG_ARRANGE_ORIENTATION_HORIZONTAL;
        } else {
            this.setOrientation(LinearLayout.HORIZONTAL);
            arrangement = IMG_ARRANGE_ORIENTATION_VERTICAL;
        }
        // Start and end indexes are inclusive. Example for 4 images: the first box holds index 0
        // alone and the second holds 1 to 3. For 5 images the boxes hold 0 to 1 and 2 to 4.
        switch (itemCount) {
            case 0: // should never happens
                break;
            case 1:
                addImageBox(arrangement, 1, photoes, 0,0);
                break;
            case 2:
                addImageBox(arrangement, 2, photoes, 0, 0);
                addImageBox(arrangement, 2, photoes, 1, 1);
                break;
            case 3:
                addImageBox(arrangement, 2, photoes, 0, 0);
                addImageBox(arrangement, 2, photoes, 1, 2);
                break;
            case 4:
                addImageBox(arrangement, 2, photoes, 0, 0);
                addImageBox(arrangement, 2, photoes, 1, 3);
                break;
            case 5:
                addImageBox(arrangement, 2, photoes, 0, 1);
                addImageBox(arrangement, 2, photoes, 2, 4);
                break;
        }
    }

    private void addImageBox(int orientation, int boxNum, final JSONArray photoes,
                             int startIndex, int endIndex) {
        // Inclusive range, so indexes 1 to 3 give 3 children.
        int childCnt = endIndex - startIndex + 1;
        LinearLayout box = new LinearLayout(this.context);
        LayoutParams lp = null;
        int boxWidth = SizeUtils.getFeedItemWidth(context);
        int itemWidth = 0;
        int itemHeight = 0;
        int gapWidth = 0;
        int gapHeight = 0;
        int gapLengthWidth = 0;
        int gapLengthHeight = 0;

        // Each box's short side shares the feed width with the gaps between boxes. Example: width
        // 600 with 2 boxes gives (600 - 10) / 2 = 295.
        int boxShortSide = (boxWidth - (boxNum - 1) * IMG_GAP) / boxNum;
        switch (orientation) {
            case IMG_ARRANGE_ORIENTATION_HORIZONTAL:
                // boxes stacked vertically, images side by side
                lp = new LayoutParams(boxWidth, boxShortSide);
                box.setOrientation(HORIZONTAL);
                // Images split the box's long side minus the gaps between them. Example: width 600
                // with 3 images gives (600 - 20) / 3 = 193 each, 295 tall.
                itemWidth = (boxWidth - (childCnt - 1) * IMG_GAP) / childCnt;
                itemHeight = boxShortSide;
                gapWidth = IMG_GAP;
                gapHeight = itemHeight;
                gapLengthWidth = boxWidth;
                gapLengthHeight = IMG_GAP;
                break;
            case IMG_ARRANGE_ORIENTATION_VERTICAL:
                // boxes side by side, images stacked vertically
                lp = new LayoutParams(boxShortSide, boxWidth);
                box.setOrientation(VERTICAL);
                // Same split as above, but the images are stacked, so the long side becomes their
                // height.
                itemHeight = (boxWidth - (childCnt - 1) * IMG_GAP) / childCnt;
                itemWidth = boxShortSide;
                gapWidth = itemWidth;
                gapHeight = IMG_GAP;
                gapLengthHeight = boxWidth;
                gapLengthWidth = IMG_GAP;
                break;
            default:
                break;
        }

        box.setLayoutParams(lp);
        for (int i = 0; i < childCnt; i++) {
            LayoutParams parentlp = new LayoutParams(itemWidth, itemHeight);
            final NetworkedCacheableImageView img = new NetworkedCacheableImageView(this.context);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            box.addView(img, parentlp);
            // A gap view goes between images only, never after the last one.
            if (i != childCnt-1) {
                LinearLayout item = new LinearLayout(this.context);
                LayoutParams lparams = new LayoutParams(gapWidth, gapHeight);
                box.addView(item, lparams);
            }
            try {
                // i plus startIndex maps a box-local position to its array index. A bad entry only
                // skips that image's load; its view stays in the box.
                String url = photoes.getJSONObject(i+startIndex).getString("url");
                img.loadImage(url, NetworkedCacheableImageView.IMAGE_SIZE_MID, null);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Before every box except the first, a gap view spanning the full long side separates it
        // from the previous box.
        if (getChildCount() > 0) {
            LinearLayout item = new LinearLayout(this.context);
            LayoutParams lparams = new LayoutParams(gapLengthWidth, gapLengthHeight);
            addView(item, lparams);
        }
        addView(box);
    }
}
