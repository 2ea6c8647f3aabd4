package com.ixsaza.app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsaza.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of the app, as the server sends it and as the app stores it.
 */
public class User implements Parcelable {

    private int id;
    private String username;
    private String oolaId;
    private String phoneNumber;
    private String emailAddress;
    private String qq;
    private String nickname;
    private int gender;
    private String avatar;
    private String signature;
    private String description;
    private int age;
    private String birthday;
    private String star;
    private String area;
    private String job;
    private String company;
    private String hobby;
    private long registerTime;
    private double distance;
    private long lastSignedInTime;
    private long followersCount;
    private long followingsCount;
    private int statusesCount;
    private int uploadsCount;
    private int gamesCount;
    private int relationship;
    private int isRegister;
    private String xgToken;
    private List<Game> games;
    private List<Photo> photos;
    private BindInfo sinaWeibo;
    private BindInfo tencentWeibo;
    private List<OfflineMsg> message = new ArrayList<OfflineMsg>();

    public User() {
    }

    /**
     * The platforms a user can bind, each with the uid of the binding, or no uid when not bound.
     */
    public List<SocialPlatform> getPlatforms(Context context) {
        List<SocialPlatform> platforms = new ArrayList<SocialPlatform>();
        SocialPlatform sinaWeibo = new SocialPlatform();
        sinaWeibo.setName(context.getString(R.string.sinaweibo));
        sinaWeibo.setDrawableName("logo_sinaweibo");
        if (this.sinaWeibo != null) {
            sinaWeibo.setUid(this.sinaWeibo.getUid());
            sinaWeibo.setAccessToken(this.sinaWeibo.getAccessToken());
        }
        platforms.add(sinaWeibo);
        SocialPlatform tencentWeibo = new SocialPlatform();
        tencentWeibo.setName(context.getString(R.string.tencentweibo));
        tencentWeibo.setDrawableName("logo_tencentweibo");
        if (this.tencentWeibo != null) {
            tencentWeibo.setUid(this.tencentWeibo.getUid());
            tencentWeibo.setAccessToken(this.tencentWeibo.getAccessToken());
        }
        platforms.add(tencentWeibo);
        return platforms;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOolaId() {
        return oolaId;
    }

    public void setOolaId(String oolaId) {
        this.oolaId = oolaId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getQQ() {
        return qq;
    }

    public void setQQ(String qq) {
        this.qq = qq;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getHobby() {
        return hobby;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getLastSignedInTime() {
        return lastSignedInTime;
    }

    public void setLastSignedInTime(long lastSignedInTime) {
        this.lastSignedInTime = lastSignedInTime;
    }

    public long getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(long followersCount) {
        this.followersCount = followersCount;
    }

    public long getFollowingsCount() {
        return followingsCount;
    }

    public void setFollowingsCount(long followingsCount) {
        this.followingsCount = followingsCount;
    }

    public int getStatusesCount() {
        return statusesCount;
    }

    public void setStatusesCount(int statusesCount) {
        this.statusesCount = statusesCount;
    }

    public int getUploadsCount() {
        return uploadsCount;
    }

    public void setUploadsCount(int uploadsCount) {
        this.uploadsCount = uploadsCount;
    }

    public int getGamesCount() {
        return gamesCount;
    }

    public void setGamesCount(int gamesCount) {
        this.gamesCount = gamesCount;
    }

    public int getRelationship() {
        return relationship;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public int getIsRegister() {
        return isRegister;
    }

    public String getXgToken() {
        return xgToken;
    }

    public void setXgToken(String xgToken) {
        this.xgToken = xgToken;
    }

    public List<Game> getGames() {
        return games;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setSinaWeibo(BindInfo sinaWeibo) {
        this.sinaWeibo = sinaWeibo;
    }

    public List<OfflineMsg> getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(oolaId);
        dest.writeString(phoneNumber);
        dest.writeString(emailAddress);
        dest.writeString(qq);
        dest.writeString(nickname);
        dest.writeInt(gender);
        dest.writeString(avatar);
        dest.writeString(signature);
        dest.writeString(description);
        dest.writeInt(age);
        dest.writeString(birthday);
        dest.writeString(star);
        dest.writeString(area);
        dest.writeString(job);
        dest.writeString(company);
        dest.writeString(hobby);
        dest.writeLong(registerTime);
        dest.writeDouble(distance);
        dest.writeLong(lastSignedInTime);
        dest.writeLong(followersCount);
        dest.writeLong(followingsCount);
        dest.writeInt(statusesCount);
        dest.writeInt(uploadsCount);
        dest.writeInt(gamesCount);
        dest.writeInt(relationship);
        dest.writeInt(isRegister);
        dest.writeString(xgToken);
        dest.writeTypedList(games);
        dest.writeTypedList(photos);
        dest.writeParcelable(sinaWeibo, flags);
        dest.writeParcelable(tencentWeibo, flags);
    }

    private User(Parcel in) {
        id = in.readInt();
        username = in.readString();
        oolaId = in.readString();
        phoneNumber = in.readString();
        emailAddress = in.readString();
        qq = in.readString();
        nickname = in.readString();
        gender = in.readInt();
        avatar = in.readString();
        signature = in.readString();
        description = in.readString();
        age = in.readInt();
        birthday = in.readString();
        star = in.readString();
        area = in.readString();
        job = in.readString();
        company = in.readString();
        hobby = in.readString();
        registerTime = in.readLong();
        distance = in.readDouble();
        lastSignedInTime = in.readLong();
        followersCount = in.readLong();
        followingsCount = in.readLong();
        statusesCount = in.readInt();
        uploadsCount = in.readInt();
        gamesCount = in.readInt();
        relationship = in.readInt();
        isRegister = in.readInt();
        xgToken = in.readString();
        games = in.createTypedArrayList(Game.CREATOR);
        photos = in.createTypedArrayList(Photo.CREATOR);
        sinaWeibo = in.readParcelable(BindInfo.class.getClassLoader());
        tencentWeibo = in.readParcelable(BindInfo.class.getClassLoader());
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
