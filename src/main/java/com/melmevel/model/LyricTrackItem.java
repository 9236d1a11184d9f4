/*
 * Track entry parsed from JSON with required _id, title and track keys; videoId becomes null when
 * the key is absent or JSON null, and duration is not set here.
 */
package com.melmevel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricTrackItem {
    public String id;
    public String title;
    public String track;
    public String videoId;
    public String duration;

    public LyricTrackItem() {
    }

    public LyricTrackItem(JSONObject obj) throws JSONException {
        this.id = obj.getString("_id");
        this.title = obj.getString("title");
        this.track = obj.getString("track");
        if (obj.isNull("videoId"))
            this.videoId = null;
        else
            this.videoId = obj.getString("videoId");
    }
}
