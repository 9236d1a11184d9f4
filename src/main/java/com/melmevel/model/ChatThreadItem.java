/*
 * Builds a chat topic thread from a server JSON object. It fills the fields shared through
 * ChatThreadSuperItem (id, timestamp, author, image attachments) and its own title, counters,
 * private and featured flags, last-message preview and linked NewsItem. Missing optional keys
 * leave the field defaults. created_at and the creator or friend object are required, and their
 * absence throws JSONException.
 */
package com.melmevel.model;

import com.melmevel.NewsItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatThreadItem extends ChatThreadSuperItem {
    public String title;
	public String description;
	public int viewCount = 0;
	public int replyCount = 0;

	public ChatThreadMessageItem lastMessage;

	// is this a private chat?
	public boolean isPrivate = false;

	// is this chat featured?
    public boolean isFeatured = false;

    // news item this thread links to, if any
    public NewsItem feedItem;

    /**
     * Identifies this subclass as a topic entry in the shared ChatThreadItemType enum.
     */
    @Override public ChatThreadItemType getType() {
        return ChatThreadItemType.ChatThreadTopicItem;
    }

	public ChatThreadItem() {
	}

    public ChatThreadItem(JSONObject obj) throws JSONException {
        // Prefers the id key over _id; when neither is present, id stays null.
        if (obj.has("id")) {
            super.id = obj.getString("id");
        } else if (obj.has("_id")) {
            super.id = obj.getString("_id");
        }
        if (obj.has("topic"))
            this.title = obj.getString("topic");
        if (obj.has("description"))
            this.description = obj.getString("description");
        if (obj.has("views_count"))
            this.viewCount = obj.getInt("views_count");
        if (obj.has("replies_count"))
            this.replyCount = obj.getInt("replies_count");
        // created_at is mandatory: getString throws JSONException when it is missing.
        super.datetime = obj.getString("created_at");
        JSONObject uObj;
        // A friend object marks the chat as private and supplies the stored user; in that case
        // created_by is never read.
        if (obj.has("friend")) {
            uObj = obj.getJSONObject("friend");
            isPrivate = true;
        } else {
            uObj = obj.getJSONObject("created_by");
        }
        super.user = new ChatUserItem(uObj);
        if (obj.has("last_message")) {
            JSONObject mObj = obj.getJSONObject("last_message");
            // An empty last_message object leaves lastMessage null rather than creating a blank
            // message.
            if (mObj.length() > 0) {
                this.lastMessage = new ChatThreadMessageItem();
                if (mObj.has("message")) {
                    this.lastMessage.message = mObj.getString("message");
                }
                if (mObj.has("created_at")) {
                    this.lastMessage.datetime = mObj.getString("created_at");
                }
                if (mObj.has("created_by")) {
                    JSONObject luo = mObj.getJSONObject("created_by");
                    this.lastMessage.user = new ChatUserItem(luo);
                }
            }
        }
        if (obj.has("attachments")) {
            // load attachments and store URL
            super.attachments = new ArrayList<ChatMessageImageItem>();
            final JSONArray jarray = obj.getJSONArray("attachments");
            // Each attachment entry must have url, width and height, or the whole constructor
            // throws JSONException.
            for (int i = 0; i < jarray.length(); i++) {
                ChatMessageImageItem item = new ChatMessageImageItem();
                item.url = jarray.getJSONObject(i).getString("url");
                item.width = jarray.getJSONObject(i).getInt("width");
                item.height = jarray.getJSONObject(i).getInt("height");
                attachments.add(item);
            }
        }
        if (obj.has("featured"))
            this.isFeatured = obj.getBoolean("featured");
        // attach the news item
        if (obj.has("feed_item"))
            this.feedItem = new NewsItem(obj.getJSONObject("feed_item"));
    }
}
