/*
 * Item types of a news feed, each pairing a string key with an integer code from 0 to 13. The
 * static helpers work on raw key strings from data: typeToValue maps a key to its code, isValid
 * checks a key against an accepted set, and getDisplayText picks a localized label from string
 * resources.
 */
package com.melmevel.utils;

import android.content.Context;

import com.melmevel.R;

public enum NewsItemTypeEnum {
	IMAGE("image", 0), NEWS("news", 1), VIDEO("video", 2), IMAGE_GROUP("image_group", 3), FACEBOOK("facebook", 4), TWITTER("twitter", 5), WIDGET("widget", 6), OTHER("other", 7), MERCHANDISE("merchandise", 8), DISCUSSION("discussion", 9), AD("ad", 10), EMPTY("empty", 11), COVER("cover", 12), RECIPE("recipe", 13);
	
	private final String type;
    private final int value;

    NewsItemTypeEnum(String t, int v) {
    	type = t;
    	value = v;
    }
    
    public String getType(){
    	return type;
    }
    
    public int getValue(){
    	return value;
    }
    
    /**
     * Any key not matched falls back to OTHER's code, so "podcast" gives 7 while "widget" gives 6.
     * A null key throws NullPointerException, because t.equals is called first.
     */
    public static int typeToValue(String t) {
		return t.equals(IMAGE.type) ? IMAGE.value : t.equals(NEWS.type) ? NEWS.value : t.equals(VIDEO.type) ? VIDEO.value : t.equals(IMAGE_GROUP.type) ? IMAGE_GROUP.value : t.equals(FACEBOOK.type) ? FACEBOOK.value : t.equals(TWITTER.type) ? TWITTER.value : t.equals(WIDGET.type) ? WIDGET.value :  t.equals(MERCHANDISE.type) ? MERCHANDISE.value : t.equals(DISCUSSION.type) ? DISCUSSION.value : t.equals(AD.type) ? AD.value : t.equals(EMPTY.type) ? EMPTY.value : t.equals(COVER.type) ? COVER.value : t.equals(RECIPE.type) ? RECIPE.value : OTHER.value;
	}
    
    /**
     * Null returns false. "widget" and "other" are absent from this list, so isValid rejects them
     * even though typeToValue maps both to codes.
     */
    public static boolean isValid(String s) {
		return s != null && (s.equals(IMAGE.type) || s.equals(NEWS.type) || s.equals(VIDEO.type) || s.equals(IMAGE_GROUP.type) || s.equals(FACEBOOK.type) || s.equals(TWITTER.type) || s.equals(MERCHANDISE.type) || s.equals(DISCUSSION.type) || s.equals(AD.type) || s.equals(EMPTY.type) || s.equals(COVER.type) || s.equals(RECIPE.type) );
	}
    
    /**
     * Image and image_group share the fav_images label, and widget, other, ad, empty and cover all
     * get feed_type_other. A null key throws, as in typeToValue.
     */
    public static String getDisplayText(Context c, String t) {
		return t.equals(NEWS.type) ? c.getResources().getString(R.string.fav_news) : t.equals(VIDEO.type) ? c.getResources().getString(R.string.fav_videos) : t.equals(IMAGE.type) ? c.getResources().getString(R.string.fav_images) : t.equals(IMAGE_GROUP.type) ? c.getResources().getString(R.string.fav_images) : t.equals(DISCUSSION.type) ? c.getResources().getString(R.string.feed_type_discussions) : t.equals(TWITTER.type) ? c.getResources().getString(R.string.feed_type_tweets) : t.equals(FACEBOOK.type) ? c.getResources().getString(R.string.feed_type_facebook) : t.equals(MERCHANDISE.type) ? c.getResources().getString(R.string.feed_type_merchandises) : t.equals(RECIPE.type) ? c.getResources().getString(R.string.feed_type_recipe) : c.getResources().getString(R.string.feed_type_other) ;
	}
}
