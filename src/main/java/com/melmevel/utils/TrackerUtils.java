/*
 * Reports analytics in two ways: Google Analytics hits (ecommerce transactions and timings) go
 * through a lazily created shared tracker, and named events go through EumakhApi.track. Each
 * transaction gets an ID made from a device-derived UUID plus the current time. TimeTracker
 * measures a single interval, from construction or start() to stop(), and sends it to the same
 * tracker as a timing hit.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.api.EumakhApi;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import io.segment.android.models.EventProperties;

import java.util.UUID;

public class TrackerUtils {
	
	public static final String TRACKER_CATEGORY_FLOATING_AD = "Floating Ad";
	public static final String TRACKER_CATEGORY_EVENT = "Events & Tweets";
	public static final String TRACKER_CATEGORY_NOTIFICATIONS = "Notifications";
	public static final String TRACKER_CATEGORY_OTHER_APPS = "Other Kpop Apps";
	public static final String TRACKER_CATEGORY_MERCHANDISE = "Merchandise";
	
	public static final String TRACKER_TIMER_NEWS_LOAD = "News Load";
	public static final String TRACKER_TIMER_VIDEO_LOAD = "Video Load";
	public static final String TRACKER_TIMER_IMAGE_LOAD = "Image Load";
	public static final String TRACKER_TIMER_FEED_LOAD = "Feed Load";
	
	public static final String TRACKER_ACTION_AD_OPENED = "Open Link";
	public static final String TRACKER_ACTION_AD_SHOW = "Show";
	public static final String TRACKER_ACTION_AD_CLOSE = "Close";
	public static final String TRACKER_ACTION_AD_CLICK = "Click";
	public static final String TRACKER_ACTION_PAGE_OPENED = "Page Opened";
	public static final String TRACKER_ACTION_ITEM_CLICKED = "Item Clicked";
	
	public static final String TRACKER_EVENT_APP_STARTED = "Started App";
	public static final String TRACKER_EVENT_NOTIFICATION_SHOWN = "Shown Notification";
	
	public static final String TRANS_CATEGORY_ADS = "Ads";
	public static final String TRANS_CATEGORY_MERCHANDISE = "Merchandise";
	
	private Tracker googleTracker;
	private static TrackerUtils instance;
	
	/**
	 * Revenue, in USD, reported for each ad click by trackAdsClickTransaction.
	 */
	public static final double ADS_PAY_PER_CLICK = 0.05;
	public static final double MERCHANDISE_PAY_PER_CLICK_RATE = 0.0015;
	
	/**
	 * The tracker is created on the first call and the same one is returned afterwards.
	 */
	public static Tracker getGoogleTracker() {
		if (instance == null) {
			instance = new TrackerUtils();
			// Google analytics
			EasyTracker.getInstance(EumakhApplication.getContext());

			instance.googleTracker = EasyTracker.getInstance(EumakhApplication.getContext());
		}
		
		return instance.googleTracker;
	}
	
	public static void trackAdsClickTransaction(Context context) {
		String affiliation = "AdMob";
		String productId = "ads_click";
		String productName = "Ads click";
		// One click is recorded twice: as a Google Analytics transaction worth 0.05 and as a
		// "Clicked advertisement" event carrying the same revenue.
		sendTransaction(context, affiliation, TRANS_CATEGORY_ADS, productId, productName, TrackerUtils.ADS_PAY_PER_CLICK);
		EumakhApi.track("Clicked advertisement", new EventProperties("revenue", Double.valueOf(TrackerUtils.ADS_PAY_PER_CLICK)));
	}
	
	/**
	 * Send transaction to Google Analytics
	 * @param productName
	 * @param revenue
	 */
	public static void sendTransaction(Context context, String affiliation, String productCategory, String productId,
			String productName, double revenue) {
		try {
			// The result has the form "<device uuid>-<current millis>"; the same ID is used on the
			// transaction hit and the item hit so that they are linked.
			String transId = getUniqueDeviceID(context) + "-" + System.currentTimeMillis();

			Tracker myTracker = getGoogleTracker();
		    // With quantity 1 and no tax or shipping, the transaction total equals the item price.
		    myTracker.send(MapBuilder
		        .createTransaction(transId,    // (String) Transaction ID
		            affiliation, // (String) Affiliation
		            revenue,   // (Double) Total Revenue
		            0.0,          // (Double) Tax
		            0.0, // (Double) Shipping
		            "USD")        // (String) Currency code
		        .build()
		    );
		    
			myTracker.send(MapBuilder
					.createItem(transId,     // (String) Transaction ID
							productName,     // (String) Product Name
			        productId,   // (String) Product ID
			        productCategory,        // (String) Product Category
			        revenue,               // (Double) Product Price
			        1l,                 // (Long) Product Quantity
			        "USD")           // (String) Currency Code
			    .build()
			);
		} catch (Exception e) {
			// Any exception, whether from the device ID lookup or from sending, is printed and the
			// transaction is dropped.
			e.printStackTrace();
		}
	}
	
	/**
	 * The baseContext cast requires ctx to be a ContextWrapper. Each part is joined to "", so a
	 * null value hashes as the text "null" instead of throwing.
	 */
	public static String getUniqueDeviceID(Context ctx) {
		final TelephonyManager tm = (TelephonyManager) ((ContextWrapper)ctx).getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();

		androidId = ""
				+ Settings.Secure.getString(
						ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		// The ANDROID_ID hash forms the high 64 bits of the UUID; in the low 64 bits, the device
		// ID hash is shifted into the upper 32 bits and ORed with the SIM serial hash. The same
		// inputs therefore always give the same UUID.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		return deviceId;
	}
	
	/**
	 * Any exception from the event call is printed and not rethrown.
	 */
	public static void trackEvents(String eventFlag) {
		try {
			EumakhApi.track(eventFlag);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// Use GA to measure time
	public static class TimeTracker {
		private String name;

		/**
		 * Both times default to construction time, so calling start() is optional; calling it
		 * later moves the start point.
		 */
		private long startTime = System.currentTimeMillis();
		private long endTime = System.currentTimeMillis();
		private long elapsedTime = 0;
		private boolean completed = false;

		public TimeTracker(String name) {
			this.name = name;
		}
		
		public TrackerUtils.TimeTracker start() {
			startTime = System.currentTimeMillis();
			return this;
		}
		
		public TrackerUtils.TimeTracker stop() {
			// completed is set only after a successful send. A later stop() is then ignored, while
			// a stop() that failed can be retried, and the retry measures up to the new time.
			if (completed) {
				return this;
			}
			
			try {
				// Google analytics
				endTime = System.currentTimeMillis();
				// For example, with start at 1000 ms and stop at 1350 ms, a timing of 350 ms is
				// sent.
				elapsedTime = endTime - startTime;
				Tracker tracker = TrackerUtils.getGoogleTracker();
				// The tracker's name is used as the timing category; the timing name and label are
				// left empty.
				tracker.send(MapBuilder
						.createTiming(
								name,                    // Timing category (required)
								elapsedTime,        // Timing interval in milliseconds (required)
								null,   // Timing name
								null)            // Timing label
						.build()
						);
				
				Log.d("TimeTracker", "Timer " + name + " complete, elapsedTime=" + elapsedTime + "ms");
				completed = true;
				
			} catch(Exception e) {
				e.printStackTrace();
			}

			return this;
		}
	}
	
}
