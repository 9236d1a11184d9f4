/*
 * Serializable base for topic and message entries: shared id, timestamp string, author and
 * attachments, with getType naming each subclass's kind.
 */
package com.melmevel.model;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class ChatThreadSuperItem implements Serializable {
    public enum ChatThreadItemType {
        ChatThreadTopicItem, ChatThreadMessageItem
    }

    public abstract ChatThreadItemType getType();

	public String id;
	public String datetime;

	public ChatUserItem user;

	// attached images uploaded to the chat
	public ArrayList<ChatMessageImageItem> attachments;
}
