/*
 * Runs the app's main screen: a two-page ViewPager holding the news feed (page 0) and the
 * discussion list (page 1), plus a side menu that slides in over a bitmap snapshot of the feed.
 * Page changes, back presses and horizontal swipes all act through the same menu state, which is
 * read from the menu layout's visibility. Load progress and errors reach the activity as numeric
 * codes in handleMessage, which updates the load flags or shows a single error dialog at a time.
 * onCreate must set the layout and find its views before setupMenuAction, checkSettings or any
 * toggle runs. onStart then starts analytics, the happy card and, once a user email is known, GCM
 * registration and analytics identification on background threads.
 */
package com.melmevel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.CommonUtilities;
import com.melmevel.EumakhApplication;
import com.melmevel.GCMServerUtilities;
import com.melmevel.MainPagerAdapter;
import com.melmevel.NewsItem;
import com.melmevel.ServiceManager;
import com.melmevel.accesscontrol.UserAccessControl;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.ActionBarFragment;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.fragments.PagerMainFeedFragment;
import com.melmevel.news.R;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.FeatureUtils;
import com.melmevel.utils.MainMenuUtils;
import com.melmevel.utils.MenuCloseAnimation;
import com.melmevel.utils.MenuOpenAnimation;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.EumakhAdDialog;
import com.melmevel.widget.HappyCardDialog;
import com.facebook.Settings;
import com.google.ads.conversiontracking.GoogleConversionPing;
import com.google.android.gcm.GCMRegistrar;

import io.segment.android.Analytics;
import io.segment.android.models.Traits;

import java.util.ArrayList;

/**
 * Overrides hooks of CategoryActivity for loading, errors and the action bar. It receives loader
 * messages through ServiceManager.MessageReceiver.handleMessage.
 */
public class CategoryActivityExtended extends CategoryActivity implements ServiceManager.MessageReceiver {

	
	public static final String EXTRA_CATEGORY_TITLE = "categoryTitle";
	
	public static final String PREFKEY_LOAD_INTERVAL = "loadInterval";
	public static final String DEFAULT_LOAD_INTERVAL = "1_hour";
	public static final String PREFKEY_LOAD_IN_BACKGROUND = "loadInBackground";
	public static final boolean DEFAULT_LOAD_IN_BACKGROUND = true;
	public static final String PREFKEY_RTC_WAKEUP = "rtcWakeup";
	public static final boolean DEFAULT_RTC_WAKEUP = true;
	
	public static final int DEFAULT_ITEM_LOAD_LIMIT = 4;

	public static final byte [] NO_THUMBNAIL_URL_CODE = new byte[] {0x7f};

	/**
	 * onCreate compares this with Configuration.ORIENTATION_LANDSCAPE (2) and ORIENTATION_PORTRAIT
	 * (1), although it starts at ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED (-1). A value of 1 or
	 * 2 locks the next handset onCreate once and is then reset to -1; with -1 neither branch
	 * matches, so no lock is requested.
	 */
	public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	
	/**
	 * Both dimensions are in pixels for the current orientation. setScreenSize refreshes them in
	 * onCreate and again on every onResume.
	 */
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * Default for the "displayFullError" preference; when that preference is true, errorOccured
	 * shows the raw error text for every error type.
	 */
	public final static boolean DEFAULT_DISPLAY_FULL_ERROR = false;
	
	public static final int DISPLAY_MODE_HANDSET = 0;
	public static final int DISPLAY_MODE_TABLET_LANDSCAPE = 1;
			
	/**
	 * errorOccured chooses its dialog text and logging by these values. A type outside 0 to 2 is
	 * ignored unless full errors are on.
	 */
	public final static int ERROR_TYPE_GENERAL = 0;
	public final static int ERROR_TYPE_INTERNET = 1;
	public final static int ERROR_TYPE_FATAL = 2;
	
	public final static int ACTIVITY_CHOOSE_CONTENTVIEW = 2;
	
	private static final String TAG = "CategoryActivity";
	
	private static final int HANDLER_MSG_TYPE_HAPPY_CARD_CREATION_COMPLETE = 0;
	
	/**
	 * Set by the first internet error, so any later internet errors are only logged and do not
	 * open more dialogs.
	 */
	private boolean errorDuringThisLoad;

	private SharedPreferences settings;
	
	/**
	 * Non-null while an error dialog is open; showErrorDialog drops new messages until
	 * closeErrorDialog clears it.
	 */
	private Dialog errorDialog;
	/**
	 * Set by errorOccured for fatal errors; closeErrorDialog ends the process when it is true.
	 */
	private boolean errorWasFatal;
	private Dialog backgroundLoadDialog;
	private EumakhAdDialog eumakhAdDialog;
	private UserAccessControl mAccess;
	ArrayList<NewsItem> items;
	
	private DatabaseHandler database;
	
	// Hide / show Menu related
	private LinearLayout menuLayout;
	private LinearLayout feedLayout;
	private GridView gridLayout;
	private ImageView feedImage;
	
	// Slide menu Relative	
	private RelativeLayout parentLayout;
	private RelativeLayout scrollLayout;
	private TranslateAnimation gridUpAnimation;
	private TranslateAnimation gridDownAnimation;
	private TranslateAnimation scrollUpAnimation;
	private TranslateAnimation scrollDownAnimation;
	ListView listView;
	private LinearLayout menufeedItems;
	
	/**
	 * Margins in dp, turned into pixels with EumakhApplication.dpToPx before use in animations and
	 * layout params.
	 */
	private static final int TOP_MARGIN_UP = 0;
	private static final int TOP_MARGIN_DOWN = 125;
	private static final int TOP_MARGIN_DOWN_INVERSE = -125;
	
	/**
	 * Holds the application context rather than the activity, so this static field does not hold
	 * on to an activity. It is null until the first onCreate.
	 */
	private static Context context;
	private MainPagerAdapter mainPagerAdapter;
	/**
	 * The most recently created instance, set in onCreate and returned by getInstance.
	 */
	private static CategoryActivityExtended activityInstance;
	private View contentView;
	private int currentDisplayMode;
	private HappyCardDialog happyCard;
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there. It brings the
	 * happy card built on a pool thread back to that thread before execute is called.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_MSG_TYPE_HAPPY_CARD_CREATION_COMPLETE:
					if (happyCard != null) {
						happyCard.execute();
					}
			}
		}
	};
	
	/**
	 * Returns null if no instance of this activity has run onCreate yet.
	 */
	public static Context getAppContext() {
        return CategoryActivityExtended.context;
    }

	/**
	 * Forwards to the feed's action bar fragment. The call does nothing if that fragment is not in
	 * the current layout. The two methods below follow the same pattern.
	 */
	public void initUnviewBoard (int totalCnt) {
		ActionBarFragment abFragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
		if(abFragment != null)
			abFragment.initUnviewBoard(totalCnt);
	}
	
	public void updateUnviewBoard (int updateCnt) {
		ActionBarFragment abFragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
		if(abFragment != null)
			abFragment.updateUnviewBoard(updateCnt);
	}
	
	public void updateOptionFilterSelected (int index) {
		ActionBarFragment abFragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
		if(abFragment != null)
			abFragment.updateOptionFilterSelected(index);
	}
	
	/**
	 * Builds the dialog on a high-priority pool thread, then posts
	 * HANDLER_MSG_TYPE_HAPPY_CARD_CREATION_COMPLETE so mHandler calls execute on its own thread.
	 * Each call replaces any earlier happyCard.
	 */
	private void initHappyCard() {
		ThreadPoolManager.startTask(new Runnable() {
			
			@Override
			public void run() {
				
				happyCard = new HappyCardDialog(CategoryActivityExtended.this);
				happyCard.setLayout(R.layout.dialog_happy_card);
				happyCard.setCloseButton();
				
				Message msg = mHandler.obtainMessage(HANDLER_MSG_TYPE_HAPPY_CARD_CREATION_COMPLETE, null);
				mHandler.sendMessage(msg);
			}
		}, ThreadPoolManager.PRIORITY_HIGH);
	}
	
	public static CategoryActivityExtended getInstance() {
		return CategoryActivityExtended.activityInstance;
	}
	
	ViewPager viewPager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(CategoryActivityExtended.class.getSimpleName(), "called");
		
		CategoryActivityExtended.activityInstance = this;
		CategoryActivityExtended.context = getApplicationContext();
	
		setContentView(R.layout.pager_main);
		
		// main pager initialization
		feedImage = (ImageView) findViewById(R.id.feedImage);
		// feedImage is visible only while the menu is open, so tapping the feed snapshot closes
		// the menu.
		feedImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayMenuToggle();
			}
		});
		feedLayout = (LinearLayout)findViewById(R.id.pager_main_feed);
		menuLayout = (LinearLayout)findViewById(R.id.pager_main_menu);
		viewPager = (ViewPager) findViewById(R.id.mainPager);
		mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mainPagerAdapter);
		viewPager.setCurrentItem(0);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int idx) {
				Log.d(TAG, "Page changed to:"+idx);
				switch(idx) {
					case 0:
						// feed
						ActionBarFragment abDiscussion = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.discussion_actionbar);
						abDiscussion.destroy();
						EumakhApi.track("Viewed feed");
						break;
					case 1:
						// discussions
						ActionBarFragment abFeed = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
						abFeed.destroy();
						EumakhApi.track("Viewed discussion list");
						break;
				}
			}


			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			
		});
		
		// Starts from a clean load state; loadSettings just below then replaces lastLoadTime with
		// the saved value.
		loadInProgress = false;
		lastLoadTime = 0;
		
		// settings must be assigned before loadSettings, which does nothing while it is null.
		settings = this.getSharedPreferences (getString(R.string.preference_file_name), MODE_PRIVATE);
		loadSettings();
		database = EumakhApplication.getApplication(this).getDatabaseHandler();
		
		// Seeds the category table from XML only the first time, when the database reports it is
		// not created yet.
		if (!database.isCreated())
			database.addCategoriesFromXml();
		
		if (getResources().getBoolean(R.bool.screen_xlarge))
			currentDisplayMode = DISPLAY_MODE_TABLET_LANDSCAPE;
		else 
			currentDisplayMode = DISPLAY_MODE_HANDSET;
		
		Log.d(TAG, "SETTING SCREEN ORIENTATION "+CategoryActivityExtended.screenOrientation+" 1");
		
		// Tablets are always locked to landscape. Handsets apply a pending screenOrientation once
		// and otherwise leave the orientation free.
		if (currentDisplayMode == DISPLAY_MODE_TABLET_LANDSCAPE) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (CategoryActivityExtended.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				CategoryActivityExtended.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			} else if (CategoryActivityExtended.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				CategoryActivityExtended.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			} else {
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		setScreenSize();
		setupMenuAction();
		setActionBar();
		checkSettings();
		
		// Analytics failures are printed and ignored so they cannot stop the activity from
		// starting; the other lifecycle callbacks do the same.
		try {
			Analytics.onCreate(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
				
		EumakhApi.track("Viewed feed"); 
		
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", CategoryActivityExtended.this.getClass().getSimpleName(), null);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is intentionally not saved.
	}
	
	
	/**
	 * Runs only on the first two launches. With a launch count of 0 it shows the content language
	 * picker; with 1 it shows the notification time dialog; any other count shows nothing. Any
	 * exception is printed and the dialog is skipped.
	 */
	private void checkSettings() {
		try {
			final SettingsUtils settingsUtils = SettingsUtils.getInstance();
			int launchTimes = settingsUtils.getPrevLaunchTimes();
			
			if (launchTimes == 0) {
				final String lan = settingsUtils.getCurrentContentLanguage();
				final String[] values = context.getResources().getStringArray(R.array.content_language_entry_values);
				// Preselects the stored language's index in the values array, or 0 when the
				// language is null or not found. For example, values {"a","b","c"} with lan "c"
				// gives pos 2.
				int pos = 0;
				if (lan != null) {
					for (int i = 0; i < values.length; i++) {
						if (values[i].equals(lan)) {
							pos = i;
							break;
						}
					}
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settings_content_language_list_title)
					   .setSingleChoiceItems(R.array.content_language_entries, pos, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialogInterface, int which) {
							   // Each choice is stored at once. Confirm then applies it with
							   // setLanguagePref and refreshes the feed, while cancel writes the
							   // earlier language back.
							   String currentContentLanguage = values[which];
							   settingsUtils.updateCurrentContentLanguage(currentContentLanguage);
						   }
					   })
					   .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   settingsUtils.setLanguagePref();
							   if(CategoryFlipFragment.getInstance() != null) {
								   CategoryFlipFragment.getInstance().loadFeeds(CategoryFlipFragment.FEED_LOAD_TYPE_REFRESH);
							   }
						   }
					   })
					   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   String currentContentLanguage = lan;
							   settingsUtils.updateCurrentContentLanguage(currentContentLanguage);
						   }
					   });
				AlertDialog languageAlertDialog = builder.create();
				languageAlertDialog.show();
			} else if (launchTimes == 1) {
				settingsUtils.displayNotificationTimeSelectingDialog(this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Without a stored email this starts the Google account lookup. With an email it starts GCM
	 * registration and analytics identification, each on its own thread.
	 */
	@Override
	public void runUserEmailRelatedTasks() {
		String email = UserAccount.getInstance().getUserEmail();
		
		if(email==null) {
			UserAccount.getInstance().getUserGoogleAccount(this);
		} else if (email != null) {
			new GCMRegisterTask(this).run();
			String signupDate = UserAccount.getUserSignupDate();
			new IdentifyAnalyticsTask(email, signupDate).run();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			Analytics.activityStart(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Runs on every start, so the happy card is rebuilt and the GCM and identify tasks run
		// again each time the activity becomes visible.
		if (FeatureUtils.checkHappyCardOpen(this)) {
			initHappyCard();
		}
		// triggers GCM registry with api endpoint
		runUserEmailRelatedTasks();
	}

	@Override
	protected void onPause() {
		// Analytics is paused before super.onPause, the reverse of onStart and onStop, where super
		// runs first.
		try {
			Analytics.activityPause(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		try {
			Analytics.activityStop(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void setActionBar() {
		// The support action bar stays hidden; the ActionBarFragment instances in the layout take
		// its place.
		getSupportActionBar().hide();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// A configuration change re-requests portrait, except on tablets, which keep the landscape
		// lock onCreate set.
		setRequestedOrientation (currentDisplayMode == DISPLAY_MODE_TABLET_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@SuppressLint("NewApi")
	private void setScreenSize()
	{
		// Pixel sizes for the current orientation, so values read after a rotation differ from
		// those read before it.
		DisplayMetrics size = this.getResources().getDisplayMetrics();
		screenWidth = size.widthPixels;
		screenHeight = size.heightPixels;
	}
	
	/**
	 * Shows at most one dialog at a time. The dialog cannot be cancelled, so its confirm button,
	 * which calls closeErrorDialog, is the only way to close it.
	 */
	@Override
	void showErrorDialog(String message) {
		if (errorDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					closeErrorDialog();
				}
			});
			errorDialog = builder.create();
			try {
				errorDialog.show();
			} catch (Exception e) {
				// Failures while showing the dialog are ignored
			}
		}
	}
	
	
	@Override
	void closeErrorDialog() {
		errorDialog = null;
		if (errorWasFatal) {
			System.exit(1);
		}
	}
	
	
	@Override
	void errorOccured (int type, String message, String error)
	{
		// Null texts become the string "null" so the concatenations and Log.e calls below always
		// get a value.
		if (message == null) message = "null";
		if (error == null) error = "null";
		if (type == ERROR_TYPE_FATAL) errorWasFatal = true;
				
		// With full errors on, every type shows only the raw error text and nothing is logged.
		// Fatal errors still set errorWasFatal, so closing that dialog exits.
		if (settings.getBoolean("displayFullError", DEFAULT_DISPLAY_FULL_ERROR) == true)
		{
			showErrorDialog("Error: " + error);
		} else {
			if (type == ERROR_TYPE_FATAL)
			{
				// Show an error dialog and exit
				showErrorDialog("Fatal error:\n" + message + "\nPlease try resetting the app.");
				Log.e("Eumakh SNSD", "Fatal error: " + message);
				Log.e("Eumakh SNSD", error);
			} else {
				if (type == ERROR_TYPE_GENERAL) {
					showErrorDialog("Error:\n" + message);
					Log.e("Eumakh SNSD", "Error: " + message);
					Log.e("Eumakh SNSD", error);
				} else {
					// An internet error opens a dialog only for the first one. For example, two in
					// a row give one dialog but two pairs of log lines.
					if (type == ERROR_TYPE_INTERNET) {
						if (!errorDuringThisLoad) {
							errorDuringThisLoad = true;
							showErrorDialog("Please check your internet connection.");
						}
						Log.e("Eumakh SNSD", "Error: " + message);
						Log.e("Eumakh SNSD", error);
					}
				}
			}
		}
		
	}
			

	/**
	 * Restores lastLoadTime from preferences, or 0 when none was saved.
	 */
	@Override
	void loadSettings ()
	{
		if (settings != null)
		{
			setLastLoadTime (settings.getLong("lastLoadTime", 0));
		}
	}
	

	private long lastLoadTime;
	private boolean loadInProgress;
	/**
	 * Set by message 26 in handleMessage and cleared only when fullLoadComplete finishes a begun
	 * load.
	 */
	boolean fullLoadInProgress;
	
	@Override
	void loadBegun() {
		loadInProgress = true;
	}
	
	/**
	 * Acts only after loadBegun, so a completion message with no load in progress is ignored. It
	 * then re-reads the saved lastLoadTime.
	 */
	@Override
	void fullLoadComplete()
	{
		if (loadInProgress) {
			loadInProgress = false;
			fullLoadInProgress = false;
			setLastLoadTime (settings.getLong("lastLoadTime", 0));
		}
	}
	
	private Class getMainMenuUtilsClass() {
		// Looks up a subclass by naming convention, e.g.
		// "com.melmevel.utils.MainMenuUtilsExtended". If it does not exist, the base class is used.
		String extClassName = MainMenuUtils.class.getName() + "Extended";
		Class c = null;
		try {
			c = Class.forName(extClassName);
		} catch (ClassNotFoundException e) {
			c = MainMenuUtils.class;
		}
		return c;
	}
	
	@Override
	void setLastLoadTime (long loadTime)
	{
		lastLoadTime = loadTime;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			Analytics.activityResume(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		setLastLoadTime(lastLoadTime);
		setScreenSize();
		// Reports the install to the Facebook SDK with the app id from resources, on each resume.
		Settings.publishInstallAsync(this, getString(R.string.fb_app_id));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	/**
	 * Dispatches loader codes: 7 reports an error from the bundle keys "type", "message" and
	 * "error"; 6 completes a load; 16 begins one; 26 marks a full load; any other code is ignored.
	 * A bundle without these keys gives type 0 (general) and null texts, which errorOccured turns
	 * into "null".
	 */
	public void handleMessage(Message msg) {
		
		switch (msg.what)
		{
		case 7:
			Bundle data = msg.getData();
			int type = data.getInt("type");
			String message = data.getString("message");
			String error = data.getString("error");
			
			errorOccured(type, message, error);
			break;
			
		case 6:
			Log.d(TAG, "Got message category loaded");
			fullLoadComplete();
			break;
			
		case 16:
			loadBegun();
			break;
		
		case 26:
			fullLoadInProgress = true;
			break;
		
		}
		
	}

	public boolean isDatabaseCreated() {
		return database.isCreated();
	}

	@Override
	public String getFeedFilter() {
		// Assumes adapter position 0 is a PagerMainFeedFragment; the cast fails if that order
		// changes.
		PagerMainFeedFragment fragment = (PagerMainFeedFragment)mainPagerAdapter.getItem(0);
		return fragment.getFeedFilter();
	}
	
	/**
	 * On the feed page, back closes an open menu; on the discussion page, it returns to the feed.
	 * Both cases consume the event. Any other case goes through normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			viewPager = (ViewPager) findViewById(R.id.mainPager);
			if (viewPager != null) {
				switch (viewPager.getCurrentItem()) {
					case 0:
						// feed: close the menu if it is shown
						if (isMenuDisplay()) {
							displayMenuToggle();
							return true;
						}
						break;
					case 1:
						// discussions: go back to the feed
						viewPager.setCurrentItem(0, true);
						return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * When the activity was started with a "contentType" extra, back just finishes it. Otherwise
	 * back closes the menu, then lets the feed action bar fragment handle it; only when destroy
	 * returns false does it show the goodbye happy card or finish.
	 */
	@Override
	public void onBackPressed() {
		try {
			String contentType = getIntent().getStringExtra("contentType");
			
			if(contentType != null) {
				finish();
				return;
			}
		} catch (Exception ex) {
		}
		if(isMenuDisplay()) {
			displayMenuToggle();
		} else {
			ActionBarFragment abFeed = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
			
			boolean isDestroy = abFeed.destroy();
			
			if(!isDestroy) {
				if (FeatureUtils.checkHappyCardOpen(this)) {
					if (happyCard == null) {
						happyCard = new HappyCardDialog(this);
					}
					happyCard.executeBye();
				} else {
					finish();
					System.gc();
				}
			}
		}
	}
	
    /**
     * Slides the view 350 ms between two dp offsets, then clears the animation and turns the end
     * offset into a real top margin. Going from TOP_MARGIN_UP to TOP_MARGIN_DOWN leaves a margin
     * of dpToPx(125); any other pair resets the margin to 0.
     */
    private TranslateAnimation scrollAnimation(final View view, final int fromTopMargin, final int toTopMargin) {
        TranslateAnimation anim = new TranslateAnimation(0, 0, EumakhApplication.dpToPx(fromTopMargin), EumakhApplication.dpToPx(toTopMargin));
        anim.setDuration(350);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();

                if (fromTopMargin == TOP_MARGIN_UP && toTopMargin == TOP_MARGIN_DOWN)
                    setTopMargin(view, EumakhApplication.dpToPx(toTopMargin));
                else
                    setTopMargin(view, EumakhApplication.dpToPx(TOP_MARGIN_UP));

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        return anim;
    }

    /**
     * Same slide as scrollAnimation but with the opposite margin rule. Going from 0 to 125 resets
     * the margin to 0, and any other pair keeps dpToPx of the target, for example 0 to -125 gives
     * dpToPx(-125).
     */
    private TranslateAnimation gridAnimation(final View view, final int fromTopMargin, final int toTopMargin){
        TranslateAnimation anim = new TranslateAnimation(0, 0, EumakhApplication.dpToPx(fromTopMargin), EumakhApplication.dpToPx(toTopMargin));
        anim.setDuration(350);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();

                if (fromTopMargin == TOP_MARGIN_UP && toTopMargin == TOP_MARGIN_DOWN)
                    setTopMargin(view, EumakhApplication.dpToPx(TOP_MARGIN_UP));
                else
                    setTopMargin(view,EumakhApplication.dpToPx(toTopMargin));

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        return anim;
    }
	
	
    /**
     * Requires MarginLayoutParams, or the cast fails. Left, right and bottom margins are all set
     * to 0 along with the new top.
     */
    private void setTopMargin(View view, int topMarginInDips) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();
        layoutParams.setMargins(0, topMarginInDips, 0, 0);
        view.setLayoutParams(layoutParams);
    }
	
	@Override
	public void syncUserAccess(final String email) {
		// Runs UserAccessControl.forUser on a new thread each call, so the caller does not wait
		// for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				UserAccessControl.forUser(email);
			}
		}).start();
	}

	/**
	 * handles click events from ActionBarFragment
	 */
	@Override
	public void setMainPagerCurrentItem(int index) {
		// Smooth-scrolls, which also fires onPageSelected and its action bar cleanup and tracking.
		viewPager.setCurrentItem(index, true);
	}

	/**
	 * handles menu toggle from ActionBar Menu
	 */
	@Override
	public void toggleMainMenu() {
		// update favorite count
		((TextView)findViewById(R.id.menu_favorites_text)).setText(getResources().getString(R.string.menu_favorites)+" ("+database.countFavoritesByType(null)+")");
		
		displayMenuToggle();
	}
	
	// HIDE AND SHOW FUNCTION
	private boolean isMenuDisplay() {
		// The menu layout's visibility is the only record of whether the menu is open; back
		// handling, swipes and displayMenuToggle all read it.
		return menuLayout.getVisibility() == View.VISIBLE; 
	}
	
	public interface MyOnTouchListener {
        /**
         * dispatchTouchEvent calls this for every event and ignores the returned value.
         */
        public boolean onTouch(MotionEvent ev);
    }
	
	/**
	 * Alternates on each click: the first click expands the parent layout and rotates the icon
	 * clockwise, the next collapses it and rotates back. Before Honeycomb it shows or hides the
	 * layout instead of animating it.
	 */
	class MenuClickListener implements View.OnClickListener{
		boolean clicked = true;
		Context context;
		
		public MenuClickListener(Context con) {
			context = con;
		}

		@Override
		public void onClick(View v) {
			if(clicked) {				
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    parentLayout.setVisibility(View.VISIBLE);
                else {
                	parentLayout.startAnimation(gridDownAnimation);
                    scrollLayout.startAnimation(scrollDownAnimation);
                }
                
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.clockwise_anim_rotation);
                v.findViewById(R.id.menu_feed_all_itemsimage).startAnimation(anim);
                clicked = false;
				   
			} else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    parentLayout.setVisibility(View.GONE);
                else {
                    parentLayout.startAnimation(gridUpAnimation);
                    scrollLayout.startAnimation(scrollUpAnimation);
             	}
                
	            Animation anim = AnimationUtils.loadAnimation(context, R.anim.anticlockwise_animation);
	            v.findViewById(R.id.menu_feed_all_itemsimage).startAnimation(anim);
	            clicked = true;
			}
		}
	}
	
	private float downX, downY, upX, upY;
	/**
	 * Compared with raw touch coordinates, so the threshold is in pixels, not dp.
	 */
	final int SWIPE_MIN_DISTANCE = 100;

	/**
	 * Opening draws the feed into a bitmap shown in feedImage, hides the live feed and animates
	 * both views. Closing keeps the menu visible until the feed image's close animation ends, then
	 * hides the image and menu and shows the feed again.
	 */
	public void displayMenuToggle() {
		if(menuLayout.getVisibility() == View.VISIBLE) {
			MenuCloseAnimation animationMenu = new MenuCloseAnimation(true);
			MenuCloseAnimation animationFeed = new MenuCloseAnimation(false);
			
			animationFeed.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					feedImage.setVisibility(View.GONE);
					
					menuLayout.setVisibility(View.GONE);
					feedLayout.setVisibility(View.VISIBLE);					
				}
			});
			
			menuLayout.startAnimation(animationMenu);
			feedImage.setAnimation(animationFeed);
			
			Log.d(TAG, "menu closed");
		} else {
			MenuOpenAnimation animationFeed = new MenuOpenAnimation(false);
			MenuOpenAnimation animationMenu = new MenuOpenAnimation(true);
			
			// feedLayout must already have a non-zero size here, since Bitmap.createBitmap rejects
			// a zero width or height.
			Bitmap bitmap = createFeedBitmap(feedLayout);
			
			feedImage.setImageBitmap(bitmap);
			feedImage.setVisibility(View.VISIBLE);
			
			feedImage.startAnimation(animationFeed);
			feedLayout.setVisibility(View.GONE);
			
			menuLayout.startAnimation(animationMenu);
			menuLayout.setVisibility(View.VISIBLE);
			
			Log.d(TAG, "menu shown");
		}
	}
		
	/**
	 * Creates the menu helper by reflection, which needs a public no-argument constructor. If that
	 * fails, the error is printed and the menu gets no actions.
	 */
	private void setupMenuAction() {
		try {
			MainMenuUtils util = (MainMenuUtils) getMainMenuUtilsClass().newInstance();
			util.setupMenuActions(this, menuLayout);
		} catch(InstantiationException ex) {
			ex.printStackTrace();
		} catch(IllegalAccessException ex) {
			ex.printStackTrace();
		}
	}
	
	public static Bitmap createFeedBitmap(View layout)
	{
	    // The bitmap matches the view's current size, and drawing into the canvas copies what is
	    // on screen at the time of the call.
	    Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), 
	    	  Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    layout.draw(canvas);
	    
	    return bitmap;
	}
	
	private ArrayList<MyOnTouchListener> onTouchListeners = new ArrayList<CategoryActivityExtended.MyOnTouchListener>();
	
	/**
	 * Every event first goes to the registered listeners, then ACTION_UP is checked for swipes.
	 * The angle is asin(|dy| / distance) in degrees. For example, dx = 200 and dy = 50 give
	 * distance 206.2 and about 14°, a horizontal swipe. A tap with no movement gives NaN, which
	 * rounds to 0, but it fails the distance checks.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			for (MyOnTouchListener listener : onTouchListeners) {
                listener.onTouch(ev);
            }
    
            int action = ev.getAction();
            float currentX = ev.getX();
            float currentY = ev.getY();
    
            int degree;
            double radianDegree, distance;
            
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                // save the X,Y coordinates
                downX = currentX;
				downY = currentY;
                
                break;
            case MotionEvent.ACTION_UP:
                upX = currentX;
				upY = currentY;
				
				// calculate the absolute rotation degree
				float deltaX = upX - downX;
				float deltaY = upY - downY;
				distance = Math.sqrt(Math.abs(deltaX)* Math.abs(deltaX) + Math.abs(deltaY)* Math.abs(deltaY));
				radianDegree = Math.asin(Math.abs(deltaY)/distance)/Math.PI * 180;
				degree = Math.round((float)radianDegree);
				
				Log.d("Menu Drawer", "deltaX="+deltaX+" deltaY="+deltaY+" degree="+degree);
				
				// horizontal swipes toggle the menu, only while the feed (1st page) is visible
				if(Math.abs(deltaX) > SWIPE_MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY) && degree <= 30 && viewPager.getCurrentItem() == 0) {
					if(deltaX > 0) {
						// from left to right - MENU AREA
						if(!isMenuDisplay()) {
							Log.d("Menu Drawer", "open menu");
							toggleMainMenu();
							return true;
						}
					} else if (deltaX < 0) {
						// from right to left - FEED AREA
						if(isMenuDisplay()) {
							// close the menu
							Log.d("Menu Drawer", "close menu");
							toggleMainMenu();
							return true;
						}
					}
				} 
				// Vertical swipes steeper than 30° are only logged; they change no state.
				if(Math.abs(deltaY) > SWIPE_MIN_DISTANCE && Math.abs(deltaX) < Math.abs(deltaY) && degree > 30) {
					if(deltaY > 0) {
						// from up to down - DIRECTION DOWN
						Log.d("Menu Drawer", "flip down");
					} else if (deltaY < 0) {
						// from down to up - DIRECTION UP
						Log.d("Menu Drawer", "flip up");
					} 
				}
            }
            // Any exception is printed and the event is reported as not handled (false).
            result = super.dispatchTouchEvent(ev);
		} catch(Exception e) {
			e.printStackTrace();
		}
        return result;
    }
	
	/**
	 * Listeners stay registered until unregisterMyOnTouchListener is called. Removing one that was
	 * never added has no effect.
	 */
	public void registerMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
        onTouchListeners.add(myOnTouchListener);
    }

    public void unregisterMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
        onTouchListeners.remove(myOnTouchListener);
    }
    
    /**
     * Runs the GCM checks on a background-priority thread. GCMRegistrar.checkDevice and
     * checkManifest throw when the device or manifest cannot use GCM.
     */
    class GCMRegisterTask {
    	
    	Context context;
    	
    	public GCMRegisterTask(Context context) {
    		this.context = context;	
    	}
    	
    	public void run() {
    		Thread t = new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    				
    				GCMRegistrar.checkDevice(context);
    				GCMRegistrar.checkManifest(context);
    		
    				String regId = GCMRegistrar.getRegistrationId(context);
    				
    				Log.d(TAG, "GCM checking if device already registered");
    				
    				// Without a stored registration id the device registers with GCM under the
    				// sender id; with one, the id is sent to the app's server through
    				// GCMServerUtilities.
    				if (regId.equals("")) {
    					GCMRegistrar.register(context, CommonUtilities.SENDER_ID);
    				} else {
    				    // Device is already registered on GCM
    				    GCMServerUtilities.register(context, regId);
    				    Log.v(TAG, "GCM already registered, check register with server, regId="+regId);
    				}
    				
    			}
    		});
    		
    		// run the thread task
    		t.start();
    	}
    }
    
    
    
    /**
     * Posts the signup date to create or fetch the user, reads user.id from the JSON response and
     * passes it with email and signup date to Analytics.identify. Any failure, including missing
     * JSON keys, is printed and identification is skipped.
     */
    class IdentifyAnalyticsTask {
    	String email;
    	String signupDate;
    	Runnable runnable;
    	
    	public IdentifyAnalyticsTask(String email, String signupDate) {
    		this.email = email;
    		this.signupDate = signupDate;
    	}
    	
    	public void run() {
    		Thread t = new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				try {
    					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    					
    					EumakhApi eumakhApi = new EumakhApi();
    			
    					String params = "created="+signupDate;
    					String userId = eumakhApi.postUser(params).getJSONObject("user").getString("id");
    			
    					Analytics.identify(userId, new Traits("email", email, "created", signupDate));
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		});
    		
    		// run the thread task
    		t.start();
    	}
    }
    
    
}
