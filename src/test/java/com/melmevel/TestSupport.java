package com.melmevel;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.aphidmobile.flip.FlipViewController;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.MainActivity;
import com.melmevel.fragments.CategoryFlipFragment;

/** Shared by the tests: the backend stand-in, the device's Google account, and waiting for background work. */
public final class TestSupport {
    /**
     * BASE and listening() must name the same port, 18089. If they differ, startServer waits its
     * full 10 s on every call and starts another server each time.
     */
    public static final String BASE = "http://127.0.0.1:18089";
    public static final String EMAIL = "reader@example.com";
    public static final String TOKEN = "reader-token";
    private static Process server;

    private TestSupport() {
    }

    /** Starts stubs/server/server.py with its data file unless one already listens; it stops with the JVM. */
    public static synchronized void startServer() throws Exception {
        // A server from an earlier test in this JVM, or one started by hand, is reused. In that
        // case server stays unset and no shutdown hook is added.
        if (listening()) return;
        server = new ProcessBuilder("python3", "stubs/server/server.py", "stubs/server/data.json")
                .directory(new File(System.getProperty("basedir", "."))).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "stub-server.log")).start();
        // The hook stops only the process this JVM started.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls at most 100 times, 100 ms apart, so about 10 s. If nothing listens it returns
        // without error, and the first fetch fails instead.
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        // Any failure to connect counts as not listening.
        try (Socket s = new Socket("127.0.0.1", 18089)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** What the stand-in recorded (GET /_state). */
    public static JSONObject state() throws Exception {
        return new JSONObject(fetch(BASE + "/_state"));
    }

    public static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A status of 400 or above reads the error stream, so an error body comes back as text
        // instead of an exception.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole body one token. An empty body yields "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** The device's Google account, whose token the stand-in's userinfo knows. */
    public static Account addGoogleAccount() {
        Account account = new Account(EMAIL, "com.google");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile", TOKEN);
        return account;
    }

    /** Runs the main looper and lets background threads work until the condition holds (or 15 s pass). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 300 rounds of 50 ms make the 15 s. The condition is checked after each idle, so results
        // that background threads posted to the main thread are seen. A timeout returns false and
        // does not throw.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A null result counts as false. An exception thrown by the condition ends the wait.
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets bindService reach EumakhService, as the device's system does for the manifest's service. */
    public static void bindEumakhService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EumakhService.class),
                Robolectric.setupService(EumakhService.class).onBind(null));
    }

    /** Does the device's part of a start: the Google account, MainActivity, the activities it starts up to
     *  CategoryActivity, the first feed load, and the first-launch language dialog confirmed as a user would. */
    public static CategoryActivity launch() throws Exception {
        startServer();
        addGoogleAccount();
        bindEumakhService();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-slot array lets the lambda hand back the intent it found.
        final Intent[] next = new Intent[1];
        // Stops at CategoryActivity, or when no activity starts within 15 s. In that second case
        // the cast in the return throws.
        while (!(activity instanceof CategoryActivity)
                && waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
            // The next activity is built from the intent's explicit component and is given that
            // intent, so its extras arrive.
            activity = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        }
        final FlipViewController flip = activity.findViewById(R.id.flipView);
        // The result is not checked. If the feed never loads, launch carries on after 15 s.
        waitFor(() -> flip.getAdapter().getCount() > 0 && !CategoryFlipFragment.getInstance().isLoading);
        // The latest dialog may be an old one, so it is clicked only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits again for any load that the confirmation starts.
            waitFor(() -> !CategoryFlipFragment.getInstance().isLoading);
        }
        return (CategoryActivity) activity;
    }

    /** A finger drag across the activity's window: down, two moves, up. */
    public static void swipe(Activity activity, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Sends four events at 0, 30, 60 and 90 ms, each a third further along. For example, x
        // from 0 to 300 gives 0, 100, 200, 300.
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, action, x0 + (x1 - x0) * i / 3, y0 + (y1 - y0) * i / 3, 0));
        }
        // Runs what the gesture posted, such as click handlers, before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the middle of a view, dispatched through the activity's window as a touch screen does. */
    public static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Start and end are the same point, so the gesture has no movement and reads as a tap.
        swipe(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }
}
