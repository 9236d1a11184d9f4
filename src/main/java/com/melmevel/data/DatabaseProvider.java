/*
 * Routes each content URI to a SQLite table through PATHS, TABLES and KEYS, three arrays indexed
 * by the matcher code, so a new URI needs an entry at the same index in all three. query, update
 * and delete add a "key = ?" clause for keyed codes; query also applies the enabled filter, the
 * undownloaded row limit and a trailing LIMIT taken from sortOrder. Inserting through the
 * by-category URI also writes a categories_items row. setupUriMatcher must have run, after
 * AUTHORITY is set, before any call reaches match.
 */
package com.melmevel.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's database behind DatabaseHandler. The URIs are assigned by EumakhApplication, which then calls setupUriMatcher.
 */
public class DatabaseProvider extends ContentProvider {
	/**
	 * Read by setupUriMatcher when the matcher is built, so it must be set first.
	 */
	public static String AUTHORITY;
	/**
	 * The provider's own methods route only through the matcher and never read these fields.
	 */
	public static Uri CONTENT_URI, CONTENT_URI_CATEGORIES, CONTENT_URI_ENABLED_CATEGORIES, CONTENT_URI_CATEGORY_BY_ID,
			CONTENT_URI_CATEGORY_BY_NAME, CONTENT_URI_ITEMS, CONTENT_URI_ITEMS_BY_CATEGORY, CONTENT_URI_ITEMS_BY_CONTENT,
			CONTENT_URI_ITEMS_FAVORITES, CONTENT_URI_UNDOWNLOADED_ITEMS, CONTENT_URI_RELATIONSHIPS, CONTENT_URI_LYRICS_ALBUMS,
			CONTENT_URI_LYRICS_TRACKS, CONTENT_URI_LYRICS_CONTENTS, CONTENT_URI_OFFICIAL_MVS, CONTENT_URI_CHAT_ROOMS,
			CONTENT_URI_CHAT_USERS, CONTENT_URI_CHAT_MESSAGES;

	// A URI's code is its index in PATHS, TABLES and KEYS.
	private static final int ITEMS_BY_CATEGORY = 2, UNDOWNLOADED = 4, ENABLED_CATEGORIES = 6;
	/**
	 * Example: "items/#" is code 1, with table "items" and key "item_Id", so items/42 selects rows
	 * where item_Id = ? with "42" bound.
	 */
	private static final String[] PATHS = { "items", "items/#", "items/category/*", "items/content/*", "items/undownloaded/#",
			"categories", "categories/enabled", "categories/name/*", "relationships", "lyrics/albums", "lyrics/albums/*",
			"lyrics/tracks", "lyrics/tracks/*", "lyrics/contents", "officialmvs" };
	// Table per code; an album's URI holds its tracks and a track's URI its lyrics.
	private static final String[] TABLES = { "items", "items", "items", "items",
			"items JOIN categories_items ON categories_items.itemId = items.item_Id", "categories", "categories", "categories",
			"categories_items", "lyrics_albums", "lyrics_tracks", "lyrics_tracks", "lyrics_contents", "lyrics_contents", "officialmvs" };
	// Column matched by the URI's last segment, if any.
	private static final String[] KEYS = { null, "item_Id", null, "content_id", null, null, null, "name", null, null, "albumId",
			null, "trackId", null, null };
	/**
	 * Case-insensitive and anchored at the end: group 1 is the count, group 3 the optional offset.
	 */
	private static final Pattern LIMIT = Pattern.compile("(?i)\\s*LIMIT\\s+(\\d+)(\\s+OFFSET\\s+(\\d+))?\\s*$");

	/**
	 * Static, shared by every provider instance; match needs it built.
	 */
	private static UriMatcher uriMatcher;
	/**
	 * Made in onCreate; each call then asks it for a readable or writable database.
	 */
	private SQLiteOpenHelper helper;

	public static void setupUriMatcher() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		for (int i = 0; i < PATHS.length; i++)
			uriMatcher.addURI(AUTHORITY, PATHS[i], i);
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// onCreate runs only when news.db is first created; an existing database keeps its
			// schema while the version stays 1 and onUpgrade does nothing.
			super(context, "news.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE items (item_Id INTEGER PRIMARY KEY AUTOINCREMENT, content_id TEXT, title TEXT, description TEXT, "
					+ "pubdate INTEGER, link TEXT, thumbnailurl TEXT, category TEXT, videoId TEXT, item_type TEXT, thumbnailWidth INTEGER, "
					+ "thumbnailHeight INTEGER, read INTEGER DEFAULT 0, sourceId TEXT, sourceUrl TEXT, sourceImage TEXT, sourceName TEXT, "
					+ "videoSource TEXT, video_type TEXT, duration INTEGER, viewed INTEGER DEFAULT 0, item_category TEXT, html BLOB, "
					+ "thumbnail BLOB, reportFlag INTEGER DEFAULT 0, favorited INTEGER DEFAULT 0, liked INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE categories (category_Id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, enabled INTEGER, url TEXT)");
			// Links items rows to category names; insert writes it for by-category URIs, and the
			// undownloaded query joins items with it.
			db.execSQL("CREATE TABLE categories_items (itemId INTEGER, categoryName TEXT, priority INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE lyrics_albums (albumId TEXT, alubmCover TEXT, albumTitle TEXT, albumYear TEXT, albumMonth TEXT, "
					+ "albumTracks INTEGER, albumDatetime TEXT)");
			db.execSQL("CREATE TABLE lyrics_tracks (trackId TEXT, trackSeq TEXT, trackTitle TEXT, trackDuration TEXT, trackVideoId TEXT, albumId TEXT)");
			db.execSQL("CREATE TABLE lyrics_contents (lyricLang TEXT, lyricContent TEXT, trackId TEXT)");
			db.execSQL("CREATE TABLE officialmvs (mvId TEXT, mvJson TEXT)");
			db.execSQL("CREATE TABLE chat_rooms (roomId TEXT, roomName TEXT, roomUserCount INTEGER, roomLastMessage TEXT, "
					+ "roomCreatorId TEXT, isPrivateMessage INTEGER, roomDatetime TEXT)");
			db.execSQL("CREATE TABLE chat_users (userId TEXT, userName TEXT, userAvatar TEXT)");
			db.execSQL("CREATE TABLE chat_messages (roomId TEXT, senderId TEXT, messageText TEXT, messageQuote TEXT, messageAttachment TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new Helper(getContext());
		return true;
	}

	private static int match(Uri uri) {
		int code = uriMatcher.match(uri);
		// UriMatcher gives NO_MATCH, which is -1, for any URI not added in setupUriMatcher.
		if (code < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}

	// A key URI adds "key = ?" with its last segment as the value.
	private static String where(int code, String selection) {
		// concatenateWhere ANDs the two parts in parentheses; with an empty selection only the key
		// clause remains.
		return KEYS[code] == null ? selection : DatabaseUtils.concatenateWhere(selection, KEYS[code] + " = ?");
	}

	private static String[] args(int code, Uri uri, String[] selectionArgs) {
		// The URI's value is appended last because the key clause is the last part of the
		// selection.
		return KEYS[code] == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		// The count is the URI's last segment, e.g. items/undownloaded/10 gives limit "10"; a
		// LIMIT at the end of sortOrder replaces it.
		String limit = code == UNDOWNLOADED ? uri.getLastPathSegment() : null;
		if (code == ENABLED_CATEGORIES)
			selection = DatabaseUtils.concatenateWhere(selection, "enabled = 1");
		// "LIMIT n [OFFSET m]" at the end of sortOrder becomes the limit "[m,]n".
		Matcher m = sortOrder == null ? null : LIMIT.matcher(sortOrder);
		// Example: "pubdate DESC LIMIT 20 OFFSET 40" gives limit "40,20" and leaves sortOrder as
		// "pubdate DESC".
		if (m != null && m.find()) {
			limit = m.group(3) == null ? m.group(1) : m.group(3) + "," + m.group(1);
			sortOrder = sortOrder.substring(0, m.start());
		}
		return helper.getReadableDatabase().query(TABLES[code], projection, where(code, selection),
				args(code, uri, selectionArgs), null, null, sortOrder, limit);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, and the returned URI then ends in -1.
		long id = db.insert(TABLES[code], null, values);
		if (code == ITEMS_BY_CATEGORY && id != -1) {
			ContentValues relationship = new ContentValues();
			relationship.put("itemId", id);
			relationship.put("categoryName", uri.getLastPathSegment());
			db.insert("categories_items", null, relationship);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		// A keyed URI narrows the update to its own rows; for other codes a null selection updates
		// every row of the table.
		return helper.getWritableDatabase().update(TABLES[code], values, where(code, selection), args(code, uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		// As in update, a null selection on an unkeyed URI deletes every row of the table.
		return helper.getWritableDatabase().delete(TABLES[code], where(code, selection), args(code, uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
