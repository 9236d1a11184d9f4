/*
 * Album entry parsed from JSON whose _id, coverImage, title, tracks, updatedAt and nested
 * publish_time year and month are all required; any missing key throws JSONException. The
 * albumCover bytes are not filled by the JSON constructor.
 */
package com.melmevel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricAlbumItem {
    public String id;
    public String coverImgUrl;
    public byte[] albumCover;
    public String title;
    public int tracks;
    public String updateTime;
    public String year;
    public String month;

    public LyricAlbumItem() {
    }

    public LyricAlbumItem(JSONObject obj) throws JSONException {
        this.id = obj.getString("_id");
        this.coverImgUrl = obj.getString("coverImage");
        this.title = obj.getString("title");
        this.tracks = obj.getInt("tracks");
        this.updateTime = obj.getString("updatedAt");
        JSONObject publishTime = obj.getJSONObject("publish_time");
        this.year = publishTime.getString("year");
        this.month = publishTime.getString("month");
    }
}
