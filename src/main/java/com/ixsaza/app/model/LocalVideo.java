package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video found in the device's media store.
 */
public class LocalVideo implements Parcelable {

    private long id;
    private String path;
    private long duration;
    private long dateTaken;
    private boolean imported;
    private boolean toImport;

    public LocalVideo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public boolean isToImport() {
        return toImport;
    }

    public void setToImport(boolean toImport) {
        this.toImport = toImport;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeLong(dateTaken);
        dest.writeByte((byte) (imported ? 1 : 0));
        dest.writeByte((byte) (toImport ? 1 : 0));
    }

    private LocalVideo(Parcel in) {
        id = in.readLong();
        path = in.readString();
        duration = in.readLong();
        dateTaken = in.readLong();
        imported = in.readByte() != 0;
        toImport = in.readByte() != 0;
    }

    public static final Creator<LocalVideo> CREATOR = new Creator<LocalVideo>() {
        @Override
        public LocalVideo createFromParcel(Parcel in) {
            return new LocalVideo(in);
        }

        @Override
        public LocalVideo[] newArray(int size) {
            return new LocalVideo[size];
        }
    };
}
