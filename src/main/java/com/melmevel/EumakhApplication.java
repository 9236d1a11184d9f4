/*
 * Sets up process-wide services once, when the Android application is created, and lends them to
 * the rest of the app. onCreate starts analytics and the crash handler, picks one cache folder for
 * both AQuery and a BitmapLruCache, and registers the device for GCM. It then loads typefaces,
 * opens the database handler and fills the DatabaseProvider URI fields from the app_id resource.
 * The static context set in onCreate backs every static helper here (unit conversions, endpoints,
 * shared preferences), so those helpers may run only after onCreate has assigned it.
 */
package com.melmevel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.data.DatabaseProvider;
import com.melmevel.utils.AnalyticsExceptionParser;
import com.melmevel.utils.FontsOverride;
import com.melmevel.utils.TrackerUtils;
import com.melmevel.utils.UserAccount;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.android.gcm.GCMRegistrar;
import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.Logger;
import com.google.tagmanager.TagManager;

import java.io.File;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class EumakhApplication extends Application {
    /**
     * 1 - Development, 2 - Production
     */
    public final static int ENV = 2;


    /**
     * ENV above equals this value; the endpoint getters below read only the production string
     * resources and do not consult ENV.
     */
    public final static int ENV_PRODUCTION = 2;
    public final static int ENV_DEVELOPMENT = 1;
    /**
     * Appended to either the external storage root or the app's files directory in onCreate, so
     * the cache always sits in a subfolder of this name.
     */
    public final static String CACHE_FOLDER = "/Android-BitmapCache";

    /**
     * Built in onCreate and null until then, which is why onLowMemory checks it.
     */
    private BitmapLruCache mCache;
    private DatabaseHandler mDatabaseHandler;

    private Typeface mRobotoTypeface;
    private Typeface mRobotoBoldTypeface;
    private Typeface mRobotoBlackTypeface;
    private Typeface mOswaldBoldTypeface;

    public final static String BUGSENSE_KEY = "YOUR_BUGSENSE_KEY";

    protected static Context context;

    /**
     * Keys for values kept in the preferences file returned by getAppSharedPreferences.
     */
    public static final String PREF_USER_FIRST_NAME = "firstName";
    public static final String PREF_USER_LAST_NAME = "lastName";
    public static final String PREF_USER_NAME = "name";
    public static final String PREF_USER_EUMAKH_SESSION_KEY = "eumakhSessionKey";
    public static final String PREF_USER_LOGGED_IN = "loggedIn";
    public static final String PREF_USER_FB_ACCESS_TOKEN = "fbAccessToken";
    public static final String PREF_USER_SIGNUP_DATE = "userSignupDate";
    public static final String PREF_USER_SHOWED_HAPPY_CARD = "showedHappyInDate";
    public static final String PREF_USER_SHOWED_HAPPY_CARD_FEED_ZERO = "showedHappyFeedZeroInDate";
    public static final String PREF_USER_LEVEL_HAPPY_CARD = "showedHappyLevel";
    public static final String PREF_USER_SHOWED_FEATURE_PAGE = "showedFeaturePage";

    /**
     * Created on the first getAppSharedPreferences call and reused after that.
     */
    private static SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {

        Log.d("EumakhApplication", "Created!!");
        super.onCreate();
        // Analytics is set up before the static context is assigned; it is passed this directly
        // instead of going through the static helpers.
        initGoogleAnalytics();
        // Initialize global context.
        context = this;

        // Setup handler for uncaught exceptions.
        BugSenseHandler.initAndStartSession(this, BUGSENSE_KEY);

        // External storage is used when it is mounted; otherwise the folder goes under internal
        // app storage, so a cache directory exists either way.
        File cacheLocation;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheLocation = new File(Environment.getExternalStorageDirectory() + CACHE_FOLDER);
        } else {
            cacheLocation = new File(getFilesDir() + CACHE_FOLDER);
        }
        // mkdirs creates any missing parent folders, and its boolean result is ignored, so an
        // existing folder is not an error.
        cacheLocation.mkdirs();
        AQUtility.setCacheDir(cacheLocation);


        // The same folder backs the AQuery cache above and the disk layer of this bitmap cache,
        // with an in-memory layer on top.
        BitmapLruCache.Builder builder = new BitmapLruCache.Builder(this);
        builder.setMemoryCacheEnabled(true).setDiskCacheEnabled(true)
                .setDiskCacheLocation(cacheLocation);
        mCache = builder.build();

        // initialize user account
        UserAccount.getInstance();

        // Any exception from the device or manifest checks or from registration is caught and
        // printed, so GCM problems never stop the rest of onCreate.
        try {
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            String id = GCMRegistrar.getRegistrationId(this);
            Log.d("EumakhApplication", "Registration ID IS " + id);
            // An empty registration id means none is stored yet, so registration is requested with
            // the sender id; otherwise the stored id is kept.
            if (id.equals("")) {
                GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
            } else {
                Log.v("EumakhApplication", "Already registered");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //set up roboto font family
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/montserrat/Montserrat-Regular.ttf");
        // Each typeface is loaded once from assets and handed out by the getters below, so callers
        // share one instance instead of reading the font file again.
        mRobotoTypeface = Typeface.createFromAsset(getAssets(), "fonts/roboto/Roboto-Light.ttf");
        mRobotoBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/roboto/Roboto-Medium.ttf");
        mRobotoBlackTypeface = Typeface.createFromAsset(getAssets(), "fonts/roboto/Roboto-Black.ttf");

        mOswaldBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/oswald/Oswald-Bold.ttf");


        mDatabaseHandler = new DatabaseHandler(this);

        // Must run before anything queries DatabaseProvider through these URIs, since the fields
        // are filled from a resource at runtime.
        setupDatabaseProviderNamespaces();

        //google tag manager
        // Obtain a TagManager instance
        TagManager tagManager = TagManager.getInstance(this);

        // Modify the log level of the logger to print out not only
        // warning and error messages, but also information messages.
        tagManager.getLogger().setLogLevel(Logger.LogLevel.INFO);

        // The container is opened with PREFER_NON_DEFAULT; the call's result is not kept, and the
        // notifier's callback has an empty body.
        ContainerOpener.openContainer(tagManager,
                getResources().getString(R.string.gtm_id),
                ContainerOpener.OpenType.PREFER_NON_DEFAULT,
                null,
                new ContainerOpener.Notifier() {
                    @Override
                    public void containerAvailable(Container container) {
                        // Handle assignment of callback.
                        // This method is invoked when the container loads.
                        // If no container could be loaded in the designated loading interval
                        // this method will be invoked with null instead.
                    }

                }

        );

        // Sent last, after every service above has been set up.
        TrackerUtils.trackEvents("Started App");

    }

    /**
     * If the current default uncaught-exception handler is an analytics ExceptionReporter, its
     * parser is replaced by AnalyticsExceptionParser; any other handler is left unchanged.
     */
    private void initGoogleAnalytics() {
        // Get tracker.
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        Thread.UncaughtExceptionHandler myHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        if (myHandler instanceof ExceptionReporter) {
            ExceptionReporter exceptionReporter = (ExceptionReporter) myHandler;
            exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
        }
    }

    private void setupDatabaseProviderNamespaces() {
        String app_id = getString(R.string.app_id);
        DatabaseProvider.AUTHORITY = app_id;
        DatabaseProvider.CONTENT_URI = Uri.parse("content://" + app_id);
        DatabaseProvider.CONTENT_URI_CATEGORIES = Uri.parse("content://" + app_id + "/categories");
        DatabaseProvider.CONTENT_URI_ENABLED_CATEGORIES = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_CATEGORIES, "enabled");
        DatabaseProvider.CONTENT_URI_CATEGORY_BY_ID = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_CATEGORIES, "id");
        DatabaseProvider.CONTENT_URI_CATEGORY_BY_NAME = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_CATEGORIES, "name");
        DatabaseProvider.CONTENT_URI_ITEMS = Uri.parse("content://" + app_id + "/items");
        DatabaseProvider.CONTENT_URI_ITEMS_BY_CATEGORY = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, "category");
        DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, "content");
        DatabaseProvider.CONTENT_URI_ITEMS_FAVORITES = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, "favorites");
        DatabaseProvider.CONTENT_URI_UNDOWNLOADED_ITEMS = Uri.withAppendedPath(DatabaseProvider.CONTENT_URI_ITEMS, "undownloaded");
        DatabaseProvider.CONTENT_URI_RELATIONSHIPS = Uri.parse("content://" + app_id + "/relationships");
        DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS = Uri.parse("content://" + app_id + "/lyrics/albums");
        DatabaseProvider.CONTENT_URI_LYRICS_TRACKS = Uri.parse("content://" + app_id + "/lyrics/tracks");
        DatabaseProvider.CONTENT_URI_LYRICS_CONTENTS = Uri.parse("content://" + app_id + "/lyrics/contents");
        DatabaseProvider.CONTENT_URI_OFFICIAL_MVS = Uri.parse("content://" + app_id + "/officialmvs");

        // Called only after AUTHORITY and every URI field have been assigned.
        DatabaseProvider.setupUriMatcher();
    }

    public BitmapLruCache getBitmapCache() {
        return mCache;
    }

    @Override
    public void onLowMemory() {
        // Drops in-memory bitmaps when the system reports low memory.
        if (mCache != null)
            mCache.trimMemory();
    }

    public Typeface getRobotoTypeface() {
        return mRobotoTypeface;
    }

    public Typeface getRobotoBoldTypeface() {
        return mRobotoBoldTypeface;
    }

    public Typeface getRobotoBlackTypeface() {
        return mRobotoBlackTypeface;
    }

    public Typeface getOswaldBoldTypeface() {
        return mOswaldBoldTypeface;
    }


    public DatabaseHandler getDatabaseHandler() {
        return mDatabaseHandler;
    }

    /**
     * Get the Application Class Object
     *
     * @param context Application Context
     * @return EumakhApplication object
     */
    public static EumakhApplication getApplication(Context context) {
        return (EumakhApplication) context.getApplicationContext();
    }

    /**
     * Returns the Application Context
     *
     * @return Application Context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Converts dp to pixels and rounds to the nearest whole pixel: at density 1.5, 10dp gives
     * 15.5, which truncates to 15, while 11dp gives 17.0 and so 17.
     */
    public static int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * Adds 0.5 to round to the nearest dp: at density 2, 21px gives 10.5, which becomes 11.
     */
    public static int pxToDp(int px) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) ((px / density) + 0.5f);
    }

    /**
     * Only null and zero-length strings count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String string) {
        return (string == null || string.length() == 0);
    }

    public static String getApiEndpoint() {
        return getContext().getResources().getString(R.string.api_production);
    }

    public static String getShareEndpoint() {
        String sharePoint = getContext().getResources().getString(R.string.share_endpoint_production);
        // The result is the share endpoint, then the channel id, then a trailing slash; for
        // example, base share/ and id 7 give share/7/.
        return sharePoint + context.getString(R.string.eumakh_channel_id) + "/";
    }

    /**
     * CommonUtilities also reads this when it sets its SERVER_URL constant, so that class must not
     * be loaded before context is set.
     */
    public static String getGcmEndpoint() {
        return getContext().getResources().getString(R.string.gcm_endpoint_production);
    }

    public static SharedPreferences getAppSharedPreferences() {
        // Opened once in private mode under the file name from resources; later calls return the
        // same instance.
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(
                    context.getString(R.string.preference_file_name), MODE_PRIVATE);
        }
        return sharedPreferences;
    }
}
