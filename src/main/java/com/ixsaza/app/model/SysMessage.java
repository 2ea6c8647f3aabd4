package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A system message (follow, flower, comment, status). Its data holds e.g. vid, did, title.
 */
public class SysMessage implements Parcelable {

    private long id;
    private int type;
    private String text;
    private long createdTime;
    private int read;
    private Map<String, Object> data = new HashMap<String, Object>();
    private User fromUser;

    public SysMessage() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(text);
        dest.writeLong(createdTime);
        dest.writeInt(read);
        dest.writeMap(data);
        dest.writeParcelable(fromUser, flags);
    }

    private SysMessage(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        text = in.readString();
        createdTime = in.readLong();
        read = in.readInt();
        data = in.readHashMap(getClass().getClassLoader());
        fromUser = in.readParcelable(User.class.getClassLoader());
    }

    public static final Creator<SysMessage> CREATOR = new Creator<SysMessage>() {
        @Override
        public SysMessage createFromParcel(Parcel in) {
            return new SysMessage(in);
        }

        @Override
        public SysMessage[] newArray(int size) {
            return new SysMessage[size];
        }
    };
}
