package com.ixsaza.app.model;

/**
 * A friend on a social platform, with the app user when registered.
 */
public class SocialUser {

    private String name;
    private String avatar;
    private User user;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
