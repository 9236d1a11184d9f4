/*
 * Builds one chat message from server JSON, reading its _id, text, required created_at and
 * created_by author, image attachments and an optional quoted message. Unlike the topic parser, it
 * accepts only the _id key for the id. The loading flag, roomId and local attachment bitmaps are
 * not set by the JSON constructor.
 */
package com.melmevel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatThreadMessageItem extends ChatThreadSuperItem {
    public boolean isLoading = false;
    public String message;
    public ChatThreadMessageItem quote;
    public String roomId;
    public ArrayList<ChatAttachmentItem> attachedLocalImages;

    public ChatThreadMessageItem() {
    }

    @Override
    public ChatThreadItemType getType() {
        return ChatThreadItemType.ChatThreadMessageItem;
    }

    public ChatThreadMessageItem(JSONObject obj) throws JSONException {
        if (obj.has("_id")) {
            super.id = obj.getString("_id");
        }
        if (obj.has("message"))
            this.message = obj.getString("message");
        super.datetime = obj.getString("created_at");
        JSONObject uObj;
        uObj = obj.getJSONObject("created_by");
        super.user = new ChatUserItem(uObj);
        if (obj.has("attachments")) {
            // load attachments and store URL
            super.attachments = new ArrayList<ChatMessageImageItem>();
            final JSONArray jarray = obj.getJSONArray("attachments");
            for (int i = 0; i < jarray.length(); i++) {
                ChatMessageImageItem item = new ChatMessageImageItem();
                item.url = jarray.getJSONObject(i).getString("url");
                item.width = jarray.getJSONObject(i).getInt("width");
                item.height = jarray.getJSONObject(i).getInt("height");
                attachments.add(item);
            }
        }
        if (obj.has("quote")) {
            JSONObject qObj = obj.getJSONObject("quote");
            // The quote is parsed by this same constructor, so it needs its own created_at and
            // created_by, and it may carry a further nested quote.
            quote = new ChatThreadMessageItem(qObj);
        }
    }
}
