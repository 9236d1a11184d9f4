/*
 * Serializable chat user filled from JSON, preferring _id over id for the user id and copying
 * image, name and email when present; missing keys leave those fields null, as the no-argument
 * constructor does for all of them.
 */
package com.melmevel.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserItem implements Serializable {
    public String userId;
    public String avatarUrl;
    public String userName;
    public String userEmail;

    public ChatUserItem() {
    }

    public ChatUserItem(JSONObject uObj) throws JSONException {
        if (uObj.has("_id")) {
            this.userId = uObj.getString("_id");
        } else if (uObj.has("id")) {
            this.userId = uObj.getString("id");
        }
        if (uObj.has("image"))
            this.avatarUrl = uObj.getString("image");
        if (uObj.has("name"))
            this.userName = uObj.getString("name");
        if (uObj.has("email"))
            this.userEmail = uObj.getString("email");
    }
}
