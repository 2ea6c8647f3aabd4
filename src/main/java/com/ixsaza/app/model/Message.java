package com.ixsaza.app.model;

import java.util.Map;

/**
 * A conversation in the messages list. Type 0 chat, 1 system messages.
 */
public class Message {

    private int type;
    private long lastMessageId;
    private int lastMessageType;
    private int lastMessageStatus;
    private Map<String, Object> lastMessageData;
    private String text;
    private long createdTime;
    private int unreadCount;
    private User fromUser;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public int getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(int lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public int getLastMessageStatus() {
        return lastMessageStatus;
    }

    public void setLastMessageStatus(int lastMessageStatus) {
        this.lastMessageStatus = lastMessageStatus;
    }

    public Map<String, Object> getLastMessageData() {
        return lastMessageData;
    }

    public void setLastMessageData(Map<String, Object> lastMessageData) {
        this.lastMessageData = lastMessageData;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }
}
