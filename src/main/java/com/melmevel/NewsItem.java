/*
 * Holds one feed item, built from a server JSON object, from a push notification's extras, or
 * empty and then filled through setters. The JSON constructor reads every text field through str,
 * so a missing key and a JSON null both become Java null, and reads the numbers with optInt, which
 * gives 0 when absent. fromAdsJSON and fromMerchandiseJSON reuse that parsing and then force the
 * type. Neither constructor sets the row id, the category or the read, viewed and report states;
 * callers set those through setters after loading or inserting the row.
 */
package com.melmevel;

import android.os.Bundle;

import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.model.TopStoryItem;
import com.melmevel.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feed item; the fields mirror the items table. id is the database row id, contentId the server id.
 */
public class NewsItem implements Serializable {
	/**
	 * numRowsInPage starts at 1, not 0, when nothing sets it; readState, viewedState and
	 * reportFlag stay 0 until a setter runs.
	 */
	private int id, imageWidth, imageHeight, duration, favCnt, repliesCnt, numRowsInPage = 1, readState, viewedState, reportFlag;
	/**
	 * Milliseconds derived from dateString by TimeUtils; both forms are kept so the text and the
	 * number stay available.
	 */
	private long date;
	private String contentId, type, title, description, category, itemCategory, dateString, url, thumbnailUrl, videoId,
			videoSource, videoType, sourceId, sourceUrl, sourceImage, sourceName, currency, price;
	private ChatThreadMessageItem lastMessage;
	private ChatThreadItem chatThreadItem;
	private ArrayList<TopStoryItem> topStoryItems;

	public NewsItem() {
	}

	/**
	 * Throws JSONException as declared, but the field reads use opt-style lookups that return null
	 * or 0 for absent keys instead of throwing.
	 */
	public NewsItem(JSONObject o) throws JSONException {
		contentId = str(o, "_id");
		type = str(o, "type");
		title = str(o, "title");
		description = str(o, "description");
		dateString = str(o, "date");
		// The numeric date is always computed from the text just read, so the two stay consistent.
		date = TimeUtils.dateStringToMilliseconds(dateString);
		url = str(o, "url");
		// An image group's "image" is a JSON array; it is kept as its JSON text.
		thumbnailUrl = str(o, "image");
		// optInt returns 0 for a missing or non-numeric value, so an item without sizes reads as 0
		// by 0.
		imageWidth = o.optInt("image_width");
		imageHeight = o.optInt("image_height");
		videoId = str(o, "video_id");
		videoSource = str(o, "video_source");
		videoType = str(o, "video_type");
		duration = o.optInt("duration");
		sourceId = str(o, "source_id");
		sourceUrl = str(o, "source_url");
		sourceImage = str(o, "source_image");
		sourceName = str(o, "source_name");
		itemCategory = str(o, "item_category");
		favCnt = o.optInt("fav_count");
		repliesCnt = o.optInt("replies_count");
		currency = str(o, "currency");
		price = str(o, "price");
		// optJSONObject gives null when "last_message" is absent or not an object, and lastMessage
		// then stays null.
		JSONObject message = o.optJSONObject("last_message");
		if (message != null)
			lastMessage = new ChatThreadMessageItem(message);
	}

	/** From a push's extras; a video push carries a YouTube id. */
	public NewsItem(Bundle b) {
		// Push extras use their own keys: "id" rather than "_id", "text" for the description and
		// "videoId"; any missing key yields null from getString.
		type = b.getString("type");
		contentId = b.getString("id");
		title = b.getString("title");
		description = b.getString("text");
		url = b.getString("url");
		thumbnailUrl = b.getString("image");
		videoId = b.getString("videoId");
		// The source is set to "youtube" only when the push carried a video id; otherwise it stays
		// null.
		videoSource = videoId == null ? null : "youtube";
		// A push carries no date, so the item is stamped with the current date, and the
		// milliseconds are derived from that text.
		dateString = TimeUtils.getCurrentDate();
		date = TimeUtils.dateStringToMilliseconds(dateString);
	}

	/**
	 * isNull is true both for an absent key and for JSON null, so both return null; any other
	 * value is turned to text, so {"price": 12} gives "12" and an array gives its JSON text.
	 */
	private static String str(JSONObject o, String key) {
		return o.isNull(key) ? null : o.opt(key).toString();
	}

	/**
	 * Same parsing as the JSON constructor, but the type is overwritten with "ad" whatever the
	 * object's own "type" said.
	 */
	public static NewsItem fromAdsJSON(JSONObject o) throws JSONException {
		NewsItem item = new NewsItem(o);
		item.type = "ad";
		return item;
	}

	/**
	 * Same parsing as the JSON constructor, with the type overwritten as "merchandise".
	 */
	public static NewsItem fromMerchandiseJSON(JSONObject o) throws JSONException {
		NewsItem item = new NewsItem(o);
		item.type = "merchandise";
		return item;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getContentId() { return contentId; }
	public void setContentId(String contentId) { this.contentId = contentId; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }
	public String getItemCategory() { return itemCategory; }
	public void setItemCategory(String itemCategory) { this.itemCategory = itemCategory; }
	public long getDate() { return date; }
	public void setDate(long date) { this.date = date; }
	public String getDateString() { return dateString; }
	public void setDateString(String dateString) { this.dateString = dateString; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getThumbnailUrl() { return thumbnailUrl; }
	public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
	public int getImageWidth() { return imageWidth; }
	public void setImageWidth(int imageWidth) { this.imageWidth = imageWidth; }
	public int getImageHeight() { return imageHeight; }
	public void setImageHeight(int imageHeight) { this.imageHeight = imageHeight; }
	public String getVideoId() { return videoId; }
	public void setVideoId(String videoId) { this.videoId = videoId; }
	public String getVideoSource() { return videoSource; }
	public void setVideoSource(String videoSource) { this.videoSource = videoSource; }
	public String getVideoType() { return videoType; }
	public void setVideoType(String videoType) { this.videoType = videoType; }
	public int getDuration() { return duration; }
	public void setDuration(int duration) { this.duration = duration; }
	public String getSourceId() { return sourceId; }
	public void setSourceId(String sourceId) { this.sourceId = sourceId; }
	public String getSourceUrl() { return sourceUrl; }
	public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }
	public String getSourceImage() { return sourceImage; }
	public void setSourceImage(String sourceImage) { this.sourceImage = sourceImage; }
	public String getSourceName() { return sourceName; }
	public void setSourceName(String sourceName) { this.sourceName = sourceName; }
	public int getFavCnt() { return favCnt; }
	public void setFavCnt(int favCnt) { this.favCnt = favCnt; }
	/**
	 * repliesCnt, currency, price and lastMessage have no setters, so only the JSON constructor
	 * fills them.
	 */
	public int getRepliesCnt() { return repliesCnt; }
	public String getCurrency() { return currency; }
	public String getPrice() { return price; }
	/**
	 * Returns 1 unless setNumRowsInPage changed it, since the field starts at 1.
	 */
	public int getNumRowsInPage() { return numRowsInPage; }
	public void setNumRowsInPage(int numRowsInPage) { this.numRowsInPage = numRowsInPage; }
	public int getReadState() { return readState; }
	public void setReadState(int readState) { this.readState = readState; }
	public void setViewedState(int viewedState) { this.viewedState = viewedState; }
	public void setReportFlag(int reportFlag) { this.reportFlag = reportFlag; }
	public ChatThreadMessageItem getLastMessage() { return lastMessage; }
	public ChatThreadItem getChatThreadItem() { return chatThreadItem; }
	public void setChatThreadItem(ChatThreadItem chatThreadItem) { this.chatThreadItem = chatThreadItem; }
	public ArrayList<TopStoryItem> getTopStoryItems() { return topStoryItems; }
	public void setTopStoryItems(ArrayList<TopStoryItem> topStoryItems) { this.topStoryItems = topStoryItems; }
}
