package com.ixsaza.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video, from the server lists and details, or from the watch history.
 */
public class Video implements Parcelable {

    private int id;
    private String title;
    private String description;
    private int duration;
    private long uploadedTime;
    private int viewsCount;
    private int praisesCount;
    private int source;
    private int gameId;
    private String gameName;
    private String gameLogo;
    private int gamePlayersCount;
    private String url;
    private String thumbUrl;
    private int width;
    private int height;
    private String shortUrl;
    private int userId;
    private String userNickname;
    private String userAvatarUrl;
    private int lastWatchDuration;
    private long lastWatchTime;
    private int class_id;
    private String class_name;
    private int isCollect;
    private String videoUrl;
    private String videoImage;
    private int pop;
    private int flower;
    private User user;
    private Game videoGame;
    private User videoUser;

    public Video() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getUploadedTime() {
        return uploadedTime;
    }

    public void setUploadedTime(long uploadedTime) {
        this.uploadedTime = uploadedTime;
    }

    public int getViewsCount() {
        return viewsCount;
    }

    public void setViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
    }

    public int getPraisesCount() {
        return praisesCount;
    }

    public void setPraisesCount(int praisesCount) {
        this.praisesCount = praisesCount;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameLogo() {
        return gameLogo;
    }

    public int getGamePlayersCount() {
        return gamePlayersCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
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

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public void setUserNickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public void setUserAvatarUrl(String userAvatarUrl) {
        this.userAvatarUrl = userAvatarUrl;
    }

    public int getLastWatchDuration() {
        return lastWatchDuration;
    }

    public void setLastWatchDuration(int lastWatchDuration) {
        this.lastWatchDuration = lastWatchDuration;
    }

    public long getLastWatchTime() {
        return lastWatchTime;
    }

    public void setLastWatchTime(long lastWatchTime) {
        this.lastWatchTime = lastWatchTime;
    }

    public int getCategoryId() {
        return class_id;
    }

    public void setCategoryId(int class_id) {
        this.class_id = class_id;
    }

    public String getCategoryName() {
        return class_name;
    }

    public void setCategoryName(String class_name) {
        this.class_name = class_name;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public int getPop() {
        return pop;
    }

    public int getFlower() {
        return flower;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Game getVideoGame() {
        return videoGame;
    }

    public void setVideoGame(Game videoGame) {
        this.videoGame = videoGame;
    }

    /**
     * The uploader, made once from the flat user fields the lists carry.
     */
    public User getVideoUser() {
        if (videoUser == null) {
            videoUser = new User();
            videoUser.setId(userId);
            videoUser.setNickname(userNickname);
            videoUser.setAvatar(userAvatarUrl);
        }
        return videoUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeLong(uploadedTime);
        dest.writeInt(viewsCount);
        dest.writeInt(praisesCount);
        dest.writeInt(source);
        dest.writeInt(gameId);
        dest.writeString(gameName);
        dest.writeString(gameLogo);
        dest.writeInt(gamePlayersCount);
        dest.writeString(url);
        dest.writeString(thumbUrl);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(shortUrl);
        dest.writeInt(userId);
        dest.writeString(userNickname);
        dest.writeString(userAvatarUrl);
        dest.writeInt(lastWatchDuration);
        dest.writeLong(lastWatchTime);
        dest.writeInt(class_id);
        dest.writeString(class_name);
        dest.writeInt(isCollect);
        dest.writeString(videoUrl);
        dest.writeString(videoImage);
        dest.writeInt(pop);
        dest.writeInt(flower);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(videoGame, flags);
        dest.writeParcelable(videoUser, flags);
    }

    private Video(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        duration = in.readInt();
        uploadedTime = in.readLong();
        viewsCount = in.readInt();
        praisesCount = in.readInt();
        source = in.readInt();
        gameId = in.readInt();
        gameName = in.readString();
        gameLogo = in.readString();
        gamePlayersCount = in.readInt();
        url = in.readString();
        thumbUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
        shortUrl = in.readString();
        userId = in.readInt();
        userNickname = in.readString();
        userAvatarUrl = in.readString();
        lastWatchDuration = in.readInt();
        lastWatchTime = in.readLong();
        class_id = in.readInt();
        class_name = in.readString();
        isCollect = in.readInt();
        videoUrl = in.readString();
        videoImage = in.readString();
        pop = in.readInt();
        flower = in.readInt();
        user = in.readParcelable(User.class.getClassLoader());
        videoGame = in.readParcelable(Game.class.getClassLoader());
        videoUser = in.readParcelable(User.class.getClassLoader());
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
