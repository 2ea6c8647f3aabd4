package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A status in the feed: a video uploaded, praised or commented by a user.
 */
public class Status implements Parcelable {

    private int id;
    private int uid;
    private int vid;
    private int type;
    private String nickname;
    private String userface;
    private long ctime;
    private String title;
    private String img_url;
    private int length;
    private String game;
    private int pop;
    private int flower;
    private ArrayList<StatusComment> comments;

    public Status() {
    }

    /**
     * The user of the status, built from its uid, nickname and userface.
     */
    public User getUser() {
        User user = new User();
        user.setId(uid);
        user.setNickname(nickname);
        user.setAvatar(userface);
        return user;
    }

    /**
     * The video of the status, built from its vid, title, img_url, length, game, pop and flower.
     */
    public Video getVideo() {
        Video video = new Video();
        video.setId(vid);
        video.setTitle(title);
        video.setThumbUrl(img_url);
        video.setDuration(length);
        video.setGameName(game);
        video.setViewsCount(pop);
        video.setPraisesCount(flower);
        video.setUserId(uid);
        video.setUserNickname(nickname);
        video.setUserAvatarUrl(userface);
        return video;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVid() {
        return vid;
    }

    public int getType() {
        return type;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserface() {
        return userface;
    }

    public long getCreatedTime() {
        return ctime;
    }

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return img_url;
    }

    public int getLength() {
        return length;
    }

    public String getGame() {
        return game;
    }

    public int getPop() {
        return pop;
    }

    public int getFlower() {
        return flower;
    }

    public ArrayList<StatusComment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<StatusComment> comments) {
        this.comments = comments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(uid);
        dest.writeInt(vid);
        dest.writeInt(type);
        dest.writeString(nickname);
        dest.writeString(userface);
        dest.writeLong(ctime);
        dest.writeString(title);
        dest.writeString(img_url);
        dest.writeInt(length);
        dest.writeString(game);
        dest.writeInt(pop);
        dest.writeInt(flower);
        dest.writeTypedList(comments);
    }

    private Status(Parcel in) {
        id = in.readInt();
        uid = in.readInt();
        vid = in.readInt();
        type = in.readInt();
        nickname = in.readString();
        userface = in.readString();
        ctime = in.readLong();
        title = in.readString();
        img_url = in.readString();
        length = in.readInt();
        game = in.readString();
        pop = in.readInt();
        flower = in.readInt();
        comments = in.createTypedArrayList(StatusComment.CREATOR);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
