package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad on the home screen.
 */
public class Ad implements Parcelable {

    private String name;
    private String image;
    private String link;
    private int needSignedIn;
    private String signInLink;

    public Ad() {
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public int getNeedSignedIn() {
        return needSignedIn;
    }

    public String getSignInLink() {
        return signInLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(link);
        dest.writeInt(needSignedIn);
        dest.writeString(signInLink);
    }

    private Ad(Parcel in) {
        name = in.readString();
        image = in.readString();
        link = in.readString();
        needSignedIn = in.readInt();
        signInLink = in.readString();
    }

    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };
}
