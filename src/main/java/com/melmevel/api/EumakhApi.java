/*
 * Builds request URLs for a remote JSON web API, calls it through EumakhHttp or Apache HttpClient,
 * and unwraps each reply to the object or array under its "result" key. The API covers feeds,
 * news, merchandise, tweets, videos, chat, ads and lyrics. Every get() call goes through
 * createUrl, which builds the query string from mutable instance fields set by the setters,
 * getFeeds, getNewsItemByUrl and getMerchandise. Those fields persist on the instance, so a value
 * set for one request is also sent with later ones. Reports, popularity tracking, ad clicks and
 * notification updates run off the calling thread and only log their outcome. Named analytics
 * events run on EventTrackThread, and a newer event of the same name cancels an older one that is
 * still waiting.
 */
package com.melmevel.api;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.accesscontrol.UserAccessControl;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.UserAccount;

import io.segment.android.Analytics;
import io.segment.android.models.EventProperties;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EumakhApi {
	/**
	 * Read from the application once, at class load. Endpoint names are concatenated straight onto
	 * it with no separator inserted.
	 */
	public static String API_URL = EumakhApplication.getApiEndpoint();
	/**
	 * Static and mutable, so setApiKey on any instance changes the key every instance and
	 * background task sends from then on.
	 */
	public static String API_KEY = EumakhApplication.getContext().getResources().getString(R.string.api_key);
	
	// Tracking endpoints
	private static final String EVENT_TRACK_ENDPOINT = "e";
	/**
	 * Posted to by popularityTrack; the TRACK_TYPE_* and TRACK_ACTION_* values below become its
	 * "type" and "action" parameters.
	 */
	private static final String TRACK_ENDPOINT = "track";
	public static final String TRACK_TYPE_AD = "ad";
	public static final String TRACK_TYPE_FEED = "feed";
	public static final String TRACK_TYPE_CHAT = "chat";
	public static final String TRACK_TYPE_MERCHANDISE = "merchandise";
	public static final String TRACK_ACTION_CLICK = "click";
	public static final String TRACK_ACTION_FAVORITE = "favorite";
	public static final String TRACK_ACTION_SHARE = "share";
	public static final String TRACK_ACTION_SPENT = "spent";
	/**
	 * sendReport appends "/" and the URL-encoded item id to this path.
	 */
	private static final String REPORT_ENDPOINT = "feed/item";
	private static final String MERCHANDISE_ENDPOINT = "merchandise";
	private static final String TWEET_ENDPOINT = "tweet";

	// Other endpoints
	private static final String EUMAKH_AD_ENDPOINT = "mobilead";
	public static final String CHAT_ENDPOINT = "chat";
	public static final String CHAT_USER_ENDPOINT = "user";
	private static final String LYRICS_ENDPOINT = "lyrics";

	// POST parameters
	private static final String POST_USER_PARAMS_AVATAR_KEY_NAME = "image";

	// Event infos for each thread to track
	// Key is event name
	private static HashMap<String, EventTrackThread> eventTrackers = new HashMap<String, EventTrackThread>();
	
	/**
	 * Per-instance channel id taken from resources. It is used in createUrl's query, in the path
	 * of getVideos and getOfficialMV, and lowercased in getLyricsAlbumList.
	 */
	private String CHANNEL = EumakhApplication.getContext().getResources().getString(R.string.eumakh_channel_id); 
	/**
	 * Sent by the chat, upload and event-tracking calls; getGrantedAccess and the ad calls send
	 * the package name instead.
	 */
	private final String APP_ID = EumakhApplication.getContext().getResources().getString(R.string.app_id);
	
	/**
	 * When non-null, createUrl adds it as "&type=" for every endpoint, after the feed-only
	 * GROUPED_TYPE, so one feed URL can carry two type parameters.
	 */
	private String FEED_FILTER = null; // News filter
	/**
	 * createUrl adds "&mode=" only when the mode is not "popular".
	 */
	private String MODE = "popular";
	private String TIME = "all";
    private String VIDEO_FILTER = "all";
    
    /**
     * OFFSET and LIMIT are sent only when greater than zero, so zero leaves the server's default
     * paging.
     */
    private int OFFSET = 0;
    private int LIMIT = 0;
    
    /**
     * Set by getNewsItemByUrl and never cleared here, so every later get() on the same instance
     * also carries "&url=".
     */
    private String newsUrl = null;
    
    /**
     * An empty string means the date bound is left out of the URL.
     */
    private String MIN_DATE = "";
    private String MAX_DATE = "";
    
	/**
	 * DURATION is sent only when it is not "all"; SUBTITLES adds "&subs=true" only when true.
	 */
	private String DURATION = "all";
	private boolean SUBTITLES = false;
	/**
	 * Sent only with the merchandise endpoint, and sent there even when it is 0.
	 */
	private int pageNum = 0;
	/**
	 * Sent only with the feed endpoint, and only when non-null and non-empty.
	 */
	private String GROUPED_TYPE = null;
	private String HAPPYCARD_TYPE = null;
	/**
	 * No method in this class changes it, so every feed request carries "&ad=1".
	 */
	private boolean GET_ADS = true;
	
	/**
	 * Writes the static key, so the change is shared by all instances rather than just this one.
	 */
	public EumakhApi setApiKey(String api_key) {
		API_KEY = api_key;
		return this;
	}
	
	public EumakhApi setChannel(String channel) {
		CHANNEL = channel;
		return this;
	}

	/**
	 * Returns only base URL plus endpoint, with no query string; POST callers add path segments
	 * and send parameters in the body.
	 */
	public String createBaseUrl(String endpoint) {
		return API_URL + endpoint;
	}
	
	/**
	 * Always starts with api_key, channel, filter and time, then adds optional parameters from the
	 * instance fields. With defaults and endpoint "feed" this yields API_URL +
	 * "feed?api_key=K&channel=C&filter=all&time=all&ad=1", plus "&extra=true" when access allows
	 * it and "&lang=" when a language is set. Only newsUrl is encoded; every other value is
	 * inserted as it stands.
	 */
	private URL createUrl(String endpoint) throws MalformedURLException {
		// base url
		String url = API_URL + endpoint + "?api_key=" + API_KEY + "&channel=" + CHANNEL + "&filter=" + VIDEO_FILTER + "&time=" + TIME;
		
		// Note: String is immutable. Replace the reference string to the string object with new content 
		if (MODE != "popular") {
			url = url + "&mode=" + MODE;
		}
		
        if (newsUrl != null) {
            try {
    			// URLEncoder form-encodes a space as "+", so "+" is rewritten to "%20"; "a b"
    			// becomes "a%20b". If encoding fails, the URL continues without the url parameter.
    			url = url + "&url=" + URLEncoder.encode(newsUrl, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e1) {
            	e1.printStackTrace();
            }
        }
        
        if (OFFSET > 0) {
        	url = url + "&offset=" + OFFSET;
        }
        
        if (MIN_DATE != "") {
        	url = url + "&min_date=" + MIN_DATE;
        }
        
        if (MAX_DATE != "") {
        	url = url + "&max_date=" + MAX_DATE;
        }
        
        if (LIMIT > 0) {
        	url = url + "&limit=" + LIMIT;
        }
        
        if (!DURATION.equals("all")) {
        	url = url + "&duration=" + DURATION;
        }
        
        if (SUBTITLES) {
        	url = url + "&subs=true";
        }
        
        // Everything in this block applies only to the "feed" endpoint.
        if (endpoint.equals("feed")) {
        	// Use Extra content source if user has the granted access
    		String myEmail = UserAccount.getInstance().getUserEmail();
    		// forUser may return null, in which case the extra parameter is skipped.
    		UserAccessControl uac = UserAccessControl.forUser(myEmail);
    		
            if (uac != null && uac.canAccess("EXTRA_CONTENT_SOURCE")) {
            	url = url + "&extra=true";
            }
            
            if (GROUPED_TYPE != null && GROUPED_TYPE.length() > 0) {
            	url = url + "&type=" + GROUPED_TYPE;
            }
            
            if (HAPPYCARD_TYPE != null && HAPPYCARD_TYPE.length() > 0) {
            	url = url + "&happycard_type=" + HAPPYCARD_TYPE;
            }
            
            // Include ads in server response
            if (GET_ADS) {
                url = url + "&ad=1";
            }
            
            String lang = SettingsUtils.getInstance().getCurrentContentLanguage();
            if (lang != null) {
                url = url + "&lang=" + lang;
            }
        }
        
        // merchandise
        if (endpoint.equals("merchandise")) {
        	// The country comes from the device's current locale and can be an empty string when
        	// the locale has none.
        	Locale locale = EumakhApplication.getContext().getResources().getConfiguration().locale;
            String countryCode = locale.getCountry();
            url = url + "&country=" + countryCode;
        	
        	url = url + "&page=" + pageNum;
        	Log.d("merchandise url", url);

        }

		if (FEED_FILTER != null) {
			url = url + "&type=" + FEED_FILTER;
			Log.d("EumakhApi", "Popular Feed URL=" + url);
		}
		
        Log.d("EumakhApi", "CreateUrl = " + url);
        // A bad URL throws MalformedURLException, a subclass of IOException, so get() callers see
        // it as an IOException.
        return new URL(url);
	}
	
	/**
	 * Get feeds with type filter.
	 * @param video_filter
	 * @param feed_filter
	 * @param offset
	 * @param min_date
	 * @param max_date
	 * @param filter_type happy card type
	 * @param grouped_type_filter grouped type
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject getFeeds(String video_filter, String feed_filter, int offset, String min_date, String max_date, String filter_type, String grouped_type_filter) throws IOException, JSONException {
		// Dates and grouped type are cleared on every call so that values from an earlier call on
		// this instance are not sent again. TIME, LIMIT, newsUrl and FEED_FILTER are not reset.
		MIN_DATE = "";
		MAX_DATE = "";
		GROUPED_TYPE = "";
		MODE = feed_filter;
		OFFSET = offset;
		// A null happy card type is stored as-is; createUrl then omits it.
		HAPPYCARD_TYPE = filter_type;
		
		if (min_date != "") {
			MIN_DATE = min_date;
		}
		
		if (max_date != "") {
			MAX_DATE = max_date;
		}
		
		if (grouped_type_filter != null) {
			GROUPED_TYPE = grouped_type_filter;
		}
		
		// VIDEO_FILTER must be set before getFeed, because createUrl reads the fields when the
		// request is built.
		VIDEO_FILTER = video_filter;
		JSONObject result = getFeed();
		Log.d("getFeeds", "result = " + result);
		return result;
	}
	
	/**
	 * Passes "" for min_date and null for the happy card type, so neither is sent.
	 */
	public JSONObject getFeeds(String video_filter, String feed_filter, int offset, String max_date, String grouped_type) throws IOException, JSONException {
		return getFeeds(video_filter, feed_filter, offset, "", max_date, null, grouped_type);
	}
	
	/**
	 * The id goes into the path unencoded. Because get() uses createUrl, all of the instance's
	 * query parameters are appended too.
	 */
	public JSONObject getFeedItem(String feed_id) throws IOException, JSONException {
		String item_endpoint = "feed/item/" + feed_id;
		JSONObject result = get(item_endpoint).getJSONObject("result").getJSONObject("feed");
		return result;
	}
	
	/**
	 * Every endpoint fetched here inherits the instance's filters, paging, dates and newsUrl
	 * through createUrl.
	 */
	public JSONObject get(String endpoint) throws IOException, JSONException {
		return EumakhHttp.get(createUrl(endpoint));
	}
	
	/**
	 * Every caller passes a full URL built with createBaseUrl, with the parameters as a form-style
	 * string.
	 */
	private JSONObject post(String endpoint, String params) throws IOException, JSONException {
		return EumakhHttp.post(endpoint, params);
	}
	
	private JSONObject del(String endpoint) throws IOException, JSONException {
		return EumakhHttp.del(endpoint);
	}

	public JSONArray getNewsList() throws IOException, JSONException {
		JSONArray newslist = get("news").getJSONObject("result").getJSONArray("news");
		return newslist;
	}
	
	/**
	 * Call Eumakh API to receive specific news information.
	 * 
	 * @param newsid
	 * @return JSONObject with the news info.
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject getNewsItem(String newsid) throws IOException, JSONException {
		// The news id becomes a path segment without encoding.
		String news_endpoint = "news/" + newsid;
		JSONObject result = get(news_endpoint).getJSONObject("result").getJSONObject("news");
		return result;
	}
	
	/**
	 * Stores the URL so createUrl adds it, encoded, as "&url=". The recipe content type switches
	 * the endpoint to "recipe". contentType must be non-null, since equals is called on it.
	 */
	public JSONObject getNewsItemByUrl(String url, String contentType) throws IOException, JSONException {
		Log.d("EumakhApi", "Getting news by URL, url=" + url);
		this.newsUrl = url;
	    String NEWS_ENDPOINT = "news";
		if (contentType.equals(NewsItemTypeEnum.RECIPE.getType())) {
			NEWS_ENDPOINT = "recipe";
		}
		JSONObject result = get(NEWS_ENDPOINT).getJSONObject("result").getJSONObject("news");
		return result;
	}

	public JSONArray getImages() throws IOException, JSONException {
		JSONArray imageSet = get("images").getJSONObject("result").getJSONArray("images");
		return imageSet;
	}
	
	public JSONObject getFeed() throws IOException, JSONException {
		JSONObject feed = get("feed").getJSONObject("result");
		return feed;
	}
	
	public JSONArray getVideos() throws IOException, JSONException {
		JSONArray videos = get("channel/" + CHANNEL).getJSONObject("result").getJSONArray("videos");
		return videos;
	}
	
	/**
	 * Get merchandise products
	 * @param page page number
	 * @return merchandise products
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONArray getMerchandise(int page) throws IOException, JSONException {
		// Stored for createUrl, which adds country and page only for the merchandise endpoint.
		this.pageNum = page;
		JSONArray result = get(MERCHANDISE_ENDPOINT).getJSONObject("result").getJSONArray("products");
		Log.d("get_merchandise", "products=" + result);
		return result;
	}
	
	/**
	 * Get fan tweets
	 * @param offset
	 * @param limit
	 * @return tweets
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONArray getFanTweets(int offset, int limit) throws IOException, JSONException {
		// These setters change the instance. An offset or limit of 0 is omitted, and the values
		// stay for later get() calls.
		this.setOffset(offset);
		this.setLimit(limit);
		JSONArray tweets = get(TWEET_ENDPOINT).getJSONObject("result").getJSONArray("tweets");
		Log.d("get_fan_tweets", "tweets=" + tweets);
		return tweets;
	}
	
	/**
	 * Call Eumakh API to receive music videos.
	 * 
	 * @return JSONArray with the music videos information.
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONArray getOfficialMV(int offset, int limit) throws IOException, JSONException {
		// Builds its URL directly instead of through createUrl, so instance filters, dates and
		// newsUrl do not apply. filter, time and sort are fixed.
		StringBuilder sb = new StringBuilder();
		sb.append(API_URL);
		sb.append("channel/" + CHANNEL + "?api_key=");
		sb.append(API_KEY);
		sb.append("&filter=mv&time=all&sort=popular");
		
		// Offset and limit are sent together and only when offset is positive. Offset 0 with limit
		// 20 sends neither; offset 20 with limit 20 sends "&offset=20&limit=20".
		if (offset > 0) {
			sb.append("&offset=" + offset + "&limit=" + limit);
		}

		URL url = new URL(sb.toString());
		JSONArray videos = EumakhHttp.get(url).getJSONObject("result").getJSONArray("videos");
		return videos;
	}
	
	/**
	 * Each setter returns this for chaining. Its value stays on the instance for every later
	 * get().
	 */
	public EumakhApi setVideoFilter(String filter) {
		VIDEO_FILTER = filter;
		return this;
	}
	
	public EumakhApi setFeedFilter(String filter) {
		FEED_FILTER = filter;
		return this;
	}
	
	public EumakhApi setTime(String time) {
		this.TIME = time;
		return this;
	}
	
	public EumakhApi setOffset(int offset) {
        this.OFFSET = offset;
        return this;
    }

	public EumakhApi setLimit(int limit) {
        this.LIMIT = limit;
        return this;
    }

	public EumakhApi setDuration(String duration) {
		this.DURATION = duration;
		return this;
	}

	public EumakhApi setIncludeSubtitles(boolean includeSubs) {
		this.SUBTITLES = includeSubs;
		return this;
	}

	public EumakhApi setMode(String mode) {
        MODE = mode;
        return this;
    }
	
	/**
	 * Returns the keys under "permissions" whose value is true; {"A":true,"B":false} gives ["A"].
	 * Any caught failure returns null, which callers can tell apart from an empty list meaning
	 * nothing is granted. email must be non-null, because URLEncoder.encode throws
	 * NullPointerException, which is not caught here.
	 */
	public ArrayList<String> getGrantedAccess(String email) {
		ArrayList<String> permissions = new ArrayList<String>();
		String url_str = "";
		try {
			url_str = API_URL + "access?api_key=" + URLEncoder.encode(API_KEY, "UTF-8") + "&app=" + URLEncoder.encode(EumakhApplication.getContext().getPackageName(), "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8");
			URL url = new URL(url_str);
			JSONObject access = EumakhHttp.get(url).getJSONObject("permissions");
			Iterator<String> iterator = access.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// getBoolean throws JSONException for a value that is not a boolean. That is
				// caught below, and the whole result becomes null.
				if (access.getBoolean(key)) {
					permissions.add(key);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("EumakhApi", "The system does not support UTF-8 charset!");
			permissions = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e("EumakhApi", "Malformed URL: " + url_str);
			permissions = null;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("EumakhApi", "Unable to connect to server.");
			permissions = null;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("EumakhApi", "Unrecognized JSON response from server.");
			permissions = null;
		}
		
		return permissions;
	}
	
	/**
	 * Returns at once; the report is posted on a pool thread, and its outcome is only logged.
	 */
	public void sendReport(final String itemId) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					String url = createBaseUrl(REPORT_ENDPOINT); 
					url = url + "/" + URLEncoder.encode(itemId, "UTF-8");

					// The body starts with "&" and sends the key unencoded.
					String paramString = "&action=flag&api_key=" + API_KEY;
					JSONObject result = post(url, paramString);
					JSONObject meta = result.getJSONObject("meta");

					// Success is a "msg" of "ok" under "meta"; any other message is only logged.
					if (!meta.getString("msg").equals("ok")) {
		           		String errorMsg = meta.getString("msg");
		              	Log.d("EumakhApi", "report content id=" + itemId + " error, result: " + errorMsg);
		           	} else {
		           		Log.d("EumakhApi", "report content id=" + itemId + " completed.");
		           	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		ThreadPoolManager.startTask(task);
	}
	
	public void popularityTrackClick(String type, String id) {
		popularityTrack(type, TRACK_ACTION_CLICK, id, null);
	}	
	
	public void popularityTrackFeedFavorite(String id) {
		popularityTrack(TRACK_TYPE_FEED, TRACK_ACTION_FAVORITE, id, null);
	}
	
	public void popularityTrackFeedShare(String id) {
		popularityTrack(TRACK_TYPE_FEED, TRACK_ACTION_SHARE, id, null);
	}
	
	public void popularityTrackAdClick(String id) {
		popularityTrack(TRACK_TYPE_AD, TRACK_ACTION_CLICK, id, null);
	}
	
	/**
	 * The elapsed time is sent as its decimal string, for example 1500 becomes "1500".
	 */
	public void popularityTrackAdTimeSpent(String id, long time) {
		popularityTrack(TRACK_TYPE_AD, TRACK_ACTION_SPENT, id, "" + time);
	}
	
	/**
	 * Type: feed, ad, chat, merchandise
	 * Action: click, favorite, share, spent
	 */
	private void popularityTrack(final String type, final String action, final String id, final String value) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				String url = createBaseUrl(TRACK_ENDPOINT);
				String paramString = "type=" + type + "&action=" + action + "&id=" + id + "&api_key=" + EumakhApi.API_KEY;
				if (value != null && value.length() > 0) {
					paramString = paramString + "&value=" + value;
				}
				try {
					JSONObject result = post(url, paramString);
					if (result != null) {
			           	Log.d("EumakhApi", "Track " + paramString + " response: " + result);
			        }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		ThreadPoolManager.startTask(task);
	}
	
	/**
	 * Get Eumakh Ad information
	 *  
	 * @param userEmail
	 * @return JSONObject response
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject getEumakhAdInfo(String userEmail) throws IOException, JSONException {
		// userEmail must be non-null for URLEncoder.encode. The package name, not APP_ID, is sent
		// as app_id.
		String url = API_URL + EUMAKH_AD_ENDPOINT + "?api_key="+  API_KEY + "&email=" + URLEncoder.encode(userEmail, "UTF-8") + "&app_id=" + URLEncoder.encode(EumakhApplication.getContext().getPackageName(), "UTF-8");
		JSONObject result = EumakhHttp.get(new URL(url)).getJSONObject("result");
		return result;
	}

	/**
	 * Get Eumakh Ad list
	 *  
	 * @param userEmail
	 * @return JSONArray response
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONArray getNotices(String userEmail) throws IOException, JSONException {
		// Same parameters as getEumakhAdInfo on the "/list" sub-path; returns the array under
		// result.ads.
		String url = API_URL + EUMAKH_AD_ENDPOINT + "/list?api_key=" + API_KEY + "&email=" + URLEncoder.encode(userEmail, "UTF-8") + "&app_id=" + URLEncoder.encode(EumakhApplication.getContext().getPackageName(), "UTF-8");
		JSONArray result = EumakhHttp.get(new URL(url)).getJSONObject("result").getJSONArray("ads");
		return result;
	}
	
	/*
	 * Chat feature
	 */
	private String appendCommonChatParams(String url) throws UnsupportedEncodingException {
		return appendCommonChatParams(url, true);
	}
	
	/**
	 * Works on both query URLs and POST bodies. "&" is added unless the string ends in "?", so
	 * "user/x?" becomes "user/x?app_id=…" and "time_of_day=480" becomes
	 * "time_of_day=480&app_id=…". A null or empty input gives lastIndexOf -1 equal to length-1 -1,
	 * so no leading "&" is added.
	 */
	private String appendCommonChatParams(String url, boolean appendEmail) throws UnsupportedEncodingException {
		if (url == null) {
			url = "";
		}
		
		if (url.lastIndexOf("?") != url.length() - 1) {
			url = url + "&";
		}
		
		url = url + "app_id=" + APP_ID + "&api_key=" + API_KEY;
		
		if (appendEmail) {
			// The email is added only when the account has one.
			String userEmail = UserAccount.getInstance().getUserEmail();
			if (userEmail != null) {
				url = url + "&email=" + URLEncoder.encode(userEmail, "UTF-8");
			}
		}

		String lang = SettingsUtils.getInstance().getCurrentContentLanguage();
	    if (lang != null) {
	        url = url + "&lang=" + lang;
		}
	    
		return url;
	}
	
	/**
	 * params is the form body; common chat parameters are appended before posting, and the reply's
	 * "result" object is returned.
	 */
	public JSONObject postUser(String params) throws IOException, JSONException {
		String url = createBaseUrl(CHAT_USER_ENDPOINT);
		params = appendCommonChatParams(params);
		Log.d("post_user", "url=" + url + ", params=" + params);
		JSONObject response = EumakhHttp.post(url, params);
		Log.d("post_user", "response=" + response);
		JSONObject result = response.getJSONObject("result");
		return result;
	}
	
	public void updateNotificationTimeInThread(final int timeOfDay) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The time of day is sent together with the device's current time zone id.
				String params = "time_of_day=" + timeOfDay;
				// TimeZone.getDefault().getID() yields a zone id such as "America/New_York".
				params = params + "&timezone=" + TimeZone.getDefault().getID();
				Log.d("updateNotificationTime", "params=" + params);
				try {
					JSONObject response = postUser(params);
					Log.d("updateNotificationTime", response + "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		};
		ThreadPoolManager.startTask(task);
	}
	
	/**
	 * Posts the local file at avatarPath as the "image" part. The parameter list starts empty and
	 * postWithFileUpload fills it. Returns null on failure.
	 */
	public JSONObject updateUserAvatar(String avatarPath) {
		String url = createBaseUrl(CHAT_USER_ENDPOINT);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		List<NameValuePair> fileNameValuePair = new ArrayList<NameValuePair>();
		fileNameValuePair.add(new BasicNameValuePair(POST_USER_PARAMS_AVATAR_KEY_NAME, avatarPath));
		return postWithFileUpload(url, params, fileNameValuePair);
	}
	
	public JSONObject getUser(String userEmail) throws IOException, JSONException {
		String url = createBaseUrl(CHAT_USER_ENDPOINT);
		// The email goes into the path unencoded. The trailing "?" makes appendCommonChatParams
		// add no "&", and false keeps the email out of the query.
		url = url + "/" + userEmail + "?";
		url = appendCommonChatParams(url, false);
		JSONObject response = EumakhHttp.get(new URL(url));
		JSONObject result = response.getJSONObject("result");
	   	Log.d("get_user", "response=" + response);
	   	result = result.getJSONObject("user");
		return result;
	}

	public JSONArray getChats(int limit, int start, String filter) throws IOException, JSONException {
		String url = createBaseUrl(CHAT_ENDPOINT);
		// filter is inserted unencoded; paging uses limit and offset from start.
		url = url + "?limit=" + limit + "&offset=" + start + "&type=" + filter;
		url = appendCommonChatParams(url);
		Log.d("get_chat", "url=" + url);
		JSONObject response = EumakhHttp.get(new URL(url));
	   	Log.d("get_chat", "response=" + response);
		JSONArray result = response.getJSONObject("result").getJSONArray("chats");
		return result;
	}
	
	public JSONObject postChat(String params) throws IOException, JSONException {
		String url = createBaseUrl(CHAT_ENDPOINT);
		params = appendCommonChatParams(params);
		Log.d("create_chat", "url=" + url + ",params=" + params);
		JSONObject response = EumakhHttp.post(url, params);
	   	Log.d("create_chat", "response=" + response);
		JSONObject result = response.getJSONObject("result");
		return result;
	}

	public JSONObject postChat(List<NameValuePair> paramsAry, List<NameValuePair> fileNameValuePair) {
		String url = createBaseUrl(CHAT_ENDPOINT);
	   	return postWithFileUpload(url, paramsAry, fileNameValuePair);
	}
	
	public JSONArray getMyChats(int limit, int start) throws IOException, JSONException {
		JSONArray result = null;
		// The path uses the account's user id.
		String userId = UserAccount.getInstance().getUserId();
		String url = createBaseUrl(CHAT_USER_ENDPOINT);
		// The path is built from the account's user id, and a null id would appear as the text
		// "null".
		url = url + "/" + userId + "/chat?" + "limit=" + limit + "&offset=" + start;
		url = appendCommonChatParams(url);
		JSONObject response = EumakhHttp.get(new URL(url));
        Log.d("my_chats_response", "" + response);
        response = response.getJSONObject("result");
        result = response.getJSONArray("chats");
		return result;
	}
	
	public JSONArray getFriendsChats(int limit, int start) throws IOException, JSONException {
		JSONArray result = null;
		String userId = UserAccount.getInstance().getUserId();
		String url = createBaseUrl(CHAT_USER_ENDPOINT);
		// Uses the "friend" sub-path but reads the same "chats" key from the reply.
		url = url + "/" + userId + "/friend?" + "limit=" + limit + "&offset=" + start;
		url = appendCommonChatParams(url);
		JSONObject response = EumakhHttp.get(new URL(url));
		Log.d("GET_friend", "" + response);
		result = response.getJSONObject("result").getJSONArray("chats");
		return result;
	}

	public JSONArray getChatMessages(String id, int limit, int start) throws IOException, JSONException {
		JSONArray result = null;
		String url = createBaseUrl(CHAT_ENDPOINT);
		url = url + "/" + id + "?limit=" + limit + "&offset=" + start;
	    url = appendCommonChatParams(url);
		Log.d("GET_chat_messages", "url = " + url);
		JSONObject response = EumakhHttp.get(new URL(url));
		Log.d("GET_chat_messages", "response = " + response);
	    // Messages are nested under result.chat.messages.
	    result = response.getJSONObject("result").getJSONObject("chat").getJSONArray("messages");
		return result;
	}
	
	public JSONObject postChatMessage(String chatId, List<NameValuePair> paramsAry, List<NameValuePair> fileNameValuePair) {
		String url = createBaseUrl(CHAT_ENDPOINT);
		url = url + "/" + chatId;
		return postWithFileUpload(url, paramsAry, fileNameValuePair);
	}
	
    /**
     * Adds email, app_id, api_key and lang to the caller's list, so a list reused for a second
     * call carries those parts twice. Each file entry's value is a local file path sent as a
     * FileBody. A new DefaultHttpClient is made per call. Any exception is printed and null
     * returned, so callers must check for null.
     */
    public JSONObject postWithFileUpload(String url, List<NameValuePair> paramsAry, List<NameValuePair> fileNameValuePair) {
        String userEmail = UserAccount.getInstance().getUserEmail();
        paramsAry.add(new BasicNameValuePair("email", userEmail));
        paramsAry.add(new BasicNameValuePair("app_id", APP_ID));
        paramsAry.add(new BasicNameValuePair("api_key", API_KEY));
        
        String lang = SettingsUtils.getInstance().getCurrentContentLanguage();
        if (lang != null) {
            paramsAry.add(new BasicNameValuePair("lang", lang));
        }
        
        HttpClient httpClient = new DefaultHttpClient(); 
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);
        JSONObject result = null;
        
        try {
        	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            for (int i = 0; i < paramsAry.size(); i++) {
               	entity.addPart(paramsAry.get(i).getName(),
            			new StringBody(paramsAry.get(i).getValue()));
            }

            for (int i = 0; i < fileNameValuePair.size(); i++) {
               	entity.addPart(fileNameValuePair.get(i).getName(),
            		new FileBody(new File(fileNameValuePair.get(i).getValue())));
            }

            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            HttpEntity resEntity = response.getEntity();
            String responseStr = EntityUtils.toString(resEntity);
            Log.d("post_file_upload", responseStr);
            JSONObject jsonObject = new JSONObject(responseStr);
            jsonObject = jsonObject.getJSONObject("result");
            result = jsonObject;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return result;
    }
    
	/**
	 * URL is chat/{chatId}/report, or chat/{chatId}/{msgId}/report when msgId is non-null. Returns
	 * the whole response, not just "result".
	 */
	public JSONObject postChatMessageReport(String chatId, String msgId, String params) throws IOException, JSONException {
		String url = createBaseUrl(CHAT_ENDPOINT);
		url = url + "/" + chatId;
		if (msgId != null) {
			url = url + "/" + msgId;
		}
		url = url + "/report";

		params = appendCommonChatParams(params);
		Log.d("post_report", "url=" + url + ",params=" + params);
		JSONObject response = EumakhHttp.post(url, params);
	   	Log.d("post_report", "response=" + response);
	   	return response;
	}

	/**
	 * Same URL scheme as the report call, ending in "/delete", and it also returns the whole
	 * response.
	 */
	public JSONObject postChatDeleteMessage(String chatId, String msgId, String params) throws IOException, JSONException {
		String url = createBaseUrl(CHAT_ENDPOINT);
		url = url + "/" + chatId;
		if (msgId != null) {
			url = url + "/" + msgId;
		}
		url = url + "/delete";

		params = appendCommonChatParams(params);
		Log.d("post_delete", "url=" + url + ",params=" + params);
		JSONObject response = EumakhHttp.post(url, params);
	   	Log.d("post_delete", "response=" + response);
	   	return response;
	}
	
	/**
	 * Track an Eumakh ad click
	 */
	public void eumakhAdClick(final String id) {
		// Runs on an AsyncTask; the outcome is only logged.
		new EumakhAdClickTask().execute(id);
	}
	
	private class EumakhAdClickTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				String myEmail = UserAccount.getInstance().getUserEmail();
				// The URL ends in "?" while the parameters go in the POST body, so no query string
				// is added after it.
				String url = createBaseUrl(EUMAKH_AD_ENDPOINT) + "/" + params[0] + "?";
				String paramString = "email=" + URLEncoder.encode(myEmail, "UTF-8") + "&app_id=" + URLEncoder.encode(EumakhApplication.getContext().getPackageName(), "UTF-8") + "&api_key=" + EumakhApi.API_KEY;
				JSONObject result = post(url, paramString);
				JSONObject meta = result.getJSONObject("meta");
				if (!meta.getString("msg").equals("ok")) {
		       		String errorMsg = meta.getString("msg");
		           	Log.d("EumakhApi", "Eumakh ad click on " + params[0] + " response: " + errorMsg);
		        } else {
		        	Log.d("EumakhApi", "Eumakh ad click task complete, result=" + meta);
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}		
	}
    
	public JSONArray getLyricsAlbumList() throws IOException, JSONException {
		String url = API_URL + LYRICS_ENDPOINT + "/albums?api_key=" + API_KEY + "&channel=" + CHANNEL.toLowerCase();
		JSONArray result = EumakhHttp.get(new URL(url)).getJSONArray("result");
		return result;
	}
	
	public JSONObject getLyricsTrackList(String id) throws IOException, JSONException {
		String url = API_URL + LYRICS_ENDPOINT + "/album/" + id;
		JSONObject result = EumakhHttp.get(new URL(url)).getJSONObject("result");
		return result;
	}
	
	public JSONObject getLyricsContent(String id) throws IOException, JSONException {
		String url = API_URL + LYRICS_ENDPOINT + "/song/" + id;
		JSONObject result = EumakhHttp.get(new URL(url)).getJSONObject("result");
		return result;
	}

	/**
	 * One thread per tracked event. running is volatile so that eumakhTrack, on another thread,
	 * can cancel it and the change is seen.
	 */
	private class EventTrackThread extends Thread {
		// Will be marked invalid if repetitive track event occurs
		volatile boolean running = true;
		
		private String name;
		private EventProperties properties;

		public EventTrackThread(String name, EventProperties properties) {
			this.name = name;
			this.properties = properties;
		}
		
		@Override
		public void run() {
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				// Delay content views for 3 seconds. If a repetitive event track occurs meanwhile, this thread is cancelled
				if (name.equals("Viewed content")) {
					sleep(3000);
				}
				
				// A thread cancelled during its sleep sends nothing.
				if (running) {
					if (!Analytics.isInitialized()) {
						Analytics.initialize(EumakhApplication.getContext());
					}

					// Adds two entries to the caller's properties object, and they go both to
					// Analytics.track and into the POST body.
					properties.put("android_package", EumakhApplication.getContext().getResources().getString(R.string.app_id));
					properties.put("channel", EumakhApplication.getContext().getResources().getString(R.string.eumakh_channel_id));
					Analytics.track(name, properties);

					String url = createBaseUrl(EVENT_TRACK_ENDPOINT);
					String email = UserAccount.getInstance().getUserEmail();
					// The name goes into the body without encoding. An email of null is sent as
					// the text "null".
					String paramString = "name=" + name + "&email=" + URLEncoder.encode(String.valueOf(email), "UTF-8") + "&app_id=" + APP_ID + "&api_key=" + API_KEY;

					// Append properties
					Iterator<?> iterator = properties.keys();
					// Properties are joined as properties[key]=value with "&" between, values
					// unencoded, in the iterator's order; {"a":"1","b":"2"} gives
					// "&properties[a]=1&properties[b]=2".
					if (iterator.hasNext()) {
						paramString = paramString + "&";						
						while (iterator.hasNext()) {
							String key = (String) iterator.next();
							paramString = paramString + "properties[" + key + "]=" + properties.getString(key);
							if (iterator.hasNext()) {
								paramString = paramString + "&";						
							}
						}
					}

					JSONObject result = post(url, paramString);
					if (result != null) {
			           	Log.d("AnalyticsTrack", "Track event, params=" + paramString);
			        }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A fresh instance per call still shares eventTrackers, because the map is static.
	 */
	public static void track(String event) {
		EumakhApi eumakhApi = new EumakhApi();
		eumakhApi.eumakhTrack(event, new EventProperties());
	}
	
	public static void track(String event, EventProperties properties) {
		EumakhApi eumakhApi = new EumakhApi();
		eumakhApi.eumakhTrack(event, properties);
	}
	
	/**
	 * Clears the running flag of the last thread stored for this name, then stores and starts a
	 * new one. Only a thread still sleeping before its check is stopped. Two "Viewed content"
	 * events within 3 seconds send just the second. Entries are replaced, not removed.
	 */
	private void eumakhTrack(String name, EventProperties properties) {
		if (eventTrackers.containsKey(name)) {
			EventTrackThread eventTrackThread = eventTrackers.get(name);
			eventTrackThread.running = false;
		}

		EventTrackThread eventTracker = new EventTrackThread(name, properties);
		eventTrackers.put(name, eventTracker);
		eventTracker.start();
	}
	
}
