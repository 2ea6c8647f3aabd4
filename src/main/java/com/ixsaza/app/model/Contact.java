package com.ixsaza.app.model;

/**
 * A phone contact, with the app user when registered.
 */
public class Contact {

    private String name;
    private User user;

    public String getName() {
        return name;
    }

    public User getUser() {
        return user;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
