package com.melmevel;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the backend stand-in, the device's Google account, and waiting for background work. */
public final class TestSupport {
    public static final String BASE = "http://127.0.0.1:18089";
    public static final String EMAIL = "reader@example.com";
    public static final String TOKEN = "reader-token";
    private static Process server;

    private TestSupport() {
    }

    /** Starts stubs/server/server.py with its data file unless one already listens; it stops with the JVM. */
    public static synchronized void startServer() throws Exception {
        if (listening()) return;
        server = new ProcessBuilder("python3", "stubs/server/server.py", "stubs/server/data.json")
                .directory(new File(System.getProperty("basedir", "."))).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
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
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner s = new Scanner(in, "UTF-8")) {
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
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
