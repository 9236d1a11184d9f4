/*
 * Reads and writes the app's local data through a ContentResolver and the DatabaseProvider URIs:
 * news items, categories, chat users and rooms, lyric albums, tracks and texts, and official music
 * videos. Each method builds a URI, a projection and a where clause, makes one insert, update,
 * delete or query call, and closes any cursor it opened in a finally block. Most lookups turn a
 * missing row or an exception into a sentinel such as -1, null, an empty string, "undefined" or 0
 * instead of throwing. News item lists all pass through a private getItems, which turns paging, a
 * date bound and a type filter into SQL fragments and maps each kept row to a NewsItem. The
 * constructor must run before any other call, since it captures the Context and the resolver that
 * every method uses.
 */
package com.melmevel.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.melmevel.CommonItem;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.model.ChatUserItem;
import com.melmevel.model.LyricAlbumItem;
import com.melmevel.model.LyricContentItem;
import com.melmevel.model.LyricTrackItem;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.TimeUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class to contain data direct communication.
 */
public class DatabaseHandler {

	/**
	 * Used only for resources: the image proxy base URL string and the three category arrays read
	 * by addCategoriesFromXml.
	 */
	private Context context;
	/**
	 * Taken from the context in the constructor; every insert, update, delete and query in this
	 * class goes through it.
	 */
	private ContentResolver contentResolver;
	
	/**
	 * Index of the article id array in the two-element result of getUndownloaded.
	 */
	public static final int COLUMN_UNDOWNLOADED_ARTICLES = 0;
	/**
	 * Index of the thumbnail id array in the two-element result of getUndownloaded.
	 */
	public static final int COLUMN_UNDOWNLOADED_THUMBNAILS = 1;
	
	/**
	 * Unpacks a NewsItem into the long insertItem overload and stores the resulting row id back on
	 * the item, so callers can use the object afterwards without a second lookup.
	 */
	public int insertItem(NewsItem newsItem)
	{
		// A missing category is filled in before the insert, and the item itself is changed, so
		// the caller later sees the POPULAR string on it.
		if (newsItem.getCategory() == null) 
			newsItem.setCategory(NewsItemCategoryEnum.POPULAR.getString());
		// New rows always start with read and viewed at 0; any read or viewed state held on the
		// NewsItem is not copied here.
		int result = insertItem(newsItem.getContentId(), newsItem.getTitle(), newsItem.getDescription(), newsItem.getCategory(), newsItem.getDateString(),
				newsItem.getUrl(), newsItem.getThumbnailUrl(), newsItem.getVideoId(), newsItem.getType(), newsItem.getImageWidth(), newsItem.getImageHeight(),
				0, newsItem.getSourceId(), newsItem.getSourceUrl(), newsItem.getSourceImage(), newsItem.getSourceName(), newsItem.getVideoSource(),
				newsItem.getVideoType(), newsItem.getDuration(), 0, newsItem.getItemCategory());
		// The id is written even when it is -1, so a rejected item ends up marked with -1 rather
		// than keeping its old id.
		newsItem.setId(result);
		return result;
	} 
	
	//Returns _id of inserted item
	public int insertItem(String content_id, String title, String description, String category, String pubdate, String url, String thumbnailUrl,
			String videoId, String type, int imageWidth, int imageHeight, int read, String sourceId, String sourceUrl, String sourceImage,
			String sourceName, String videoSource, String videoType, int duration, int viewed, String item_category) {
		
		// Validation runs before any database access, so an invalid item costs no query and is
		// only logged; -1 is the same value callers get for a missing row elsewhere.
		if (validateData(url, thumbnailUrl, videoId, type, imageWidth, imageHeight, videoSource) == false) {
			Log.d("loadnew", "Insert failed, data not valid, title="+title+" url="+url+" thumbnailUrl="+thumbnailUrl+" videoId="+videoId+" type="+type+" imageWidth="+imageWidth+" imageHeight="+imageHeight+" videoSource="+videoSource);
			return -1;
		}
		
		// The date string is turned into a long here because pubdate is compared and sorted as a
		// number by getItems, getLastDateTimeByCategory and getReadItemsCount.
		long pubdateLong = TimeUtils.dateStringToMilliseconds(pubdate);
		int insertedId = -1;
		String logString = "Inserting new item, title=" + title + " type=" +type + " timestamp=" + pubdateLong;
		Log.d("DatabaseHandler",logString);	
		// The link is the duplicate key: a second item with the same url is never inserted as a
		// new row.
		int existingItemId = getItemIdByUrl(url);
		
		if (existingItemId != -1) {
			// For a duplicate, only the category of the row with this content_id is rewritten, and
			// the id returned comes from a content_id lookup rather than from existingItemId, so
			// it is -1 when no row carries this content_id even though the link matched.
			updateCategory(content_id, category);
			insertedId = getItemId(content_id);
			Log.d("loadnew", "insert failed, url exists, but treating as insert success, url="+url+", id="+existingItemId);
		}
		else {
			insertedId = -1;
			// The category is carried in the insert URI path as well as in the values, so the
			// provider receives it in both places.
			Uri newUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CATEGORY, category);
			ContentValues values = new ContentValues();

			values.put("content_id", content_id);
			values.put("title", title);
			values.put("description", description);
			values.put("pubdate", pubdateLong);
			values.put("link", url);
			values.put("thumbnailurl", thumbnailUrl);
			values.put("category", category);
			values.put("videoId", videoId);
			values.put("item_type", type);
			values.put("thumbnailWidth", imageWidth);
			values.put("thumbnailHeight", imageHeight);
			values.put("read", read);
			values.put("sourceId", sourceId);
			values.put("sourceUrl", sourceUrl);
			values.put("sourceImage", sourceImage);
			values.put("sourceName", sourceName);
			values.put("videoSource", videoSource);
			values.put("video_type", videoType);
			values.put("duration", duration);
			values.put("viewed", viewed);
			// All twenty-one columns are written on a fresh insert; thumbnail and html are not set
			// here and are filled later by addThumbnail and addHtml.
			values.put("item_category",item_category);
			
  
			// The provider is expected to return a Uri whose last path segment is the new numeric
			// row id, which the next lines parse.
			Uri res = contentResolver.insert(newUri, values);
			Log.d("DatabaseHandler","Inserting new item " + res);
			// Example: a returned Uri ending in "/57" gives insertedId 57.
			insertedId = Integer.parseInt(res.getLastPathSegment());
		}

		return insertedId;
	}
	
	/**
	 * Rewrites only the category of the rows whose content_id matches, using both a content URI
	 * and a matching where clause with the id as a bound argument.
	 */
	private void updateCategory(String contentId, String category) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		String where = "content_id=?";
		String[] selectionArgsItem = new String[] {contentId};
		ContentValues values = new ContentValues();
		values.put("category", category);
		contentResolver.update(itemUri,  values, where, selectionArgsItem);
	}
	
	/**
	 * Checks run in order and the first failure wins: an unknown type fails; Facebook and Twitter
	 * items need a url; any type other than discussion and news needs a thumbnail url; news needs
	 * a url; discussion needs neither. The video and image group checks below then add to
	 * whichever branch passed.
	 */
	private boolean validateData(String url, String thumbUrl, String videoId, String type, int imageWidth, int imageHeight, String videoSource) {
		if (NewsItemTypeEnum.isValid(type) == false) {
			return false;
		}
		else if (type.equals(NewsItemTypeEnum.FACEBOOK.getType()) || type.equals(NewsItemTypeEnum.TWITTER.getType())) {
			//Check we have a url to link to
			if (url == null || url.length() == 0) {
				return false;
			}
		}
		else if (type.equals(NewsItemTypeEnum.DISCUSSION.getType()) == false && type.equals(NewsItemTypeEnum.NEWS.getType()) == false) {
			//Check we have a thumbnail url to display
			if (thumbUrl == null || thumbUrl.length() == 0) {
				return false;
			}
		}
		else if (type.equals(NewsItemTypeEnum.NEWS.getType()) && (url == null || url.length() == 0)) {
			return false;
		}
		
		// A video row additionally needs both a videoId and a videoSource; an empty string fails
		// the same way as null.
		if (type.equals(NewsItemTypeEnum.VIDEO.getType())) {
			if (videoId == null || videoId.length() == 0) {
				return false;
			}
			
			if (videoSource == null || videoSource.length() == 0) {
				return false;
			}
		}
		
		// For an image group the thumbnail field holds a JSON array rather than a plain url. Only
		// its first element is inspected and it must have a non-empty url and a width and height
		// above 0; an empty array or unparseable text throws JSONException and fails.
		if (type.equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
			try {
				JSONArray arr = new JSONArray(thumbUrl);
				JSONObject obj = arr.getJSONObject(0);
				String imageUrl = obj.getString("url");
				int imageWidth_ = obj.getInt("width");
				int imageHeight_ = obj.getInt("height");
				if (imageUrl == null || imageUrl.length() == 0 || imageWidth_ <= 0 || imageHeight_ <= 0)
					return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/*
	 * @return -1 if url not found in DB
	 */
	public int getItemIdByUrl(String url) 
	{
		// Looks up the first row whose link equals the url and returns its item_Id, or -1 when
		// nothing matches or the query throws.
		Uri newUri = DatabaseProvider.CONTENT_URI_ITEMS;
		String[] projection = new String[] { "item_Id" };
		// String.valueOf turns a null url into the text "null", so a null argument matches only
		// rows whose link is literally that text; sqlEscapeString quotes the value before it is
		// spliced into the clause.
		String whereClause = "link=" + DatabaseUtils.sqlEscapeString(String.valueOf(url));
		Cursor itemsCursor = contentResolver.query(newUri, projection,
				whereClause, null, null);
		try {

			if (itemsCursor != null && itemsCursor.getCount() > 0) {
				itemsCursor.moveToFirst();
				return itemsCursor.getInt(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
		}
		return -1;
	}
	
	/**
	 * Counts favorited rows; only the link column is fetched because the count comes from the
	 * cursor size and no values are read.
	 */
	public int countFavoritesByType(String requestedType) {
		int result = 0;
		Uri newUri = DatabaseProvider.CONTENT_URI_ITEMS;
		String[] projection = new String[] { "link" };

		String whereClause;
		// A null type counts favorites of every type; otherwise the type is quoted and added as a
		// second condition.
		if (requestedType == null)
			whereClause = "favorited= 1";
		else
			whereClause = "favorited= 1 AND item_type=" + DatabaseUtils.sqlEscapeString(requestedType);
		
		// A null cursor leaves the count at 0.
		Cursor itemsCursor = contentResolver.query(newUri, projection, whereClause, null, null);
		if (itemsCursor == null)
		{
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
			return result;
		}
		try {
			result = itemsCursor.getCount();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
		}
		return result;
	}
	
	/**
	 * Sets reportFlag to 1 unconditionally; getItems skips any row whose flag is 1.
	 */
	public void setReportFlag(int _id)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		ContentValues values = new ContentValues();
		values.put("reportFlag", 1);
		contentResolver.update(itemUri, values, null, null);
		return;
	}
	
	public boolean toggleReportFlag(int _id)
	{
		// Reads the stored flag and writes its opposite, returning the new state. Any value other
		// than 1, including -1 when the row is missing, is treated as not set.
		int report = getReportFlag(_id);
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		ContentValues values = new ContentValues();
		values.put("reportFlag", ((report == 1) ? 0 : 1));
		contentResolver.update(itemUri, values, null, null);
		return report != 1;
	}
	
	/**
	 * Returns the stored flag, or -1 when the row is absent, the cursor is null or the read
	 * throws.
	 */
	public int getReportFlag(int itemId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "reportFlag";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);

		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
			return -1;
		}

		catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
		finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
	
	/**
	 * Marks the row with this item id as viewed; checkViewed reads the same column back, but by
	 * content id.
	 */
	public void setViewed(int itemId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		ContentValues values = new ContentValues();
		values.put("viewed", 1);
		contentResolver.update(itemUri, values, null, null);
		return;
	}
	
	/**
	 * Looks the row up by content id rather than by item id, passing the id both in the URI and as
	 * the bound where argument; returns -1 when no row matches.
	 */
	public int checkViewed(String contentId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		String columnName = "viewed";
		String whereClause = "content_id=?";
		String[] whereValues = new String[] {contentId};
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValues, orderBy);

		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
			return -1;
		}

		catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
		finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
	
	/**
	 * Sets read to 1 whatever it was before.
	 */
	public void setReadValue(int _id)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		ContentValues values = new ContentValues();
		values.put("read", 1);
		contentResolver.update(itemUri, values, null, null);
		return;
	}
	
	//Returns the new state
	public boolean toggleReadValue(int _id)
	{
		// A value of 0 becomes 1 and the method returns true; any other value, including -1 for a
		// missing row, becomes 0 and returns false. Example: stored read 1 is written as 0 and the
		// call returns false.
		int readValue = getReadValue(_id);
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		ContentValues values = new ContentValues();
		values.put("read", ((readValue == 0) ? 1 : 0));
		contentResolver.update(itemUri, values, null, null);
		return readValue == 0;
	}
	
	/**
	 * Returns the read column, or -1 when the row is missing or the query fails, which
	 * toggleReadValue then treats as already read.
	 */
	public int getReadValue(int itemId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "read";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);

		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
			return -1;
		}

		catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
		finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
	
	/**
	 * Stores the article body bytes on the row; getUndownloaded treats a null html column as an
	 * article still to fetch.
	 */
	public void addHtml(int itemId, byte[] html)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		ContentValues values = new ContentValues(1);
		values.put("html", html );
		contentResolver.update(itemUri, values, null, null);
	}
	
	//Returns null when an error has occurred.
	public byte[] getHtml(int itemId) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "html";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		byte[] result = null;
		try
		{
			// Only a null cursor is guarded; on an empty cursor moveToFirst returns false and
			// getBlob throws, which the catch turns into a null result.
			if (cursor != null) {
				cursor.moveToFirst();
				result = cursor.getBlob(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}
	
	//Returns an empty string when an error has occurred.
	public String getTitle(int itemId) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "title";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		String result = "";
		try
		{
			// No null check on the cursor: a null cursor throws here, the catch swallows it and
			// the initial empty string is returned.
			cursor.moveToFirst();
			result = cursor.getString(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}
	
	//Returns null when an error has occurred.
	public String getSourceId(int itemId) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "sourceId";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		String result = null;
		try
		{
			// A null or empty cursor throws here and the method returns the initial null.
			cursor.moveToFirst();
			result = cursor.getString(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Returns the sourceUrl column, or null when the row is missing or the read throws.
	 */
	public String getSourceURL(int itemId) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "sourceUrl";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		String result = null;
		try
		{
			cursor.moveToFirst();
			result = cursor.getString(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Returns the sourceImage column, or null when the row is missing or the read throws.
	 */
	public String getSourceImage(int itemId) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "sourceImage";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		String result = null;
		try
		{
			cursor.moveToFirst();
			result = cursor.getString(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Same lookup as the other source getters, but the catch returns null directly; the finally
	 * block still closes the cursor before that return completes.
	 */
	public String getSourceName(int itemId) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "sourceName";
		String whereClause = null ;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		String result = null;
		try
		{
			cursor.moveToFirst();
			result = cursor.getString(0);
		} catch (Exception ex) {
			return null;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	//Images are not stored
	public void addImage(int itemId, byte[] image) {
	}
	
	// Returns an empty array when no cursor is available, null when an error has occurred.
	public byte[] getImage(int itemId) {

		// Reads the thumbnail column, so this returns the same bytes as getThumbnail for the same
		// id.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "thumbnail";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		byte[] result = null;

		try {
			if (cursor == null) {
				// A null cursor gives a zero-length array, which callers can tell apart from the
				// null produced when an empty cursor makes getBlob throw.
				result = new byte[0];
				return result;
			}
			else
			{
				cursor.moveToFirst();
				result = cursor.getBlob(0);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Stores the thumbnail bytes; getUndownloaded treats a null thumbnail column as a thumbnail
	 * still to fetch.
	 */
	public void addThumbnail(int itemId, byte[] thumbnail) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		ContentValues values = new ContentValues(1);
		values.put("thumbnail", thumbnail);
		contentResolver.update(itemUri, values, null, null);
	}
	
	// Returns an empty array when no cursor is available, null when an error has occurred.
	public byte[] getThumbnail(int itemId) {

		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "thumbnail";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		byte[] result = null;
		try {
			// Same split as getImage: a null cursor returns an empty array, while a missing row
			// makes getBlob throw and leaves null.
			if (cursor == null) {
				result = new byte[0];
				return result;
			}
			else
			{
				cursor.moveToFirst();
				result = cursor.getBlob(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}
	
	public String getUrl(int itemId) {
		Log.d("getUrl", "itemid="+itemId);
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "link";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);

		// A null cursor or a missing row throws inside the try, so the method falls through to the
		// empty-string return below.
		try {
			cursor.moveToFirst();
			return cursor.getString(0);
		}


		catch (Exception ex) {
			ex.printStackTrace();
		}

		finally {
			if (cursor != null && !cursor.isClosed())
			cursor.close();
		}

		return "";
	}
	
	//Returns the resized image url, the stored url if it can't be encoded, or null if not found.
	public String getImageUrl(int itemId) {
		// Builds a proxy URL that asks for the stored thumbnail at twice the screen width, so the
		// full image view gets a higher resolution than the list thumbnail.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "thumbnailurl";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		String url = null;
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				url = cursor.getString(0);

				try {
					// The stored url is percent-encoded as ISO-8859-1 before it becomes a query
					// parameter, so its own '?' and '&' cannot split the proxy URL.
					String encodedUrl = URLEncoder.encode(url, "ISO-8859-1");
					Integer resizeWidth;

					try {
						// Example: a screenWidth of 360 gives max_width=720.
						resizeWidth = 2 * CategoryActivity.screenWidth;
					} catch(NumberFormatException ex) {
						Log.d("ImageUrl", "Couldn't parse CategoryActivity screenWidth, using default size of 800px width.");
						resizeWidth = 640;
					}

					// Result shape: the proxy base string from resources, then
					// "?max_width=<width>&url=<encoded url>".
					String result = context.getString(R.string.image_proxy_url) + "?max_width=" + resizeWidth.toString() + "&url=" + encodedUrl;
					return result;
				} catch (Exception ex) {
					//Fall back to the stored url
				}
				// Reached only when building the proxy URL threw; the raw stored url is returned
				// instead of null.
				return url;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		// Still null here when the row was missing or the outer query failed.
		return url;
	}
	
	/*
	 * Get video id from video row
	 */
	public String getVideoId(int _id) {
		// Returns the videoId column of the row, or null when the row is missing or the query
		// throws.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		String columnName = "videoId";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		String videoId = null;
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				videoId = cursor.getString(0);
				Log.d("getVideoId", "bye "+videoId);				
				return videoId;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{	
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return videoId;
		}
	
	/**
	 * Returns the videoSource column of the row, or null when the row is missing or the query
	 * throws.
	 */
	public String getVideoSource(int _id) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		String columnName = "videoSource";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;

		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		String videoSource = null;
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				videoSource = cursor.getString(0);
				Log.d("getVideoSource", "bye "+videoSource);				
				return videoSource;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{	
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return videoSource;
		}
	
	/*
	 * Get content type from video row
	 * @param _id database row id
	 * @return return type, null if data not valid
	 */
	public String getItemType(int _id) {
		// Returns the item_type column, or null when the row is missing or the query throws; no
		// check against the known types is made here.
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		String columnName = "item_type";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		String result = null;
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getString(0);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return result;
	}
	
	/**
	 * Writes 1 for true and 0 for false; countFavoritesByType and getFavorites both select
	 * favorited=1.
	 */
	public void setFavorite(int _id, boolean value)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		ContentValues values = new ContentValues();
		values.put("favorited", value ? 1 : 0);
		contentResolver.update(itemUri, values, null, null);
	}
	
	/**
	 * A value of 0 becomes 1 and the method returns true; any other value, including -1 for a
	 * missing row, becomes 0 and returns false.
	 */
	public boolean toggleFavorite(int itemId) {
		int favorited = getFavorited(itemId);
		Uri newUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		ContentValues values = new ContentValues();
		values.put("favorited", ((favorited == 0) ? 1 : 0));
		contentResolver.update(newUri, values, null, null);
		return favorited == 0;
	}
	
	public int getFavorited(int itemId)
	{
		int result = -1;
		// An id of -1 is answered with -1 without a query, so an item whose insert failed never
		// reaches the provider.
		if (itemId != -1) {
			Uri newUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
			String columnName = "favorited";
			String whereClause = null;
			String[] whereValue = null;
			String orderBy = null;
			Cursor cursor = contentResolver.query(newUri, new String[]{columnName}, whereClause, whereValue, orderBy);
			try {
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					return cursor.getInt(0);
					}
				}
			catch (Exception ex) {
				ex.printStackTrace();
				}
			finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Writes 1 for true and 0 for false to the liked column.
	 */
	public void setLike(int _id, boolean value) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		ContentValues values = new ContentValues();
		values.put("liked", ((value) ? 1 : 0));
		contentResolver.update(itemUri, values, null, null);
	}
	
	/**
	 * Returns the liked column, or -1 when the row is missing or the query throws.
	 */
	public int getLiked(int _id) {
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		String columnName = "liked";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[]{columnName}, whereClause, whereValue, orderBy );

		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int result = cursor.getInt(0);
				return result;
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return -1;
	}
	
	/**
	 * Returns the content_id column; a missing row or a failure gives the literal "undefined"
	 * rather than null.
	 */
	public String getContentId(int itemId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(itemId));
		String columnName = "content_id";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor itemsCursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);

		try {
			if (itemsCursor != null && itemsCursor.getCount() > 0) {
				itemsCursor.moveToFirst();
				return itemsCursor.getString(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
		}
		return "undefined";
	}
	
	/**
	 * Lookup by content id through the content URI alone, with no where clause; returns the first
	 * item_Id or -1. insertItem relies on this for duplicate urls.
	 */
	public int getItemId(String contentId)
	{
		Uri itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT, contentId);
		String columnName = "item_Id";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);

		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return -1;
	}
	
	//Returns the resized thumbnail url, the stored url if it can't be encoded, or null if not found.
	public String getThumbnailUrl(int _id) {
		// Builds a proxy URL for the list thumbnail; unlike getImageUrl the request width is the
		// fixed 400 written in the string below.
		Uri  itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		String columnName = "thumbnailurl";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy);
		String url = null;
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				url = cursor.getString(0);
				
				try {
					String encodedUrl = URLEncoder.encode(url, "ISO-8859-1");
					Integer resizeWidth;
					
					try {
						resizeWidth = Integer.valueOf(CategoryActivity.screenWidth);
					} catch(NumberFormatException ex) {
						Log.d("ImageUrl", "Couldn't parse CategoryActivity screenWidth, using default size of 320px width.");
						resizeWidth = 320;
					}
					
					// Result shape: the proxy base string, then "?width=400&url=<encoded url>".
					String result = context.getString(R.string.image_proxy_url) + "?width=400&url=" + encodedUrl;
					return result;
				} catch (Exception ex) {
					//Fall back to the stored url
				}
				// Reached only when encoding or building the proxy URL threw; the raw stored url
				// is returned.
				return url;
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return url;
	}
	
	/**
	 * Returns the stored thumbnailurl unchanged, with no proxy wrapping; for an image group this
	 * is the JSON array text checked by validateData.
	 */
	public String getOriginalThumbnailUrl(int _id) {
		Uri  itemUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, Integer.toString(_id));
		String columnName = "thumbnailurl";
		String whereClause = null;
		String[] whereValue = null;
		String orderBy = null;
		Cursor cursor = contentResolver.query(itemUri, new String[] {columnName}, whereClause, whereValue, orderBy );
		String url = null;
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				url = cursor.getString(0);
				return url;
			}
				
		}
		
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return url; 
	}
	
	/*
	 * @return -1 if url not found in DB
	 */
	public int getItemIdFromUrl(String url)
	{
		// Same query as getItemIdByUrl: first item_Id whose link equals the quoted url, or -1.
		Uri newUri = DatabaseProvider.CONTENT_URI_ITEMS;
		String[] projection = new String[] { "item_Id" };
		String whereClause = "link=" + DatabaseUtils.sqlEscapeString(String.valueOf(url));
		Cursor itemsCursor = contentResolver.query(newUri, projection, whereClause, null, null);
		try {

			if (itemsCursor != null && itemsCursor.getCount() > 0) {
				itemsCursor.moveToFirst();
				return itemsCursor.getInt(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
		}

		return -1;
	}
	
	/*
	 * @return -1 if not found in DB
	 */
	public int getItemIdFromVideoId(String videoId)
	{
		// First item_Id whose videoId equals the quoted id, or -1; a null id is searched as the
		// text "null".
		Uri newUri = DatabaseProvider.CONTENT_URI_ITEMS;
		String[] projection = new String[] { "item_Id" };
		String whereClause = "videoId=" + DatabaseUtils.sqlEscapeString(String.valueOf(videoId));
		Cursor itemsCursor = contentResolver.query(newUri, projection, whereClause, null, null);
		try {

			if (itemsCursor != null && itemsCursor.getCount() > 0) {
				itemsCursor.moveToFirst();
				return itemsCursor.getInt(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
		}

		return -1;
	}
	
	/**
	 * Returns the newest pubdate stored for the category, or 0 when the category has no rows or
	 * the query fails.
	 */
	public long getLastDateTimeByCategory(String category)
	{
		Uri newUri = DatabaseProvider.CONTENT_URI_ITEMS;
		String[] projection = new String[] { "pubdate" };
		String whereClause = "category = ?";
		String[] whereValue = new String[] { String.valueOf(category) };
		// The LIMIT is appended to the sort clause because the resolver query call has no separate
		// limit argument; only the newest row comes back.
		String sortOrder = "pubdate DESC LIMIT 1";
		Cursor categoryCursor = contentResolver.query(newUri, projection, whereClause, whereValue, sortOrder);
		try {
			if (categoryCursor != null && categoryCursor.moveToFirst())
				return categoryCursor.getLong(0);
		} catch (Exception ex) {
			ex.printStackTrace();		
		}
		finally {
			if (categoryCursor != null && !categoryCursor.isClosed())
				categoryCursor.close();
		}
		return 0;
	}
	
	/**
	 * Collects News category items whose html or thumbnail is still null, up to the limit carried
	 * in the URI, and splits their ids into the two arrays indexed by the COLUMN_ constants.
	 */
	public Integer[][] getUndownloaded(int limit)
	{
		Uri newUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_UNDOWNLOADED_ITEMS, Integer.toString(limit));
		String[] projection = new String[] { "item_Id", "html", "thumbnail" };
		String whereClause = "category = 'News'";
		// Rows come back ordered by category priority first and newest pubdate second, so both id
		// arrays keep that order; clearPriorities resets the priority used here.
		String sortOrder = "categories_items.priority ASC, items.pubdate DESC";
		Cursor categoryCursor = contentResolver.query(
				newUri,
				projection,
				whereClause,
				null,
				sortOrder);
		try {

			// A null cursor throws here; the catch then leads to the null return below instead of
			// empty arrays.
			int _idIndex = categoryCursor.getColumnIndex("item_Id");
			int articleIndex = categoryCursor.getColumnIndex("html");
			int thumbnailIndex = categoryCursor.getColumnIndex("thumbnail");
					
			ArrayList<Integer> undownloadedArticles = new ArrayList<Integer>();
			ArrayList<Integer> undownloadedThumbnails = new ArrayList<Integer>();

			while (categoryCursor.moveToNext()) {
				// A row missing both html and thumbnail is added to both arrays.
				if (categoryCursor.isNull(articleIndex))
					undownloadedArticles.add(Integer.valueOf(categoryCursor.getInt(_idIndex)));
				if (categoryCursor.isNull(thumbnailIndex))
					undownloadedThumbnails.add(Integer.valueOf(categoryCursor.getInt(_idIndex)));
			}
			// Example: rows 4 (no html), 5 (no thumbnail) and 6 (neither) give {{4, 6}, {5, 6}}.
			return new Integer[][] { 
					undownloadedArticles.toArray(new Integer[undownloadedArticles.size()]),
					undownloadedThumbnails.toArray(new Integer[undownloadedThumbnails.size()])
			};
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			if (categoryCursor != null && !categoryCursor.isClosed())
				categoryCursor.close();
		}
		return null;
	}
	
	/**
	 * Adds one categories row; enabled is stored as 1 or 0.
	 */
	public void insertCategory(String name, boolean enabled, String url) {
		Uri newUri = DatabaseProvider.CONTENT_URI_CATEGORIES;
		int enabledInt = enabled ? 1 : 0;

		ContentValues values = new ContentValues(3);
		values.put("name", name);
		values.put("enabled", enabledInt);
		values.put("url", url);

		contentResolver.insert(newUri, values);
	}

	/**
	 * Returns a NewsItem holding only the id and content id of the newest row in the category, or
	 * null when the category is empty or the query fails; every other field is left unset.
	 */
	public NewsItem getLatestItemByCategory(String category) {
		Uri newUri = DatabaseProvider.CONTENT_URI_ITEMS;
		String[] projection = new String[] { "item_Id", "content_id"};
		String whereClause = "category = ?";
		String[] whereValue = new String[] { String.valueOf(category) };
		String sortOrder = "pubdate DESC LIMIT 1";
		Cursor categoryCursor = contentResolver.query(newUri, projection, whereClause, whereValue, sortOrder);
		NewsItem item = null;
		try {
			if (categoryCursor != null && categoryCursor.getCount() > 0) 
			{
				item = new NewsItem();
				categoryCursor.moveToFirst();
				item.setId(categoryCursor.getInt(0));
				item.setContentId(categoryCursor.getString(1));
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (categoryCursor != null && !categoryCursor.isClosed())
				categoryCursor.close();
			}
		return item;
	}
				
	/**
	 * Shared reader behind the public getItems and getFavorites. The selection is extended with an
	 * optional pubdate bound and passed as raw SQL with no bound arguments, so callers must quote
	 * any values they put into it.
	 */
	private ArrayList<NewsItem> getItems(Uri contentUri, int limit, int offset, Context context, String selection, long maxPubDate, boolean orderByTime) {
		String logString = "Get items, selection=" + selection + " Limit=" + limit + " Offset=" + offset + " MaxPubDate=" + maxPubDate;
		Log.d("DatabaseHandler",logString);
		Uri newUri = contentUri;
		String[] projection = new String[] { "item_Id", "title", "description", 
				"link", "item_type", "pubdate", "thumbnail", 
				"thumbnailurl", "thumbnailWidth", "thumbnailHeight", "category",
				"sourceId", "sourceUrl", "sourceImage", 
				"sourceName", "read", "item_type", 
				"reportFlag", "videoId", "duration", "videoSource", "video_type",
				"viewed", "item_category", "content_id"};
		
		
		String sortOrder;
		// Without time ordering the rows are sorted by category only, which is how POPULAR lists
		// are read.
		if (!orderByTime)
			sortOrder = "items.category LIMIT " + limit;
		else
			sortOrder = "items.pubdate DESC "+" LIMIT " + limit;
		
		// Example: limit 20, offset 40 and time ordering give "items.pubdate DESC  LIMIT 20 OFFSET
		// 40".
		if (offset > 0)
			sortOrder = sortOrder + " OFFSET " + offset; 
		
		if (maxPubDate > 0) {
			// The date bound is joined to an existing selection with AND, or becomes the whole
			// selection when there is none.
			if (selection != null && selection.length() > 0)
				selection += " AND ";
			else
				selection = "";
			Log.d("DatabaseHandler", "Max pub date=" + maxPubDate);
			selection += ("pubdate");
			// Only a negative offset selects the newer-than branch. The offset check above never adds a
			// negative offset to the sort clause, so such a call pages from the top.
			if (offset < 0) {
				selection += " > ";
			} else {
				selection += " <= ";  
			}
			// Example: selection "item_type='news'", maxPubDate 1000 and offset 0 give
			// "item_type='news' AND pubdate <= '1000'".
			selection += "'" + maxPubDate + "'";
		}

		Log.d("DatabaseHandler","Query condition, selection=" + selection + " sortOrder=" + sortOrder + " maxPubDate=" + maxPubDate);
		
		Cursor itemsCursor = contentResolver.query(newUri, projection, selection, null, sortOrder);
		ArrayList<NewsItem> itemList = new ArrayList<NewsItem>();
		
		try {

			// A null or empty cursor returns the empty list, never null.
			if (itemsCursor != null && itemsCursor.getCount() > 0) {

				int _idIndex = itemsCursor.getColumnIndex("item_Id");
				int titleIndex = itemsCursor.getColumnIndex("title");
				int descriptionIndex = itemsCursor.getColumnIndex("description");
				int urlIndex = itemsCursor.getColumnIndex("link");
				int typeIndex = itemsCursor.getColumnIndex("item_type");
				int dateIndex = itemsCursor.getColumnIndex("pubdate");
				int thumbnailUrlIndex = itemsCursor.getColumnIndex("thumbnailurl");
				int imageWidthIndex = itemsCursor.getColumnIndex("thumbnailWidth");
				int imageHeightIndex = itemsCursor.getColumnIndex("thumbnailHeight");
				int categoryIndex = itemsCursor.getColumnIndex("category");
				int sourceIdIndex = itemsCursor.getColumnIndex("sourceId");
				int sourceUrlIndex = itemsCursor.getColumnIndex("sourceUrl");
				int sourceImageIndex = itemsCursor.getColumnIndex("sourceImage");
				int sourceNameIndex = itemsCursor.getColumnIndex("sourceName");
				int readIndex = itemsCursor.getColumnIndex("read");
				int reportIndex = itemsCursor.getColumnIndex("reportFlag");
				int videoIdIndex = itemsCursor.getColumnIndex("videoId");
				int videoSourceIndex = itemsCursor.getColumnIndex("videoSource");
				int videoTypeIndex = itemsCursor.getColumnIndex("video_type");
				int durationIndex = itemsCursor.getColumnIndex("duration");
				int viewedIndex = itemsCursor.getColumnIndex("viewed");
				int itemCategoryIndex = itemsCursor.getColumnIndex("item_category");
				int contentIdIndex = itemsCursor.getColumnIndex("content_id");

				// The position after moveToNext is 0-based, so at most limit rows are examined;
				// rows skipped below still use up that count, so the list can hold fewer than
				// limit items.
				while (itemsCursor.moveToNext() && itemsCursor.getPosition() < limit) {
					int report_flag = itemsCursor.getInt(reportIndex);

					// Reported rows are left out of every list.
					if (report_flag != 1) {
						
						String item_type = itemsCursor.getString(typeIndex);
						// Facebook and Twitter rows are kept whether or not they have a thumbnail
						// url.
						if (item_type.equals(NewsItemTypeEnum.FACEBOOK.getType()) || item_type.equals(NewsItemTypeEnum.TWITTER.getType())) {
							//Fall through
						}
						else {
							// A null item_type reaches equals above and throws; the outer catch
							// then ends the loop and the items gathered so far are returned.
							String thumbNailUrl = itemsCursor.getString(thumbnailUrlIndex);

							//Ignore non-news entries without a thumbnail
							if (item_type.equals(NewsItemTypeEnum.NEWS.getType()) == false && (thumbNailUrl == null || thumbNailUrl.length() == 0))
								continue;
						}
						Log.d("loadnew", "item date="+itemsCursor.getLong(dateIndex));
						NewsItem item = new NewsItem();
						item.setId(itemsCursor.getInt(_idIndex));
						item.setType(itemsCursor.getString(typeIndex));

						// Rows with an empty type are skipped even after passing the thumbnail
						// check.
						if (item.getType() != null && item.getType().length() != 0) {
							item.setTitle(itemsCursor.getString(titleIndex));
							item.setDescription(itemsCursor.getString(descriptionIndex));
							item.setUrl(itemsCursor.getString(urlIndex));
							long dateLong = itemsCursor.getLong(dateIndex);
							item.setDate(dateLong);
							// Both the raw millisecond date and its formatted string are set, so
							// callers can sort by one and show the other.
							String dateString = TimeUtils.millisecondsToDateString(dateLong);
							item.setDateString(dateString);
							item.setThumbnailUrl(itemsCursor.getString(thumbnailUrlIndex));
							item.setImageWidth(itemsCursor.getInt(imageWidthIndex));
							item.setImageHeight(itemsCursor.getInt(imageHeightIndex));
							item.setCategory(itemsCursor.getString(categoryIndex));
							item.setSourceId(itemsCursor.getString(sourceIdIndex));
							item.setSourceUrl(itemsCursor.getString(sourceUrlIndex));
							item.setSourceImage(itemsCursor.getString(sourceImageIndex));
							item.setSourceName(itemsCursor.getString(sourceNameIndex));
							item.setReadState(itemsCursor.getInt(readIndex));
							item.setReportFlag(itemsCursor.getInt(reportIndex));
							item.setVideoId(itemsCursor.getString(videoIdIndex));
							item.setVideoSource(itemsCursor.getString(videoSourceIndex));
							item.setVideoType(itemsCursor.getString(videoTypeIndex));
							item.setDuration(itemsCursor.getInt(durationIndex));
							item.setViewedState(itemsCursor.getInt(viewedIndex));
							item.setItemCategory(itemsCursor.getString(itemCategoryIndex));
							item.setContentId(itemsCursor.getString(contentIdIndex));
							itemList.add(item);
							Log.d("DatabaseHandler","Found item, pubdate=" + itemsCursor.getLong(dateIndex) + " title=" + itemsCursor.getString(titleIndex) + " type=" + itemsCursor.getString(typeIndex));
						}
					}
				}
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
			}
		return itemList;
	}
	
	/**
	 * Public list query over all items. A POPULAR category switches to category ordering and drops
	 * the date bound; without a content type no selection is built, so the category is not used as
	 * a filter at all.
	 */
	public ArrayList<NewsItem> getItems(String category, String contentType, int limit, int offset, Context context, long maxPubDate) {
		Uri newUri = DatabaseProvider.CONTENT_URI_ITEMS;
		String selection = "";
		boolean orderByTime = true;
		if (category != null && category.equals(NewsItemCategoryEnum.POPULAR.getString()))
		{
			orderByTime=false;
			maxPubDate = 0;
		}
		if (contentType != null)
		{
			// getSelection calls category.equals, so a non-null contentType needs a non-null
			// category.
			selection = getSelection(category, contentType);		
		}
		return getItems(newUri, limit, offset, context, selection, maxPubDate, orderByTime);
	}
	
	/**
	 * Maps a tab name to a SQL filter on item_type, video_type or duration; an unknown name gives
	 * no type filter. For POPULAR a category condition is then added on its own or joined with
	 * AND.
	 */
	private String getSelection(String category, String contentType) {
		String selection = "";

		if (contentType.equals("Music Videos")) {
			selection = "item_type='video' AND video_type='mv'";
		}
		else if (contentType.equals("News")) {
			selection = "item_type='news'";
		}
		else if (contentType.equals("Live Performances")){
			selection = "item_type='video' AND video_type='live'";	
		}
		else if (contentType.equals("Long Videos")){
			// Example: a 25-minute video has duration 1500, which passes the 1200 bound; 1199 does
			// not.
			selection = "item_type='video' AND duration>=1200";	
		}
		else if (contentType.equals("Showcuts")){
			selection = "item_type='video' AND video_type='cuts'";	
		}
		else if (contentType.equals("Pictures")){
			// The parentheses keep the OR from escaping any AND added after it for POPULAR.
			selection = "(item_type='image' OR item_type='image_group')";	
		}
		else if (contentType.equals("Fancams")){
			selection = "item_type='video' AND video_type='fancam'";	
		}
		if (category.equals(NewsItemCategoryEnum.POPULAR.getString()))
		{
			if (selection != "")
				selection = selection + " AND category='" + NewsItemCategoryEnum.POPULAR.getString() + "' ";
			else
				selection = "category='" + NewsItemCategoryEnum.POPULAR.getString() + "' ";
		}
		return selection;
	}
	
	/**
	 * Favorites in newest-first order, with no date bound because 0 is passed as maxPubDate.
	 */
	public ArrayList<NewsItem> getFavorites(String contentType, int limit, int offset, Context context) {
		Uri newUri = DatabaseProvider.CONTENT_URI_ITEMS;

		//Default case for no selection, i.e. contentType==null
		String selection = "favorited=1";
		// The image tab also picks up image groups; every other type matches only itself, quoted
		// with sqlEscapeString.
		if (contentType != null) {
			selection += " AND ";

			//Special case, IMAGE and IMAGE_GROUP is contained in IMAGE TAB
			if (contentType.equals(NewsItemTypeEnum.IMAGE.getType()))
				selection += " (item_type=" + DatabaseUtils.sqlEscapeString(contentType) + " OR item_type=" + DatabaseUtils.sqlEscapeString(NewsItemTypeEnum.IMAGE_GROUP.getType()) + ")";
			else
				selection += "item_type=" + DatabaseUtils.sqlEscapeString(contentType);
		}

		return getItems(newUri, limit, offset, context, selection, 0, true);
	}
	
	/**
	 * Returns one flag per category row ordered by category_Id, true when enabled is non-zero;
	 * null when the cursor is null or the read fails.
	 */
	public boolean[] getCategoryBooleans() {
		boolean[] editedCategoriesList = null;
		Uri newUri = DatabaseProvider.CONTENT_URI_CATEGORIES;
		String[] projection = new String[] { "enabled" };
		String whereClause = null;
		String[] whereValue = null;
		String sortOrder = "category_Id";
		Cursor categoryCursor = contentResolver.query(
				newUri,
				projection,
				whereClause,
				whereValue,
				sortOrder);
		if (categoryCursor == null)
		{
			if (categoryCursor != null && !categoryCursor.isClosed())
				categoryCursor.close();
			return null;
		}
		try {

			// The array is sized from the row count and filled by cursor position, so index i is
			// the i-th category by id.
			editedCategoriesList = new boolean[categoryCursor.getCount()];
			int enabledIndex = categoryCursor.getColumnIndex("enabled");

			while (categoryCursor.moveToNext()) {
				if (categoryCursor.getInt(enabledIndex) == 0) {
					editedCategoriesList[categoryCursor.getPosition()] = false;
				} else
					editedCategoriesList[categoryCursor.getPosition()] = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			if (categoryCursor != null && !categoryCursor.isClosed())
				categoryCursor.close();
		}

		return editedCategoriesList;
	}

	/**
	 * Returns urls in row 0 and names in row 1, each ordered by category_Id; a null cursor gives a
	 * 2 by 0 array and a failure gives null.
	 */
	public String[][] getEnabledCategories() {
		String[][] editedCategoriesList = null;
		Uri newUri = DatabaseProvider.CONTENT_URI_ENABLED_CATEGORIES;
		String[] projection = new String[] { "url", "name" };
		String whereClause = null;
		String[] whereValue = null;
		String sortOrder = "category_Id";
		Cursor categoryCursor = contentResolver.query(
				newUri,
				projection,
				whereClause,	
				whereValue,
				sortOrder);
		
		try {
			if (categoryCursor == null) {
				editedCategoriesList = new String[2][0];
				return editedCategoriesList;
			}
			
			int urlIndex = categoryCursor.getColumnIndex("url");
			int nameIndex = categoryCursor.getColumnIndex("name");

			editedCategoriesList = new String[2][categoryCursor.getCount()];
			while (categoryCursor.moveToNext()) {
				editedCategoriesList[0][categoryCursor.getPosition()] = categoryCursor.getString(urlIndex);
				editedCategoriesList[1][categoryCursor.getPosition()] = categoryCursor.getString(nameIndex);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			if (categoryCursor != null && !categoryCursor.isClosed())
				categoryCursor.close();
		}

		return editedCategoriesList;
	}
	
	/**
	 * Finds the category by name through the URI path and writes enabled as 1 or 0.
	 */
	public void setCategoryEnabled(String categoryName, boolean value) {
		ContentValues values = new ContentValues(1);
		if (value)
			values.put("enabled", 1);
		else
			values.put("enabled", 0);

		Uri uri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_CATEGORY_BY_NAME, categoryName);
		contentResolver.update(uri, values, null, null);
	}
	
	/**
	 * Resets the priority of every relationship row of the category to 80; getUndownloaded sorts
	 * on this priority.
	 */
	public void clearPriorities(String category)
	{
		Uri newUri = DatabaseProvider.CONTENT_URI_RELATIONSHIPS;
		ContentValues values = new ContentValues(1);
		values.put("priority", 80);
		String where = "categoryName=?";
		String[] selectionArgs = new String[] {category};
		contentResolver.update(newUri, values, where, selectionArgs);
	}
	/**
	 * Seeds the categories table from three parallel resource arrays that must have the same
	 * length; index i of each describes one category and a default of 0 inserts it disabled.
	 */
	public void addCategoriesFromXml() {

		try {

			String[] categoryNames = context.getResources().getStringArray(R.array.category_names);
			String[] categoryUrls = context.getResources().getStringArray(R.array.catergory_rss_urls);
			int[] categoryBooleans = context.getResources().getIntArray(R.array.category_default_booleans);

			for (int i = 0; i < categoryNames.length; i++) {
				boolean enabled = true;
				if (categoryBooleans[i] == 0)
					enabled = false;

				insertCategory(categoryNames[i], enabled, categoryUrls[i]);
			}
		} catch (NullPointerException ex) {

		}
	}

	/**
	 * Treats the database as created when the category flags can be read and have a first element.
	 * An empty table yields a zero-length array, so the [0] write throws, the catch sets false,
	 * and the method also runs the category query twice.
	 */
	public boolean isCreated() {
		boolean created = false;
		try {
			if (getCategoryBooleans() == null) {
				created = false;
			} else {
				getCategoryBooleans()[0] = true;
				created = true;
			}
		} catch (Exception ex) {
			created = false;
		}

		return created;
	}

	/**
	 * Must be called before anything else; the context is kept for resource access and its
	 * resolver for every database call.
	 */
	public DatabaseHandler(Context context) {
		this.context = context;
		contentResolver = context.getContentResolver();
	}
	
	//Get total items count
	public int getTotalItemsCount() {
		int result = 0;
		Uri newUri = DatabaseProvider.CONTENT_URI_ITEMS;
		Cursor itemsCursor = contentResolver.query(newUri, null, null, null, null);
				
		if (itemsCursor == null)
		{
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
			return result;
		}
		try {
			result = itemsCursor.getCount();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
		}
		return result;
	}
	
	//Calculate the amount of items user has read (in DatabaseProvider News DB)
	public int getReadItemsCount() {
		int result = 0;
		
		//offset Count
		int offsetCount = 20;
		
		//Get last Timestamp for the specified offset Count
		long timestamp = getOffsetItemPubDate(offsetCount);
		
		Uri newUri = DatabaseProvider.CONTENT_URI_ITEMS;
		
		String[] projection = new String[] { "link" };
		// Example: with 50 items, the 21st newest has pubdate T, and this counts read rows with
		// pubdate >= T, which spans about 21 items or more when pubdates tie.
		String whereClause = "read= 1" + " AND " + 
				"pubdate>=" + timestamp;

		Cursor itemsCursor = contentResolver.query(newUri, projection, whereClause, null, null);
		if (itemsCursor == null)
		{
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
			return result;
		}
		try {
			result = itemsCursor.getCount();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
		}
		return result;

	}
	
	//Get the last timestamp for the given database offset
	private long getOffsetItemPubDate(int offsetCount)
	{	
		long timestamp = 0;
		
		//Get last Timestamp for the specified offset Count
		Uri mUri = DatabaseProvider.CONTENT_URI_ITEMS;
		String[] projection = new String[] { "pubdate"};
		String sortOrder = "items.pubdate DESC LIMIT 1" + " OFFSET " + offsetCount;
		Cursor itemsCursor = contentResolver.query(mUri, projection, null, null, sortOrder);
		
		try {
			itemsCursor.moveToFirst();
			// With fewer rows than offsetCount + 1, moveToFirst returns false and getLong throws,
			// which sends control to the fallback below.
			return itemsCursor.getLong(0);
		}
		catch (Exception ex) {
			long dateToday = new Date().getTime();
			
			//News Item is 24 Hours old
			timestamp = dateToday - (24 * 60 * 60 * 1000);
		}
		finally 
		{
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
		}
		return timestamp;
	}
	
	/**
	 * True when a private chat room row exists with this user id; false for a null cursor, no
	 * match or a failure.
	 */
	public boolean isFriend(int to) {
		Uri newUri = DatabaseProvider.CONTENT_URI_CHAT_ROOMS;
		String[] projection = new String[] { "roomId",
				"isPrivateMessage", "userId" };
		// The id is an int, so splicing it into the clause cannot add other SQL text.
		String whereClause = "isPrivateMessage= 1 AND " + 
				"userId=" + to;
		Cursor itemsCursor = contentResolver.query(newUri, projection, whereClause, null, null);
		
		if (itemsCursor == null)
		{
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
			return false;
		}
		try {
			if (itemsCursor.getCount() > 0)
				return true;
			else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (itemsCursor != null && !itemsCursor.isClosed())
				itemsCursor.close();
		}
		return false;
	}
	
	/*******************************************************
	 * Chat Class
	 *******************************************************/
	
	public Uri insertChatUser(String userName, String userAvatar) {
		Uri newUri = DatabaseProvider.CONTENT_URI_CHAT_USERS;
		ContentValues values = new ContentValues();
		values.put("userName", userName);
		values.put("userAvatar", userAvatar);
		
		Uri result = contentResolver.insert(newUri, values);
		return result;
	}
	
	public Uri insertChatRoom(String roomName, int roomUserCount, String roomLastMessage, int userId, int isPrivate, String roomDatetime) {
		Uri newUri = DatabaseProvider.CONTENT_URI_CHAT_ROOMS;
		ContentValues values = new ContentValues();
		values.put("roomName", roomName);
		values.put("roomUserCount", roomUserCount);
		values.put("roomLastMessage", roomLastMessage);
		// The userId argument is stored as roomCreatorId.
		values.put("roomCreatorId", userId);
		values.put("isPrivateMessage", isPrivate);
		values.put("roomDatetime", roomDatetime);
		
		Uri result = contentResolver.insert(newUri, values);
		Log.d("chat_room","inserted new room into db: " + result);
		return result;
	}
	
	/**
	 * Inserts one message tied to a room id and a sender id; quote is stored as an int.
	 */
	public Uri insertChatMessage(int roomId, int senderId, String text, int quote, String attachment) {
		Uri newUri = DatabaseProvider.CONTENT_URI_CHAT_MESSAGES;
		ContentValues values = new ContentValues();
		values.put("roomId", roomId);
		values.put("senderId", senderId);
		values.put("messageText", text);
		values.put("messageQuote", quote);
		values.put("messageAttachment", attachment);
		
		Uri result = contentResolver.insert(newUri, values);
		return result;
	}

	/**
	 * Lists chat rooms newest id first, limited by the count in the sort clause; type 2 selects
	 * private rooms and any other value selects public ones. Returns null rather than an empty
	 * list when nothing matches.
	 */
	public ArrayList<ChatThreadItem> getChatRooms(int type, int limit, int offset) {
		Uri newUri = DatabaseProvider.CONTENT_URI_CHAT_ROOMS;
		String[] projection = new String[] { "roomId",
				"roomName", "roomUserCount",
				"roomLastMessage", "isPrivateMessage",
				"roomDatetime", "userId",
				"userName", "userAvatar" };
		
		String sortOrder = "chat_rooms.roomId DESC LIMIT " + limit;
		String whereClause;
		if (type == 2)
			whereClause = "isPrivateMessage = 1";
		else
			whereClause = "isPrivateMessage = 0";
		
		Cursor cursorRooms = contentResolver.query(newUri, projection, whereClause, null, sortOrder);
		
		try {

			if (cursorRooms != null && cursorRooms.getCount() > 0) {
				ArrayList<ChatThreadItem> chatThreads = new ArrayList<ChatThreadItem>();
				
				int idColIndex = cursorRooms.getColumnIndex("roomId");
				int nameColIndex = cursorRooms.getColumnIndex("roomName");
				int userCountColIndex = cursorRooms.getColumnIndex("roomUserCount");
				int lastMessageColIndex = cursorRooms.getColumnIndex("roomLastMessage");
				int dateTimeColIndex = cursorRooms.getColumnIndex("roomDatetime");
				int userIdColIndex = cursorRooms.getColumnIndex("userId");
				int userNameColIndex = cursorRooms.getColumnIndex("userName");
				int userAvatarColIndex = cursorRooms.getColumnIndex("userAvatar");

				while (cursorRooms.moveToNext()) {

					int id = cursorRooms.getInt(idColIndex);
					String name = cursorRooms.getString(nameColIndex);
					int userCount = cursorRooms.getInt(userCountColIndex);
					String lastMessage = cursorRooms.getString(lastMessageColIndex);
					String dateTime = cursorRooms.getString(dateTimeColIndex);
					int userId = cursorRooms.getInt(userIdColIndex);
					String userName = cursorRooms.getString(userNameColIndex);
					String userAvatar = cursorRooms.getString(userAvatarColIndex);
					ChatThreadItem thread = new ChatThreadItem();
					thread.id = String.valueOf(id);
					thread.title = name;
					// isPrivate comes from the requested type, not from the row, matching the
					// where clause above.
					thread.isPrivate = type == 2;
					thread.datetime = dateTime;
					// A room with no stored last message keeps a null lastMessage, so callers must
					// check it before reading the text.
					if (lastMessage != null) {
						thread.lastMessage = new ChatThreadMessageItem();
						thread.lastMessage.message = lastMessage;
					}
					thread.user = new ChatUserItem();
					thread.user.userId = String.valueOf(userId);
					thread.user.userName = userName;
					thread.user.avatarUrl = userAvatar;
					chatThreads.add(thread);
				}
				return chatThreads;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursorRooms != null && !cursorRooms.isClosed())
				cursorRooms.close();
		}

		return null;
	}

	public void updateChatRoomWithNewMessage(ChatThreadItem thread) {
		Uri newUri = DatabaseProvider.CONTENT_URI_CHAT_ROOMS;
		ContentValues values = new ContentValues(3);
		// Rows are matched by the room id taken from thread.id and spliced into the clause as
		// text.
		String whereClause = "roomId=" + thread.id;
		contentResolver.update(newUri, values, whereClause, null);
	}
	
	/*******************************************************
	 * Lyric Class
	 *******************************************************/
	public Uri insertLyricsAlbum(String albumId, String coverImgUrl, String albumTitle, String year, String month, int tracks, String datetime) {
		// Inserts one album row; the cover url goes into the column spelled "alubmCover", which
		// getLyricsAlbums reads back under the same name.
		Uri newUri = DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS;
		ContentValues values = new ContentValues();
		values.put("albumId", albumId);
		values.put("alubmCover", coverImgUrl);
		values.put("albumTitle", albumTitle);
		values.put("albumYear", year);
		values.put("albumMonth", month);
		values.put("albumTracks", tracks);
		values.put("albumDatetime", datetime);
		
		Uri result = contentResolver.insert(newUri, values);
		Log.d("lyric_album", "inserted new album into db: " + result);
		return result;
	}
	
	//get update datetime of a specific lyric album
	public String getLyricAlbumUpdateTime(String albumId) {
		// Returns the stored datetime of the first album row with this id, or null when none
		// exists or the query fails.
		Uri newUri = DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS;
		String[] projection = new String[] { "albumDatetime" };
		String whereClause = "albumId = ?";
		String[] whereValue = new String[] { albumId };
		Cursor cursorAlbums = contentResolver.query(newUri, projection, whereClause, whereValue, null);
		try {

			if (cursorAlbums != null && cursorAlbums.getCount() > 0) {
				cursorAlbums.moveToNext();
				int datetimeColIndex = cursorAlbums.getColumnIndex("albumDatetime");
				String datetime = cursorAlbums.getString(datetimeColIndex);
				return datetime;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursorAlbums != null && !cursorAlbums.isClosed())
				cursorAlbums.close();
		}
		return null;
	}
	
	public ArrayList<LyricAlbumItem> getLyricsAlbums() {
		// Reads every album into LyricAlbumItem objects, or returns null when there are none.
		Uri newUri = DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS;
		String[] projection = new String[] { "albumId",
				"alubmCover", "albumTitle",
				"albumYear", "albumMonth",
				"albumTracks", "albumDatetime" };
		// Newest first: year, then month, both compared as numbers.
		String sortOrder = "CAST(lyrics_albums.albumYear AS INTEGER) DESC, CAST(lyrics_albums.albumMonth AS INTEGER) DESC ";
		Cursor cursorAlbums = contentResolver.query(newUri, projection, null, null, sortOrder);
		
		try {
			
			if (cursorAlbums != null && cursorAlbums.getCount() > 0) {
				ArrayList<LyricAlbumItem> updateList = new ArrayList<LyricAlbumItem>();
				
				int idColIndex = cursorAlbums.getColumnIndex("albumId");
				int coverColIndex = cursorAlbums.getColumnIndex("alubmCover");
				int titleColIndex = cursorAlbums.getColumnIndex("albumTitle");
				int yearColIndex = cursorAlbums.getColumnIndex("albumYear");
				int monthColIndex = cursorAlbums.getColumnIndex("albumMonth");
				int tracksColIndex = cursorAlbums.getColumnIndex("albumTracks");
				int datetimeColIndex = cursorAlbums.getColumnIndex("albumDatetime");
				
				while (cursorAlbums.moveToNext()) {
					String id = cursorAlbums.getString(idColIndex);
					String coverImgUrl = cursorAlbums.getString(coverColIndex);
					String title = cursorAlbums.getString(titleColIndex);
					String year = cursorAlbums.getString(yearColIndex);
					String month = cursorAlbums.getString(monthColIndex);
					int tracks = cursorAlbums.getInt(tracksColIndex);
					String updateTime = cursorAlbums.getString(datetimeColIndex);
					LyricAlbumItem album = new LyricAlbumItem();
					album.id = id;
					album.coverImgUrl = coverImgUrl;
					album.title = title;
					album.year = year;
					album.month = month;
					album.tracks = tracks;
					album.updateTime = updateTime;
					updateList.add(album);
				}
				return updateList;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursorAlbums != null && !cursorAlbums.isClosed())
				cursorAlbums.close();
		}

		return null;
	}
	
	//delete specific album 
	public void deleteLyricsAlbum(String albumId) {
		// Deletes only album rows; tracks and lyric texts are removed by deleteLyricsTracks and
		// deleteLyricsContents.
		Uri newUri = DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS;
		String whereClause = "albumId=?";
		String[] whereValue = new String[] { albumId };
		int result = contentResolver.delete(newUri, whereClause, whereValue);
		Log.d("lyric_album", "deleted " + albumId + " album from db: " + result);
	}
	
	//insert new track
	public Uri insertLyricsTrack(String trackId, String track, String title, String duration, String videoId, String albumId) {
		// Inserts one track; the sequence number and duration are stored as strings, as given.
		Uri newUri = DatabaseProvider.CONTENT_URI_LYRICS_TRACKS;
		ContentValues values = new ContentValues();

		values.put("trackId", trackId);
		values.put("trackSeq", track);
		values.put("trackTitle", title);
		values.put("trackDuration", duration);
		values.put("trackVideoId", videoId);
		values.put("albumId", albumId);
		  
		Uri result = contentResolver.insert(newUri, values);
		Log.d("lyric_track", "inserted new track into db: " + result);
		return result;
	}
	
	//get all tracks of 1 specific album
	public ArrayList<LyricTrackItem> getLyricsTracksByAlbumId(String albumId) {
		// Queries the album URI with the album id appended, while also filtering on albumId as a
		// bound argument; returns null rather than an empty list when no tracks match.
		Uri newUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS, albumId);
		String[] projection = new String[] { "trackId",
				"trackSeq", "trackTitle",
				"trackDuration", "trackVideoId" };
		String whereClause = "albumId = ?";
		String[] whereValue = new String[] { String.valueOf(albumId) };
		Cursor cursorTracks = contentResolver.query(newUri, projection, whereClause, whereValue, null);
		
		try {
			
			if (cursorTracks != null && cursorTracks.getCount() > 0) {
				ArrayList<LyricTrackItem> trackList = new ArrayList<LyricTrackItem>();
				
				int idColIndex = cursorTracks.getColumnIndex("trackId");
				int seqColIndex = cursorTracks.getColumnIndex("trackSeq");
				int titleColIndex = cursorTracks.getColumnIndex("trackTitle");
				int durationColIndex = cursorTracks.getColumnIndex("trackDuration");			
				int videoIdColIndex = cursorTracks.getColumnIndex("trackVideoId");			
				
				while (cursorTracks.moveToNext()) {
					String id = cursorTracks.getString(idColIndex);
					String track = cursorTracks.getString(seqColIndex);
					String title = cursorTracks.getString(titleColIndex);
					String duration = cursorTracks.getString(durationColIndex);
					String videoId = cursorTracks.getString(videoIdColIndex);
					LyricTrackItem trackItem = new LyricTrackItem();
					trackItem.id = id;
					trackItem.track = track;
					trackItem.title = title;
					trackItem.duration = duration;
					trackItem.videoId = videoId;
					
					trackList.add(trackItem);
				}
				return trackList;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursorTracks != null && !cursorTracks.isClosed())
				cursorTracks.close();
		}

		return null;
	}
	
	//get count of all tracks of one specific album
	public int countLyricsTracksByAlbumId(String albumId) {
		// Counts track rows for the album through the tracks URI, returning 0 for a null cursor.
		int result = 0;
		Uri newUri = DatabaseProvider.CONTENT_URI_LYRICS_TRACKS;
		String[] projection = new String[] { "albumId"};

		String whereClause = "albumId = ? ";
		String[] whereValue = new String[] { albumId };
		
		Cursor cursorTracks = contentResolver.query(newUri, projection, whereClause, whereValue, null);
		if (cursorTracks == null)
		{
			if (cursorTracks != null && !cursorTracks.isClosed())
				cursorTracks.close();
			return result;
		}
		try {
			result = cursorTracks.getCount();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursorTracks != null && !cursorTracks.isClosed())
				cursorTracks.close();
		}

		return result;
	}
	
	//delete all tracks of a specific album
	public void deleteLyricsTracks(String albumId) {
		// Deletes every track row of the album and logs the number removed.
		Uri newUri = DatabaseProvider.CONTENT_URI_LYRICS_TRACKS;
		String whereClause = "albumId=?";
		String[] whereValue = new String[] { albumId };
		int result = contentResolver.delete(newUri, whereClause, whereValue);
		Log.d("lyric_track", "deleted " + albumId + " tracks from db: " + result);
	}
	
	//insert new content
	public Uri insertLyricsContent(String lang, String lyric, String trackId) {
		// Inserts one lyric text for a track in the given language.
		Uri newUri = DatabaseProvider.CONTENT_URI_LYRICS_CONTENTS;
		ContentValues values = new ContentValues();

		values.put("lyricLang", lang);
		values.put("lyricContent", lyric);
		values.put("trackId", trackId);
		  
		Uri result = contentResolver.insert(newUri, values);
		Log.d("lyric_content", "inserted new content into db: " + result);
		return result;
	}
	
	//get all contents of a specific tracks
	public List<LyricContentItem> getLyricsContentByTrackId(String trackId) {
		// Queries the tracks URI with the track id appended and a matching trackId filter; returns
		// each language and text pair, or null when none exist.
		Uri newUri = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_LYRICS_TRACKS, trackId);
		String[] projection = new String[] {"lyricLang", "lyricContent" };
		String whereClause = "trackId = ?";
		String[] whereValue = new String[] { String.valueOf(trackId) };
		Cursor cursorContents = contentResolver.query(newUri, projection, whereClause, whereValue, null);
		
		try {
			
			if (cursorContents != null && cursorContents.getCount() > 0) {
				List<LyricContentItem> contentList = new ArrayList<LyricContentItem>();
				
				int langColIndex = cursorContents.getColumnIndex("lyricLang");
				int lyricsColIndex = cursorContents.getColumnIndex("lyricContent");
				
				while (cursorContents.moveToNext()) {
					String lang = cursorContents.getString(langColIndex);
					String lyrics = cursorContents.getString(lyricsColIndex);
					LyricContentItem contentItem = new LyricContentItem();
					contentItem.lang = lang;
					contentItem.content = lyrics;
					
					contentList.add(contentItem);
				}
				return contentList;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursorContents != null && !cursorContents.isClosed())
				cursorContents.close();
		}

		return null;
	}
		
	/**
	 * Deletes every lyric text stored for the track and logs the number removed.
	 */
	public void deleteLyricsContents(String trackId) {
		Uri newUri = DatabaseProvider.CONTENT_URI_LYRICS_CONTENTS;
		String whereClause = "trackId=?";
		String[] whereValue = new String[] { trackId };
		int result = contentResolver.delete(newUri, whereClause, whereValue);
		Log.d("lyric_content", "deleted " + trackId + " contents from db: " + result);
	}
	
	/**
	 * Rebuilds CommonItem objects from the stored JSON text of each official music video row;
	 * returns null when the table is empty.
	 */
	public Vector<CommonItem> getOfficialMVs() {
		Uri newUri = DatabaseProvider.CONTENT_URI_OFFICIAL_MVS;
		String[] projection = new String[] {"mvId", "mvJson" };
		Cursor cursorMVs = contentResolver.query(newUri, projection, null, null, null);
		
		try {
			
			if (cursorMVs != null && cursorMVs.getCount() > 0) {
				int mvJsonColIndex = cursorMVs.getColumnIndex("mvJson");
				Vector<CommonItem> mvList = new Vector<CommonItem>();
				
				while (cursorMVs.moveToNext()) {
					String json = cursorMVs.getString(mvJsonColIndex);
					JSONObject obj = null;
					try {
						obj = new JSONObject(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}					
					CommonItem item = new CommonItem(obj);
					mvList.add(item);
				}
				return mvList;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (cursorMVs != null && !cursorMVs.isClosed())
				cursorMVs.close();
		}

		return null;
	}
	
	/**
	 * Stores the video id and its raw JSON text; getOfficialMVs parses the JSON again on read.
	 */
	public Uri insertOfficialMV(String videoId, String json) {
		Uri newUri = DatabaseProvider.CONTENT_URI_OFFICIAL_MVS;
		ContentValues values = new ContentValues();

		values.put("mvId", videoId);
		values.put("mvJson", json);
		  
		Uri result = contentResolver.insert(newUri, values);
		Log.d("lyric_album", "inserted new official mv into db: " + result);
		return result;
	}

	
}
