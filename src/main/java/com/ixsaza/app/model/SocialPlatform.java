package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A social platform to share to or bind.
 */
public class SocialPlatform implements Parcelable {

    private String name;
    private String drawableName;
    private String uid;
    private String accessToken;
    private long expiresIn;

    public SocialPlatform() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDrawableName() {
        return drawableName;
    }

    public void setDrawableName(String drawableName) {
        this.drawableName = drawableName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(drawableName);
        dest.writeString(uid);
        dest.writeString(accessToken);
        dest.writeLong(expiresIn);
    }

    private SocialPlatform(Parcel in) {
        name = in.readString();
        drawableName = in.readString();
        uid = in.readString();
        accessToken = in.readString();
        expiresIn = in.readLong();
    }

    public static final Creator<SocialPlatform> CREATOR = new Creator<SocialPlatform>() {
        @Override
        public SocialPlatform createFromParcel(Parcel in) {
            return new SocialPlatform(in);
        }

        @Override
        public SocialPlatform[] newArray(int size) {
            return new SocialPlatform[size];
        }
    };
}
