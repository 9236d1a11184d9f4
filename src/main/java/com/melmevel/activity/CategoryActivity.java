/*
 * Hosts a two-page pager, with the feed on page 0 and the discussion list on page 1, plus a
 * slide-in menu; while the menu animates, a bitmap snapshot of the feed stands in for it. onCreate
 * wires the pager and reads preferences, seeds the category database, fixes the orientation from
 * the device size, and installs menu actions through a menu-utils class found by reflection. Load
 * and error messages arrive through handleMessage as integer codes: some set or clear the load
 * flags, and code 7 goes to errorOccured, which picks the dialog text by error type. The back key,
 * back presses and horizontal swipes all lead to displayMenuToggle. Each onStart starts background
 * push registration and analytics identification once an email is known.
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

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melmevel.CommonUtilities;
import com.melmevel.EumakhApplication;
import com.melmevel.GCMServerUtilities;
import com.melmevel.MainPagerAdapter;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.ServiceManager;
import com.melmevel.accesscontrol.UserAccessControl;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.ActionBarFragment;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.fragments.PagerMainFeedFragment;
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

import org.json.JSONObject;

import java.util.ArrayList;

// @formatter:off
public class CategoryActivity extends SherlockFragmentActivity implements ServiceManager.MessageReceiver {
    
    private static final String TAG = "CategoryActivity";

    public static final int ACTIVITY_CHOOSE_CONTENTVIEW = 2;
    /**
     * Minimum travel in raw touch pixels on the dominant axis before dispatchTouchEvent treats a
     * lifted finger as a swipe; a 90 pixel drag is ignored whatever its direction.
     */
    final int SWIPE_MIN_DISTANCE = 100;


    /**
     * Message code that initHappyCard's pool thread sends once the dialog is built, so that
     * execute runs on mHandler's thread rather than on the worker.
     */
    private static final int HANDLER_MSG_TYPE_HAPPY_CARD_CREATION_COMPLETE = 0;

    /**
     * Chosen in onCreate from the screen_xlarge resource boolean; onCreate and
     * onConfigurationChanged use it to decide the orientation lock.
     */
    public static final int DISPLAY_MODE_HANDSET = 0;
    public static final int DISPLAY_MODE_TABLET_LANDSCAPE = 1;

    public static final String PREFKEY_RTC_WAKEUP = "rtcWakeup";
    public static final boolean DEFAULT_RTC_WAKEUP = true;

    public static final String PREFKEY_LOAD_INTERVAL = "loadInterval";
    public static final String DEFAULT_LOAD_INTERVAL = "1_hour";

    public static final String PREFKEY_LOAD_IN_BACKGROUND = "loadInBackground";
    public static final boolean DEFAULT_LOAD_IN_BACKGROUND = true;

    public static final int DEFAULT_ITEM_LOAD_LIMIT = 4;

    /**
     * Default for the "displayFullError" preference read in errorOccured; while that preference is
     * true, every error shows only its raw error text.
     */
    public static final boolean DEFAULT_DISPLAY_FULL_ERROR = false;

    /**
     * Values of the "type" key in a code 7 message bundle. errorOccured branches on them, and a
     * fatal type makes the next dismissal of the error dialog end the process.
     */
    public static final int ERROR_TYPE_GENERAL = 0;
    public static final int ERROR_TYPE_INTERNET = 1;
    public static final int ERROR_TYPE_FATAL = 2;

    public static final byte[] NO_THUMBNAIL_URL_CODE = new byte[] {127};
    
    /**
     * Preferences file named by R.string.preference_file_name, opened in onCreate before
     * loadSettings; errorOccured and the load methods read "lastLoadTime" and "displayFullError"
     * from it.
     */
    private SharedPreferences settings;
    private Dialog backgroundLoadDialog;
    /**
     * Non-null while an error dialog is up. showErrorDialog builds no second dialog until
     * closeErrorDialog clears this, so errors arriving in that gap are not shown.
     */
    private Dialog errorDialog;
    /**
     * Set by any fatal error and never cleared in this class, so the next dialog confirmation
     * exits, even when that dialog came from a later non-fatal error.
     */
    private boolean errorWasFatal;

    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so it is
     * bound to the main thread's looper; messages posted from pool threads are handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_TYPE_HAPPY_CARD_CREATION_COMPLETE:
                    if (happyCard != null) {
                        happyCard.execute();
                    }
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Static pending orientation request that onCreate reads. -1 means none; on a handset, a
     * landscape or portrait value is applied once and then reset to -1, so a later creation falls
     * back to unspecified.
     */
    public static int screenOrientation = -1;
    private int currentDisplayMode;
    /**
     * Static pixel sizes of the current display, refreshed in onCreate and onResume; they swap
     * when the orientation changes.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Set by message code 26 and cleared only by fullLoadComplete, and only while loadInProgress
     * is true.
     */
    boolean fullLoadInProgress;
    
    /**
     * Static references set in each onCreate, so the most recently created activity wins; both are
     * null before the first onCreate.
     */
    private static Context context;
    private static CategoryActivity activityInstance;

    private DatabaseHandler database;

    /**
     * Built either on a pool thread by initHappyCard or on demand in onBackPressed when the back
     * press finds it still null.
     */
    private HappyCardDialog happyCard;

    /**
     * Once set by the first internet error, later internet errors are only logged; this class
     * never resets it.
     */
    private boolean errorDuringThisLoad;

    /**
     * Mirrors the "lastLoadTime" preference; loadSettings and fullLoadComplete copy it in through
     * setLastLoadTime.
     */
    private long lastLoadTime;

    /**
     * Set by message code 16. fullLoadComplete acts only while this is true, so a completion with
     * no begin message before it is ignored.
     */
    private boolean loadInProgress;

    ArrayList<NewsItem> items;
    ListView listView;

    /**
     * Supplies the pager's pages; getFeedFilter assumes item 0 is a PagerMainFeedFragment.
     */
    private MainPagerAdapter mainPagerAdapter;
    ViewPager viewPager;

    /**
     * Shows a snapshot of the feed while the menu slides in or out; clicking it toggles the menu.
     */
    private ImageView feedImage;
    private LinearLayout feedLayout;
    private LinearLayout menuLayout;
    private LinearLayout menufeedItems;

    private TranslateAnimation scrollDownAnimation;
    private TranslateAnimation scrollUpAnimation;
    private TranslateAnimation gridDownAnimation;
    private TranslateAnimation gridUpAnimation;

    private RelativeLayout parentLayout;
    private View contentView;
    private GridView gridLayout;

    private RelativeLayout scrollLayout;

    private UserAccessControl mAccess;

    private EumakhAdDialog eumakhAdDialog;
    
    /**
     * Offsets in dp that scrollAnimation and gridAnimation convert with dpToPx; the inverse value
     * slides a view back up by the same 125 dp.
     */
    private static final int TOP_MARGIN_UP = 0; 
    private static final int TOP_MARGIN_DOWN = 125; 
    private static final int TOP_MARGIN_DOWN_INVERSE = -125; 
    
    /**
     * Coordinates of the last ACTION_DOWN and ACTION_UP, kept between events so the up event can
     * measure the swipe.
     */
    private float downX = 0;
    private float downY = 0;
    private float upX = 0;
    private float upY = 0;
    
    /**
     * Listeners that dispatchTouchEvent calls for each event, in registration order.
     */
    private ArrayList<MyOnTouchListener> onTouchListeners = new ArrayList<CategoryActivity.MyOnTouchListener>();
    
    /**
     * Handles the back key before onBackPressed. On page 0 with the menu open it closes the menu
     * and consumes the key; on page 1 it scrolls back to page 0. Any other case falls through to
     * super, which leads to onBackPressed.
     */
    public boolean dispatchKeyEvent (KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            
            // The pager is looked up again instead of using the field, and a null result sends the
            // key on unchanged.
            viewPager = (ViewPager) this.findViewById(R.id.mainPager);
            if (viewPager == null) {
                return super.dispatchKeyEvent(event);
            }
            switch (viewPager.getCurrentItem()) {
            case 0:
                if (isMenuDisplay()){
                    displayMenuToggle();
                    return true;
                }
                break;
            case 1:
                viewPager.setCurrentItem(0, true);
                return true;

            default:
                break;
            }
            
        }
        return super.dispatchKeyEvent(event);
    }
    

    /**
     * Receives messages from ServiceManager. Code 16 marks a load begun, 6 a full load complete,
     * and 7 carries an error bundle with "type", "message" and "error" keys; 26 flags a full load.
     * Any other code is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 16:
                loadBegun();
                break;

            case 6:
                Log.d(TAG, "Got message category loaded");
                fullLoadComplete();
                break;

            case 7:
                Bundle data = msg.getData();
                errorOccured(data.getInt("type"), data.getString("message"), data.getString("error"));
                break;

            case 26:
                fullLoadInProgress = true;
                break;

            default:
                break;
        }
    }
    public static Context getAppContext() {
        return CategoryActivity.context;
    }
    
    /**
     * Constructs and lays out the happy card on a high-priority pool thread, then posts a message
     * so that execute runs on mHandler's thread. A back press before that message arrives may
     * build a second dialog in onBackPressed.
     */
    private void initHappyCard() {
        
        ThreadPoolManager.startTask(new Runnable() {
            @Override
            public void run() {
                happyCard= new HappyCardDialog(CategoryActivity.this);
                happyCard.setLayout(R.layout.dialog_happy_card);
                happyCard.setCloseButton();
                
                Message msg = mHandler.obtainMessage(HANDLER_MSG_TYPE_HAPPY_CARD_CREATION_COMPLETE, null);
                mHandler.sendMessage(msg);
            }
            
        }, ThreadPoolManager.PRIORITY_HIGH);
                
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static instance and application context are set first, because fragments created by
        // setContentView may call getInstance or getAppContext.
        activityInstance = this;

        CategoryActivity.context = getApplicationContext();

        // UI initialize
        setContentView(R.layout.pager_main);
        
        this.feedImage = ((ImageView) this.findViewById(R.id.feedImage));
        this.feedImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                displayMenuToggle();
            }
        });
        
        this.feedLayout = ((LinearLayout) this.findViewById(R.id.pager_main_feed));
        this.menuLayout = ((LinearLayout) this.findViewById(R.id.pager_main_menu));
        
        // Page 0 is selected explicitly so that the feed is shown and the back-key and swipe
        // logic, which check for page 0, starts in the feed state.
        this.viewPager = (ViewPager) this.findViewById(R.id.mainPager);
        this.mainPagerAdapter = new MainPagerAdapter(this.getSupportFragmentManager());
        this.viewPager.setAdapter(this.mainPagerAdapter);
        this.viewPager.setCurrentItem(0);
        
        // On each page switch, the action bar fragment of the page being left is asked to destroy
        // whatever it shows, and a view event is tracked.
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            public void onPageSelected(int position) {
                Log.d("CategoryActivity", "Page changed to:" + position);
                switch (position) {
                case 0:
                    ActionBarFragment abDiscussion =  (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.discussion_actionbar);
                    abDiscussion.destroy();
                    EumakhApi.track("Viewed feed");
                    break;

                case 1:
                    ActionBarFragment abFeed =  (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
                    abFeed.destroy();
                    EumakhApi.track("Viewed discussion list");
                    break;
                }
                
            }
            
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing.
            }
            
            public void onPageScrollStateChanged(int state) {
                // Do nothing.
            }
        });
        
        this.loadInProgress = false;
        this.lastLoadTime = 0;

        // The preferences must be opened before loadSettings, which reads lastLoadTime from them.
        this.settings = this.getSharedPreferences(this.getString(R.string.preference_file_name),
                MODE_PRIVATE);
        this.loadSettings();
        this.database = EumakhApplication.getApplication(this).getDatabaseHandler();

        // Add categories list from XML file if not added previously.
        if (!this.database.isCreated()) this.database.addCategoriesFromXml();

        // A device that matches the xlarge resource qualifier is treated as a landscape tablet;
        // every other device is treated as a handset.
        if (this.getResources().getBoolean(R.bool.screen_xlarge)) {
            this.currentDisplayMode = DISPLAY_MODE_TABLET_LANDSCAPE;
        } else {
            this.currentDisplayMode = DISPLAY_MODE_HANDSET;
        }

        // Tablets are locked to landscape; handsets restore a pending orientation once.
        Log.d(TAG, "SETTING SCREEN ORIENTATION "+CategoryActivity.screenOrientation+" 1");
        if (this.currentDisplayMode == DISPLAY_MODE_TABLET_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (CategoryActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            CategoryActivity.screenOrientation = -1;
        } else if (CategoryActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            CategoryActivity.screenOrientation = -1;
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        this.setScreenSize();
        // Needs menuLayout, found above, because the menu utility attaches its actions to it.
        this.setupMenuAction();
        
        this.setActionBar();
        
		// The first-launch dialogs in checkSettings appear only when FeatureUtils reports a news
		// app.
		if (FeatureUtils.isNewsApp(this)) {
		    this.checkSettings();
		}
        // Analytics failures are printed and ignored so that they cannot abort activity creation;
        // onStart, onPause, onStop and onResume follow the same pattern.
        try {
            Analytics.onCreate(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        EumakhApi.track("Viewed feed");
        
        GoogleConversionPing.recordRemarketingPing(getApplicationContext(),
                "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
        
    }
    

  /**
     * check settings and display dialog
     */
    private void checkSettings() {
        // Looks at the previous launch count. On the first launch (count 0) it shows a
        // content-language picker; on the second (count 1) it shows the notification-time dialog;
        // after that it shows nothing. Any exception is printed and swallowed.
        try {
            final SettingsUtils settingsUtils = SettingsUtils.getInstance();
            int prevLaunchTimes = settingsUtils.getPrevLaunchTimes();
            // language setting
            if (prevLaunchTimes == 0) {
                final String lan = settingsUtils.getCurrentContentLanguage();
                // The preselected position defaults to 0 when no language is set or it is not
                // among the values; if the current language equals values[2], the picker opens on
                // row 2.
                final String[] values = context.getResources().getStringArray(R.array.content_language_entry_values);
                int pos = 0;
                if (lan != null) {
                    for (int i =0; i < values.length; i++) {
                        if (values[i].equals(lan)) {
                            pos = i;
                            break;
                        }
                    }
                }
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.settings_content_language_list_title)
                .setSingleChoiceItems(R.array.content_language_entries, pos,
                    new DialogInterface.OnClickListener() {
                        // Each tap stores the chosen language at once, before confirm or cancel is
                        // pressed.
                        public void onClick(DialogInterface dialogInterface, int which) {
                            String currentContentLanguage = values[which];
                            settingsUtils.updateCurrentContentLanguage(currentContentLanguage);
                        }
                    }
                )
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    // Confirm saves the language preference and refreshes the flip fragment's
                    // feeds if that fragment exists.
                    public void onClick(DialogInterface dialogInterface, final int id) {
                        settingsUtils.setLanguagePref();
                        if (CategoryFlipFragment.getInstance()!= null) {
                            CategoryFlipFragment.getInstance().loadFeeds(CategoryFlipFragment.FEED_LOAD_TYPE_REFRESH);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel restores the language captured when the dialog was built, undoing the
                    // taps made since.
                    public void onClick(DialogInterface dialogInterface, final int id) {
                        String currentContentLanguage = lan;
                        settingsUtils.updateCurrentContentLanguage(currentContentLanguage);
                    }
                })
                .create().show();
            } else if (prevLaunchTimes == 1) {
                // notification time setting
                settingsUtils.displayNotificationTimeSelectingDialog(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override 
    protected void onSaveInstanceState (Bundle outState){}
        
    /**
     * Runs on every onStart. Without a stored email it asks UserAccount to fetch the Google
     * account; with one, it starts GCM registration and analytics identification, each on its own
     * background thread.
     */
    public void	runUserEmailRelatedTasks() {
        String email = UserAccount.getInstance().getUserEmail();
        if (email == null) {
            UserAccount.getInstance().getUserGoogleAccount(this);
        } else {
            if (email != null) {
                final GCMRegisterTask task = new GCMRegisterTask(this);
                task.run();
                
                String signupDate = UserAccount.getUserSignupDate();
                IdentifyAnalyticsTask analyticsTask = new IdentifyAnalyticsTask(email, signupDate);
                analyticsTask.run();
            }
        }
        
    }
    
    /**
     * Posts the signup date to the user API, reads "user" then "id" from the JSON reply, and
     * identifies that id to Analytics with email and created traits. Any failure, such as a
     * network error or a missing key, is printed and dropped on the worker thread.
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
            Thread thread = new Thread( new Runnable() {
                
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        EumakhApi eumakhApi = new EumakhApi();
                        
                        String params = "created=" + signupDate;
                        JSONObject json = eumakhApi.postUser(params);
                        
                        JSONObject userObject = json.getJSONObject("user");    
                        String userId = userObject.getString("id");
                        Analytics.identify(userId, new Traits("email", email, "created", signupDate));
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }); 
            
            thread.start();
        
        }
    }
    
    
    
    
    /**
     * Analytics, the optional happy card and the email-related tasks all start here, so they run
     * again each time the activity returns to the foreground.
     */
    @Override 
    public void onStart() {
        super.onStart();
        
        try {
            Analytics.activityStart(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if (FeatureUtils.checkHappyCardOpen(this)) {
            initHappyCard();
        }
        
        runUserEmailRelatedTasks();
    }

    /**
     * Analytics is told before super.onPause, while the activity is still in the resumed state.
     */
    @Override
    protected void onPause() {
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

    /**
     * Hides the Sherlock action bar for this screen.
     */
    public void setActionBar() {
        getSupportActionBar().hide();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A tablet keeps the landscape lock onCreate set; a handset is held in portrait.
        this.setRequestedOrientation(this.currentDisplayMode == DISPLAY_MODE_TABLET_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Pixel dimensions come from the resources' display metrics, so they follow the current
     * orientation.
     */
    @SuppressLint("NewApi")
    private void setScreenSize() {
        DisplayMetrics size = this.getResources().getDisplayMetrics();

        screenWidth = size.widthPixels;
        screenHeight = size.heightPixels;
    }

    /**
     * Builds a dialog that cannot be cancelled; its confirm button clears the guard through
     * closeErrorDialog. If show throws, the exception is dropped while errorDialog keeps the built
     * dialog.
     */
    void showErrorDialog(String error) {
        if (this.errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(error);
            builder.setCancelable(false);
            builder.setPositiveButton(this.getResources().getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            CategoryActivity.this.closeErrorDialog();
                        }
                    });
            this.errorDialog = builder.create();

            try {
                this.errorDialog.show();
            } catch (Exception e) {}
        }
    }

    /**
     * Clears the one-dialog guard; after a fatal error it ends the process with status 1 instead
     * of returning to the app.
     */
    void closeErrorDialog() {
        this.errorDialog = null;
        if (this.errorWasFatal) {
            System.exit(1);
        }
    }

    /**
     * Null texts become "null" so that the string concatenation and Log.e, which rejects a null
     * message, still work.
     */
    void errorOccured(int type, String msg, String error) {
        if (msg == null) msg = "null";
        if (error == null) error = "null";

        if (type == ERROR_TYPE_FATAL) {
            this.errorWasFatal = true;
        }

        // The full-error preference overrides the type: it shows "Error: " plus the raw error,
        // logs nothing, and skips the once-per-load internet guard. With the preference off, a
        // type outside 0 to 2 is neither shown nor logged.
        if (this.settings.getBoolean("displayFullError", DEFAULT_DISPLAY_FULL_ERROR)) {
            this.showErrorDialog("Error: " + error);
        } else if (type == ERROR_TYPE_FATAL) {
            this.showErrorDialog("Fatal error:\n" + msg + "\nPlease try resetting the app.");
            Log.e("Eumakh SNSD", "Fatal error: " + msg);
            Log.e("Eumakh SNSD", error);
        } else if (type == ERROR_TYPE_GENERAL) {
            this.showErrorDialog("Error:\n" + msg);
            Log.e("Eumakh SNSD", "Error: " + msg);
            Log.e("Eumakh SNSD", error);
        } else if (type == ERROR_TYPE_INTERNET) {
            if (this.errorDuringThisLoad == false) {
                this.errorDuringThisLoad = true;
                this.showErrorDialog("Please check your internet connection.");
            }

            Log.e("Eumakh SNSD", "Error: " + msg);
            Log.e("Eumakh SNSD", error);
        }
    }

    void loadSettings() {
        if (this.settings != null) {
            this.setLastLoadTime(this.settings.getLong("lastLoadTime", 0));
        }
    }

    /**
     * Marks a load begun so that the next completion message is honoured.
     */
    void loadBegun() {
        this.loadInProgress = true;
    }

    /**
     * Clears both load flags and re-reads lastLoadTime from preferences, which only other code
     * writes here.
     */
    void fullLoadComplete() {
        if (this.loadInProgress) {
            this.loadInProgress = false;
            this.fullLoadInProgress = false;
            this.setLastLoadTime(this.settings.getLong("lastLoadTime", 0));
        }
    }

    /**
     * Looks up a class named like MainMenuUtils with "Extended" appended, in the same package, and
     * falls back to MainMenuUtils itself when that class is absent. setupMenuAction casts the
     * result, so an extended class has to subclass MainMenuUtils and have an accessible
     * no-argument constructor.
     */
    private Class getMainMenuUtilsClass() {
        
        String extClassName = MainMenuUtils.class.getName() + "Extended";
        try {
            return Class.forName(extClassName);
        } catch (ClassNotFoundException e) {
            return MainMenuUtils.class;
        }
    }
    
    
    void setLastLoadTime(long time) {
        this.lastLoadTime = time;
    }

    /**
     * Screen sizes are refreshed on each resume, and the Facebook install event is published
     * asynchronously with the app id from resources.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            Analytics.activityResume(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        this.setLastLoadTime(this.lastLoadTime);
        this.setScreenSize();
        Settings.publishInstallAsync(this, this.getString(R.string.fb_app_id));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public boolean isDatabaseCreated() {
        return this.database.isCreated();
    }

    /**
     * Delegates to the fragment the adapter returns for position 0; it throws if the adapter
     * yields another type there.
     */
    public String getFeedFilter() {
        PagerMainFeedFragment fragment = (PagerMainFeedFragment)this.mainPagerAdapter.getItem(0);
        return fragment.getFeedFilter();
    }
    
    /**
     * Alternates on each click: when clicked is true it slides the grid and scroll layouts down
     * and rotates the arrow clockwise, otherwise it slides them back and rotates the arrow
     * anticlockwise. Before Honeycomb it only flips the visibility of parentLayout.
     */
    class MenuClickListener implements View.OnClickListener {
        
        Context context;
        
        boolean clicked = true;
        
        public MenuClickListener(Context context) {
            super();
            this.context = context;
        }

        public void onClick(View v) {
            if (this.clicked) {
                
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    parentLayout.setVisibility(View.VISIBLE);
                } else {
                    parentLayout.startAnimation(gridDownAnimation);
                    scrollLayout.startAnimation(scrollDownAnimation);
                }
                Animation rotation = AnimationUtils.loadAnimation(this.context, R.anim.clockwise_anim_rotation);
                v.findViewById(R.id.menu_feed_all_itemsimage).startAnimation(rotation);
                this.clicked = false;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    parentLayout.setVisibility(View.GONE);
                } else {
                    parentLayout.startAnimation(gridUpAnimation);
                    scrollLayout.startAnimation(scrollUpAnimation);
                }
                Animation rotation = AnimationUtils.loadAnimation(this.context, R.anim.anticlockwise_animation);
                v.findViewById(R.id.menu_feed_all_itemsimage).startAnimation(rotation);
                this.clicked = true;
            }
        }
    }
    
    /**
     * A launch that carries a "contentType" extra just finishes. Otherwise an open menu is closed;
     * if it is not open, the feed action bar is asked to destroy what it shows, and only when it
     * reports nothing destroyed does the app say goodbye through the happy card or finish.
     */
    @Override
    public void onBackPressed() {
        
        try {
            String contentType = getIntent().getStringExtra("contentType");
            if(contentType != null) {
                finish();
                return;
            }
        } catch (Exception ex) {}
        
        if (isMenuDisplay()) {
            displayMenuToggle();
        } else {
            ActionBarFragment abFeed =  (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
            boolean isDestroy = abFeed.destroy();
            
            if (!isDestroy) {
                if (FeatureUtils.checkHappyCardOpen(this)) {
                    
                    if (happyCard == null) {
                        happyCard= new HappyCardDialog(this);
                    }

                    // With the happy card feature on, the back press does not finish here; leaving
                    // is handed to the dialog's executeBye.
                    happyCard.executeBye();
                } else {
                    finish();
                    System.gc();
                }
            }   
        }
        
    }

    /**
     * Slides the view vertically between two dp offsets over 350 ms. fillAfter holds the end
     * position until the end listener clears the animation and sets a real top margin: 0 to 125
     * leaves a 125 dp margin, and any other pair, such as 0 to -125, resets the margin to 0.
     */
    private TranslateAnimation scrollAnimation(final View view, final int fromMargin, final int toMargin){
        TranslateAnimation scrollSelect = new TranslateAnimation(0 , 0, EumakhApplication.dpToPx(fromMargin), EumakhApplication.dpToPx(toMargin));
        scrollSelect.setDuration(350);
        scrollSelect.setFillAfter(true);
        scrollSelect.setFillEnabled(true);
        scrollSelect.setAnimationListener(new Animation.AnimationListener(){

            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                if (fromMargin == TOP_MARGIN_UP && toMargin == TOP_MARGIN_DOWN) {
                    setTopMargin(view, EumakhApplication.dpToPx(toMargin));
                } else {
                    setTopMargin(view, EumakhApplication.dpToPx(TOP_MARGIN_UP));
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        return scrollSelect;
    }
    
    /**
     * Mirrors scrollAnimation with the opposite end margins. The 0 to 125 slide ends with a top
     * margin of 0, and any other pair ends at toMargin, so 0 to -125 leaves the view at -125 dp.
     */
    private TranslateAnimation gridAnimation(final View view, final int fromMargin, final int toMargin){

        TranslateAnimation scrollSelect = new TranslateAnimation(0 , 0, EumakhApplication.dpToPx(fromMargin), EumakhApplication.dpToPx(toMargin));

        scrollSelect.setDuration(350);
        scrollSelect.setFillAfter(true);
        scrollSelect.setFillEnabled(true);
        scrollSelect.setAnimationListener(new Animation.AnimationListener(){

            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                if (fromMargin == TOP_MARGIN_UP && toMargin == TOP_MARGIN_DOWN) {
                    setTopMargin(view, EumakhApplication.dpToPx(TOP_MARGIN_UP));
                } else {
                    setTopMargin(view, EumakhApplication.dpToPx(toMargin));
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        return scrollSelect;
    }

    /**
     * The value is applied in pixels, and callers convert it with dpToPx. The other three margins
     * are reset to 0, and the cast requires that the parent supply MarginLayoutParams.
     */
    private void setTopMargin(final View view, int topMarginInDips){
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMargins(0, topMarginInDips,0,0);
        view.setLayoutParams(layoutParams);
    }

    /**
     * On a background thread, checks device and manifest support, then reads the stored GCM id.
     * With no id it registers with GCM using the sender id; with an id it registers that id with
     * the app's server.
     */
    class GCMRegisterTask {
        Context context;
        
        public GCMRegisterTask(Context context) {
            this.context = context;
        }
    
        public void run() {
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    GCMRegistrar.checkDevice(GCMRegisterTask.this.context);
                    GCMRegistrar.checkManifest(GCMRegisterTask.this.context);
                    final String regId = GCMRegistrar.getRegistrationId(GCMRegisterTask.this.context);
                    Log.d(TAG, "GCM checking if device already registered");
                    if (regId.equals("")) {
                        // Not registered yet: register with GCM.
                        GCMRegistrar.register(GCMRegisterTask.this.context, CommonUtilities.SENDER_ID);
                    } else {
                        // Device is already registered on GCM, check server.
                        GCMServerUtilities.register(GCMRegisterTask.this.context, regId);
                        Log.v(TAG,"GCM already registered, check register with server, regId=" +regId);
                    }
                }
            });
            
            thread.start();
        }
    }
    
    // Syncs the user's access level in the background.
    public void syncUserAccess(String email) {

        new Thread(new Runnable() {
            public void run() {
                UserAccessControl.forUser(email);
            }
        }).start();
    }
    
    /**
     * Scrolls the pager to the given page with smooth animation; back-key and swipe handling
     * depend on which page is current.
     */
    public void setMainPagerCurrentItem(int index) {
        viewPager.setCurrentItem(index, true);
    }

    /**
     * Refreshes the favorites label before toggling, so the menu shows the label text followed by
     * the count in brackets, for example " (3)" when countFavoritesByType(null) returns 3.
     */
    public void toggleMainMenu() {
        TextView txtFavorites = (TextView) findViewById(R.id.menu_favorites_text);
        txtFavorites.setText(getResources().getString(R.string.menu_favorites) + " (" + String.valueOf(database.countFavoritesByType(null)) + ")");
        this.displayMenuToggle();
    }
    
    /**
     * Forwards the count to the feed action bar fragment; it does nothing when that fragment is
     * not attached. The next two methods follow the same pattern.
     */
    public void initUnviewBoard(int count) {
        ActionBarFragment abFragment = (ActionBarFragment) this.getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
        if (abFragment != null) {
            abFragment.initUnviewBoard(count);
        }
    }
    
    public void updateUnviewBoard(int updateCnt) {
        ActionBarFragment abFragment = (ActionBarFragment) this.getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
        if (abFragment != null) {
            abFragment.updateUnviewBoard(updateCnt);
        }
    }
    
    public void updateOptionFilterSelected(int idx) {
        ActionBarFragment abFragment = (ActionBarFragment) this.getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
        if (abFragment != null) {
            abFragment.updateOptionFilterSelected(idx); 
        }
    }
   
   
    public static CategoryActivity getInstance() {
        return CategoryActivity.activityInstance;
    }

    /**
     * The menu's visibility is the only record of whether the menu is open, and the back, swipe
     * and toggle paths all read it.
     */
    private boolean isMenuDisplay() {
        return this.menuLayout.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Closing slides the menu and the feed snapshot, and the end listener restores the real feed.
     * Opening snapshots the feed, shows the snapshot in its place, hides the feed, and slides the
     * snapshot and menu in.
     */
    public void displayMenuToggle() {
        
        if (this.menuLayout.getVisibility() == View.VISIBLE) {

            //Hide Menu to Feed

            MenuCloseAnimation animationMenu = new MenuCloseAnimation(true);
            final MenuCloseAnimation animationFeed = new MenuCloseAnimation(false);
            
            animationFeed.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation){
                    
                }
                
                public void onAnimationRepeat(Animation animation){
                    
                }

                // The feed comes back only when the slide-out animation ends, so the snapshot
                // covers it until then. A hidden view that keeps its animation still takes touches.
                public void onAnimationEnd(Animation animation) {
                    CategoryActivity.this.feedImage.setVisibility(View.GONE);
                    CategoryActivity.this.feedImage.clearAnimation();
                    CategoryActivity.this.menuLayout.setVisibility(View.GONE);
                    CategoryActivity.this.menuLayout.clearAnimation();
                    CategoryActivity.this.feedLayout.setVisibility(View.VISIBLE);
                }
            });
            
            this.menuLayout.startAnimation(animationMenu);
            this.feedImage.setAnimation(animationFeed);
            Log.d("CategoryActivity", "menu closed");            
        } else {
            
            //Show feed to Menu
            
            MenuOpenAnimation animationFeed = new MenuOpenAnimation(false);
            MenuOpenAnimation animationMenu = new MenuOpenAnimation(true);
            
            // The snapshot is taken before feedLayout becomes GONE, while it still has its
            // laid-out size. If the feed has not been laid out, Bitmap.createBitmap rejects the
            // zero width or height.
            Bitmap bitmap = CategoryActivity.createFeedBitmap(this.feedLayout);
            this.feedImage.setImageBitmap(bitmap);
            this.feedImage.setVisibility(View.VISIBLE);
            this.feedImage.startAnimation(animationFeed);
            this.feedLayout.setVisibility(View.GONE);
            this.menuLayout.startAnimation(animationMenu);
            this.menuLayout.setVisibility(View.VISIBLE);
            Log.d("CategoryActivity", "menu shown");
            
        }
        
    }
    /**
     * Instantiates the chosen menu class reflectively. Instantiation and access errors are printed
     * and leave the menu without actions; a failed cast is not caught.
     */
    private void setupMenuAction() {
        Class c = getMainMenuUtilsClass();
        try {
            MainMenuUtils util = (MainMenuUtils) c.newInstance();
            util.setupMenuActions(this, this.menuLayout);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Draws the view into a new ARGB_8888 bitmap of the view's current size at 4 bytes per pixel,
     * so a 720 by 1280 feed takes about 3.7 MB on each menu opening.
     */
    public static Bitmap createFeedBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        
        return bitmap;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {       
        // gesture support
        try {
            // Registered listeners see every event before gesture handling, and their return value
            // is ignored. A copy is walked, so a listener may unregister itself.
            for (MyOnTouchListener listener : new ArrayList<MyOnTouchListener>(onTouchListeners)) {
                listener.onTouch(ev);
            }
            
            // getAction is not masked, so multi-pointer actions match neither case and only pass
            // through to super.
            int action = ev.getAction();
            float x = ev.getX();
            float y = ev.getY();
    
            switch(action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_UP: {
                
                upX = x;
                upY = y;
                float deltaX = upX - downX;
                float deltaY = upY - downY;
                double distance = Math.sqrt(Math.abs(deltaX) * Math.abs(deltaX) + Math.abs(deltaY) * Math.abs(deltaY));
                // Angle of the swipe from horizontal in whole degrees. For deltaX 150 and deltaY
                // 50 the distance is about 158.1, asin(0.316) is about 18.4 degrees, and the
                // result rounds to 18, which counts as horizontal. For 120 across and 80 down the
                // angle is 34, which fits neither branch.
                int degree = Math.round((float)(Math.asin(Math.abs(deltaY)/distance)/Math.PI * 180));
                Log.d("Menu Drawer", "deltaX=" + deltaX + " deltaY=" + deltaY + " degree=" + degree);
                
                // swipe horizontal?
                if(Math.abs(deltaX) > SWIPE_MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY) && degree <= 30) {
                    if (this.viewPager.getCurrentItem() == 0) {
                        if (deltaX > 0 && !isMenuDisplay()) {
                            Log.d("Menu Drawer", "open menu");
                            this.toggleMainMenu();
                            // Consuming the up event here means super never dispatches it, so
                            // child views never receive the ACTION_UP that ends the swipe. A swipe
                            // right opens the menu and a swipe left closes it, both only on page
                            // 0.
                            return true;
                        } else if (deltaX < 0 && isMenuDisplay()) {
                            Log.d("Menu Drawer", "close menu");
                            this.toggleMainMenu();
                            return true;
                        }
                    }
                } else if (Math.abs(deltaY) > SWIPE_MIN_DISTANCE && Math.abs(deltaX) < Math.abs(deltaY) && degree > 30) {
                    // Vertical swipes are only logged, then passed on to the views through super.
                    if(deltaY > 0) {
                        Log.d("Menu Drawer", "flip down");
                    } else if (deltaY < 0) {
                        Log.d("Menu Drawer", "flip up");
                    }
                }
            }
                break;
            }
            
            
            return super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            // Any exception during listener calls or gesture math drops the event: it is printed,
            // false is returned and the views never see it.
            ex.printStackTrace();
            return false;
        } // End of gesture
    }
    
    public interface MyOnTouchListener {
        public boolean onTouch(MotionEvent ev);
    }
    
    /**
     * The list keeps duplicates, so a listener added twice is called twice per event, and each
     * unregister removes only its first occurrence.
     */
    public void registerMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
        this.onTouchListeners.add(myOnTouchListener);
    }
    
    public void unregisterMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
        this.onTouchListeners.remove(myOnTouchListener);
    }
}
// @formatter:on
