package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat message. Type 0 text, 1 audio, 2 photo.
 */
public class ChatMessage implements Parcelable {

    private long id;
    private int type;
    private String text;
    private Audio audio;
    private Photo photo;
    private long createdTime;
    private int read;
    private int status;
    private User fromUser;
    private User toUser;

    public ChatMessage() {
    }

    /**
     * Sets the type from the server's name of it: "text", "audio" or "image".
     */
    public void setType(String type) {
        if ("audio".equals(type)) {
            this.type = 1;
        } else if ("image".equals(type)) {
            this.type = 2;
        } else {
            this.type = 0;
        }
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

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    public User getToUser() {
        return toUser;
    }

    public void setToUser(User toUser) {
        this.toUser = toUser;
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
        dest.writeParcelable(audio, flags);
        dest.writeParcelable(photo, flags);
        dest.writeLong(createdTime);
        dest.writeInt(read);
        dest.writeInt(status);
        dest.writeParcelable(fromUser, flags);
        dest.writeParcelable(toUser, flags);
    }

    private ChatMessage(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        text = in.readString();
        audio = in.readParcelable(Audio.class.getClassLoader());
        photo = in.readParcelable(Photo.class.getClassLoader());
        createdTime = in.readLong();
        read = in.readInt();
        status = in.readInt();
        fromUser = in.readParcelable(User.class.getClassLoader());
        toUser = in.readParcelable(User.class.getClassLoader());
    }

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
