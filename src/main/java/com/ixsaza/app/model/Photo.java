package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo: one of a user's photos (img_id, img_url; avatar 1 marks the avatar), or a chat image.
 */
public class Photo implements Parcelable {

    private int img_id;
    private String img_url;
    private int avatar;
    private String originalPath;
    private String thumbPath;
    private int width;
    private int height;

    public Photo() {
    }

    public int getId() {
        return img_id;
    }

    public void setId(int img_id) {
        this.img_id = img_id;
    }

    public String getUrl() {
        return img_url;
    }

    public void setUrl(String img_url) {
        this.img_url = img_url;
    }

    public int getAvatar() {
        return avatar;
    }

    public void setAvatar(int avatar) {
        this.avatar = avatar;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(img_id);
        dest.writeString(img_url);
        dest.writeInt(avatar);
        dest.writeString(originalPath);
        dest.writeString(thumbPath);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    private Photo(Parcel in) {
        img_id = in.readInt();
        img_url = in.readString();
        avatar = in.readInt();
        originalPath = in.readString();
        thumbPath = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
