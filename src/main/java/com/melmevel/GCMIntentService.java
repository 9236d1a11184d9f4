/*
 * Receives GCM push messages, turns them into status-bar notifications, and passes registration
 * changes on to GCMServerUtilities. Chat pushes are parsed from JSON extras into a thread and its
 * author, and they open the chat thread on top of the category screen. Other pushes become a
 * NewsItem. Except for "feature" pushes, an item is dropped if already viewed, stored in the
 * database, and checked against the user's preferences before it is shown. Every notification uses
 * appId as its tag and 1 as its id, so a new push replaces the last one with the same appId. The
 * builder and the notification manager are instance fields reused across messages.
 */
package com.melmevel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.activity.WhatsNewActivity;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatUserItem;
import com.melmevel.resource.web.ImageDownloader;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.UserAccount;
import com.google.android.gcm.GCMBaseIntentService;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService{

    public static String TAG = "GCMIntentService";
    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mBuilder = null;
    
    public final static String FROM_NOTIFICATION = "fromNotification";
	// Sender id 
	public static String senderId = "YOUR_GCM_SENDER_ID";
	
	/**
	 * The sender id goes to the GCM base service, which registers the device under it.
	 */
	public GCMIntentService() {
		super(senderId);
		Log.d("GCMIntentService", "GCM Intent service started, senderId=" + senderId);
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.d("GCMIntentService", "onError =" + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d("onRecoverableError", errorId);
		// Returning false tells the base service not to retry the failed operation.
		return false;
	}
	
	@Override
	public void onMessage(Context context, Intent intent) {
		
		Bundle bundle = intent.getExtras();
		// A message without extras is ignored.
		if(bundle != null) {
			Log.d("GCMIntentService", "Received message from GCM, " + bundle);
			String type = bundle.getString("type");
			
			// The "type" extra picks the path: "chat" goes to createChatNotification, and for
			// video and news the pushed title is replaced by a localized one built around the
			// artist name.
			if(type.equals("chat")) {
				createChatNotification(bundle);
			}
			else {
				String appId = bundle.getString("appId");
				String title = bundle.getString("title");
				if (type.equals("video")) {
					title = String.format(getString(R.string.notification_video_title), getString(R.string.artist_name));
				}
				else if (type.equals("news")) {
					title = String.format(getString(R.string.notification_news_title), getString(R.string.artist_name));
				}
				String contentId = bundle.getString("id");
				String url = bundle.getString("url");
				String text = bundle.getString("text");
				String image = bundle.getString("image");
				String videoId = bundle.getString("videoId");
				// versionCode is only read on the "feature" path, where it is compared with the
				// installed versionName.
				String newVersionCode = bundle.getString("versionCode");
							
				// The same NewsItem is stored in the database and later handed to
				// ContentViewActivity, so its id must be set before the intent is built.
				NewsItem item = new NewsItem(bundle);
				item.setCategory(NewsItemCategoryEnum.POPULAR.getString());
				
				// Feature pushes skip the database and the preference checks entirely.
				if (!type.equals("feature")) {
	
					boolean bInsertSuccess = false;
					try {
						/* save into database for future loading */
						DatabaseHandler dbHandler = new DatabaseHandler(context);
						// A positive viewed count means the user has already seen this content, so
						// no notification is made.
						if(dbHandler.checkViewed(contentId)>0) {
							return;
						}
						// insertItem signals failure with -1. The row id is still copied into the
						// item either way.
						int rowId = dbHandler.insertItem(item);
						if(rowId > -1)
							bInsertSuccess = true;
						item.setId(rowId);
						if (type.equals("video")) {
							// The item must also be found again by its videoId, or by url for
							// news. Example: the insert returns 5 but getItemIdFromVideoId returns
							// -1, so the flag drops to false and the method returns.
							int itemId = dbHandler.getItemIdFromVideoId(videoId);
							if(itemId < 0) {
								Log.d("Notification_video", "insertion success, but video still doesn't exist");
								bInsertSuccess = false;
							}
						}
						else if(type.equals("news")){
							int itemId = dbHandler.getItemIdFromUrl(url);
							if(itemId < 0) {
								Log.d("Notification_news", "insertion success, but video still doesn't exist");
								bInsertSuccess = false;
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("GCMIntentService", "Add item to database error", e);
					}
					if(!bInsertSuccess)
						return;
					
					Log.i(TAG, "GCM Got new notification message title=" + title + " text=" + text);
					
					/* check user preference */
			 		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_file_name), Context.MODE_PRIVATE);
					// Both settings default to true, so a missing preference still allows the
					// notification. Types other than news and video are not gated here.
					if (type.equals(NewsItemTypeEnum.NEWS.getType())){
						if(!pref.getBoolean(getString(R.string.receive_news_noti_key), true))
							return;
					}
					else if (type.equals(NewsItemTypeEnum.VIDEO.getType())){
							if(!pref.getBoolean(getString(R.string.receive_video_noti_key), true))
								return;
					}
				}
								
				// Download a thumbnail sized for the large icon; the app icon is the fallback
				Bitmap largeIcon = null;
				// The app icon is decoded first so that a failed download still leaves a large
				// icon to use.
				Bitmap defaultLargeIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon);
				try {
					// Sizes come from getDimension as floats, so the query carries values such as
					// "width=64.0". The image address is encoded as one parameter of the query.
					URL thumbnailUrl = new URL(context.getString(R.string.image_proxy_url) + "?url=" +URLEncoder.encode(image, "UTF-8")+
			               "&width="+context.getResources().getDimension(android.R.dimen.notification_large_icon_width) +
			               "&height="+context.getResources().getDimension(android.R.dimen.notification_large_icon_height));
					Log.v(TAG, "GCM getting large thumbnail url=" + thumbnailUrl);
					// Any failure while encoding, building the URL or downloading is caught, which
					// leaves largeIcon null.
					largeIcon = ImageDownloader.getImageBitmap(thumbnailUrl);
				} catch(Exception e) {
					Log.e(TAG, "GCM get large thumbnail error " + e.getMessage(), e);
				}                          

				// Auto-cancel removes the notification once it is tapped.
				mBuilder =
				        new NotificationCompat.Builder(this)
				        .setSmallIcon(R.drawable.icon)
				        .setContentTitle(title)
				        .setContentText(text)
				        .setAutoCancel(true);
			       
				if(largeIcon != null)
					mBuilder.setLargeIcon(largeIcon);
				else
					mBuilder.setLargeIcon(defaultLargeIcon);
				          
				// Creates an explicit intent for an Activity in your app
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				     	        
				// CategoryActivity is always the bottom of the back stack, so Back from the opened
				// screen returns to it.
				Intent categoryIntent = new Intent(this, CategoryActivity.class);	     	        
				stackBuilder.addParentStack(CategoryActivity.class);
				stackBuilder.addNextIntent(categoryIntent);
				
				// Video and news open ContentViewActivity with a one-item list and the
				// notification launcher type.
				if (type.equals("video") || type.equals("news")) {
					Intent resultIntent = new Intent(this, ContentViewActivity.class);
					ArrayList<NewsItem> items = new ArrayList<NewsItem>();
					items.add(item);
					resultIntent.putExtra(ContentViewActivity.EXTRA_FEEDS_ITEMS, items);
					resultIntent.putExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, ContentViewActivity.CONTENT_LAUNCHER_TYPE_NOTIFICATION);
				     	        
			        // Adds the Intent that starts the Activity to the top of the stack
			        // Gets a PendingIntent containing the entire back stack
					stackBuilder.addParentStack(ContentViewActivity.class);
					stackBuilder.addNextIntent(resultIntent);
				}
				else if (type.equals("feature")) {
					//get package info to check if local app version is same as push noti content
					PackageInfo pInfo = null;
					try {
						pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// If the pushed version matches the installed versionName, WhatsNewActivity
					// opens. Otherwise the pushed url is opened with ACTION_VIEW. Other types open
					// only CategoryActivity.
					if (newVersionCode.equals(pInfo.versionName)) {
						Intent resultIntent = new Intent(this, WhatsNewActivity.class);
						
						stackBuilder.addParentStack(WhatsNewActivity.class);
						stackBuilder.addNextIntent(resultIntent);
					}
					else {
						Intent resultIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						stackBuilder.addNextIntent(resultIntent);
					}
				}				
				
				// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so
				// the tap carries the newest push's extras.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);

				Log.d("GCMIntentService", "Received notification, showing notification");
				
				// The manager is fetched once and then kept for later messages.
				if(mNotificationManager == null)
					mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancelling and re-posting under the same tag and id replaces the earlier
				// notification for this appId.
				mNotificationManager.cancel(appId, 1);
				 mNotificationManager.notify(appId, 1, mBuilder.build());
			}
		}
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("GCMIntentService", "onRegistered=" + registrationId);
		// The new registration id is passed to the server helper. onUnregistered mirrors this for
		// removal.
		GCMServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d("GCMIntentService", "onUnregistered=" + registrationId);
		GCMServerUtilities.unregister(context, registrationId);
	}
	
    /**
     * chat_info and msg_by arrive as JSON strings. If either fails to parse, the method returns
     * without a notification.
     */
    private void createChatNotification(Bundle bundle)
    {
        String appId = bundle.getString("appId");

        String text = bundle.getString("text");

        String chatInfo = bundle.getString("chat_info");
        String msgByInfo = bundle.getString("msg_by");
        ChatThreadItem item;
        ChatUserItem userItem;
        try
        {
            JSONObject json = new JSONObject(chatInfo);
            item = new ChatThreadItem(json);

            JSONObject uJson = new JSONObject(msgByInfo);
            userItem = new ChatUserItem(uJson);
        }
        catch(Exception e)
        {
            // Intent message doesn't have the expected params
            e.printStackTrace();
            Log.d("chatfeatured", "exception message = " + e.getMessage());
            return;
        }
        String title = String.format(this.getResources().getString(R.string.chat_notification_title_prefix), getString(R.string.menu_sone_chat));

        // chat_type sets the text and whether the thread is private. An unrecognized type keeps
        // the pushed text and the generic chat title.
        String chatType = bundle.getString("chat_type");

        if(chatType.equals("PUBLIC"))
        {
            item.isPrivate = false;
            text = String.format(getString(R.string.chat_notification_reply),userItem.userName);
        }
        else if(chatType.equals("QUOTE"))
        {
            item.isPrivate = false;
            text = String.format(getString(R.string.chat_notification_quote),userItem.userName);
        }
        else if(chatType.equals("FRIEND"))
        {
            item.isPrivate = true;
            text = String.format(getString(R.string.chat_notification_private_message),userItem.userName);
        }
        else if(chatType.equals("CHAT_FEATURED"))
        {
            item.isPrivate = false;
            // Featured chats show the featured-discussion title, with the thread's own title as
            // the text.
            title = getString(R.string.featured_discussion);
            text = item.title;
        }

        mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true);

        // Creates an explicit intent for an Activity in your app
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        Intent resultIntent = new Intent(this, CategoryActivity.class);

        Intent threadIntent = new Intent(this, ChatThreadDetailActivity.class);
        // The thread travels under the key "com.melmevel.TopicItem". Only PUBLIC and QUOTE pushes
        // add replyCount as EXTRA_SHOW_REPLY.
        threadIntent.putExtra("com.melmevel.TopicItem", item);

        if(chatType.equals("PUBLIC") || chatType.equals("QUOTE"))
        {
            // reply notification
            threadIntent.putExtra("EXTRA_SHOW_REPLY", item.replyCount);
        }
        // Category first, then the thread, so Back from the thread lands on the category screen.
        stackBuilder.addNextIntent(resultIntent);
        stackBuilder.addNextIntent(threadIntent);

        // FLAG_ONE_SHOT lets the intent fire once; a second tap on a leftover notification does
        // nothing. FLAG_CANCEL_CURRENT keeps a newer push from reusing an older one's extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        if(mNotificationManager == null)
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // This uses the same tag and id scheme as onMessage, so a chat push and a content push
        // with the same appId replace each other.
        mNotificationManager.cancel(appId, 1);
        mNotificationManager.notify(appId, 1, mBuilder.build());

        UserAccount.getInstance();
    }
}
