package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the user enters before uploading a video.
 */
public class UploadVideoInfo implements Parcelable {

    private String title;
    private String description;
    private String tags;
    private Game game;

    public UploadVideoInfo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(tags);
        dest.writeParcelable(game, flags);
    }

    private UploadVideoInfo(Parcel in) {
        title = in.readString();
        description = in.readString();
        tags = in.readString();
        game = in.readParcelable(Game.class.getClassLoader());
    }

    public static final Creator<UploadVideoInfo> CREATOR = new Creator<UploadVideoInfo>() {
        @Override
        public UploadVideoInfo createFromParcel(Parcel in) {
            return new UploadVideoInfo(in);
        }

        @Override
        public UploadVideoInfo[] newArray(int size) {
            return new UploadVideoInfo[size];
        }
    };
}
