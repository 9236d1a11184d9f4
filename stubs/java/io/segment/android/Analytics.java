// Stands in for Segment's Android library 0.x: keeps copies of tracked events and identified users in memory.
package io.segment.android;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.segment.android.models.EventProperties;
import io.segment.android.models.Traits;

public class Analytics {
    /** One {"type":"track","event","properties"} or {"type":"identify","userId","traits"} per call, in order. */
    public static final List<JSONObject> calls = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void onCreate(Context context) {
        initialize(context);
    }

    public static void activityStart(Activity activity) {
    }

    public static void activityStop(Activity activity) {
    }

    public static void activityPause(Activity activity) {
    }

    public static void activityResume(Activity activity) {
    }

    public static void track(String event, EventProperties properties) {
        record("track", "event", event, "properties", properties);
    }

    public static void identify(String userId, Traits traits) {
        record("identify", "userId", userId, "traits", traits);
    }

    /**
     * Unlike Segment's library, nothing is sent anywhere: each call is kept in calls instead. Its
     * data is copied through its JSON text, so later changes to the caller's object don't show.
     */
    private static void record(String type, String idKey, String id, String dataKey, JSONObject data) {
        try {
            calls.add(new JSONObject().put("type", type).put(idKey, id).put(dataKey, data == null ? null : new JSONObject(data.toString())));
        } catch (JSONException e) {
            // a copy of a valid JSONObject always parses
        }
    }
}
