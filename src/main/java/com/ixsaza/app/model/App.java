package com.ixsaza.app.model;

import android.graphics.drawable.Drawable;

/**
 * An app installed on the device.
 */
public class App {

    private String name;
    private String packageName;
    private Drawable drawable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
