package com.ixsaza.app.model;

/**
 * A video's size in pixels.
 */
public class Resolution {

    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads "WxH", e.g. "1280x720". Throws NumberFormatException when a side is not a number.
     */
    public static Resolution getResolutionFromString(String resolution) {
        String[] sides = resolution.split("x");
        return new Resolution(Integer.parseInt(sides[0].trim()), Integer.parseInt(sides[1].trim()));
    }
}
