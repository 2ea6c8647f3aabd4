package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a status.
 */
public class StatusComment implements Parcelable {

    private int id;
    private int uid;
    private String nickname;
    private String content;
    private int replyUserId;
    private String replyUserNickname;

    public StatusComment() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getReplyUserId() {
        return replyUserId;
    }

    public void setReplyUserId(int replyUserId) {
        this.replyUserId = replyUserId;
    }

    public String getReplyUserNickname() {
        return replyUserNickname;
    }

    public void setReplyUserNickname(String replyUserNickname) {
        this.replyUserNickname = replyUserNickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(uid);
        dest.writeString(nickname);
        dest.writeString(content);
        dest.writeInt(replyUserId);
        dest.writeString(replyUserNickname);
    }

    private StatusComment(Parcel in) {
        id = in.readInt();
        uid = in.readInt();
        nickname = in.readString();
        content = in.readString();
        replyUserId = in.readInt();
        replyUserNickname = in.readString();
    }

    public static final Creator<StatusComment> CREATOR = new Creator<StatusComment>() {
        @Override
        public StatusComment createFromParcel(Parcel in) {
            return new StatusComment(in);
        }

        @Override
        public StatusComment[] newArray(int size) {
            return new StatusComment[size];
        }
    };
}
