package com.ixsaza.app.model;

/**
 * A comment on a video.
 */
public class VideoComment {

    private int id;
    private int userId;
    private String userNickname;
    private String userAvatar;
    private String text;
    private long ctime;
    private int replyUserId;
    private String replyUserNickname;

    /**
     * The author of the comment, built from its userId, userNickname and userAvatar.
     */
    public User getUser() {
        User user = new User();
        user.setId(userId);
        user.setNickname(userNickname);
        user.setAvatar(userAvatar);
        return user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreatedTime() {
        return ctime;
    }

    public void setCreatedTime(long ctime) {
        this.ctime = ctime;
    }

    public int getReplyUserId() {
        return replyUserId;
    }

    public void setReplyUserId(int replyUserId) {
        this.replyUserId = replyUserId;
    }

    public String getReplyUserNickname() {
        return replyUserNickname;
    }

    public void setReplyUserNickname(String replyUserNickname) {
        this.replyUserNickname = replyUserNickname;
    }
}
