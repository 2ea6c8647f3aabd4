package com.ixsaza.app.model;

import java.util.List;

/**
 * The details of a game.
 */
public class GameInfo {

    private List<String> imageList;
    private String about;
    private long filesize;
    private long lasttime;
    private String version;

    public List<String> getImageList() {
        return imageList;
    }

    public String getAbout() {
        return about;
    }

    public long getFilesize() {
        return filesize;
    }

    public long getLasttime() {
        return lasttime;
    }

    public String getVersion() {
        return version;
    }
}
