package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A binding to a third-party platform.
 */
public class BindInfo implements Parcelable {

    private String uid;
    private String accessToken;
    private String expiresIn;

    public BindInfo() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(accessToken);
        dest.writeString(expiresIn);
    }

    private BindInfo(Parcel in) {
        uid = in.readString();
        accessToken = in.readString();
        expiresIn = in.readString();
    }

    public static final Creator<BindInfo> CREATOR = new Creator<BindInfo>() {
        @Override
        public BindInfo createFromParcel(Parcel in) {
            return new BindInfo(in);
        }

        @Override
        public BindInfo[] newArray(int size) {
            return new BindInfo[size];
        }
    };
}
