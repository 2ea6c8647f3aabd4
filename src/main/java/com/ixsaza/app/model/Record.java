package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A screen recording or imported video on this device.
 */
public class Record implements Parcelable {

    private long id;
    private String path;
    private String name;
    private String md5;
    private long size;
    private long createdTime;
    private int width;
    private int height;
    private long duration;
    private int oolaId;
    private String youkuId;
    private int youkuOolaId;
    private boolean uploading;

    public Record() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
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

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getOolaId() {
        return oolaId;
    }

    public void setOolaId(int oolaId) {
        this.oolaId = oolaId;
    }

    public String getYoukuId() {
        return youkuId;
    }

    public void setYoukuId(String youkuId) {
        this.youkuId = youkuId;
    }

    public int getYoukuOolaId() {
        return youkuOolaId;
    }

    public void setYoukuOolaId(int youkuOolaId) {
        this.youkuOolaId = youkuOolaId;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(md5);
        dest.writeLong(size);
        dest.writeLong(createdTime);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
        dest.writeInt(oolaId);
        dest.writeString(youkuId);
        dest.writeInt(youkuOolaId);
        dest.writeByte((byte) (uploading ? 1 : 0));
    }

    private Record(Parcel in) {
        id = in.readLong();
        path = in.readString();
        name = in.readString();
        md5 = in.readString();
        size = in.readLong();
        createdTime = in.readLong();
        width = in.readInt();
        height = in.readInt();
        duration = in.readLong();
        oolaId = in.readInt();
        youkuId = in.readString();
        youkuOolaId = in.readInt();
        uploading = in.readByte() != 0;
    }

    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel in) {
            return new Record(in);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };
}
