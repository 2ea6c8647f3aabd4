package com.ixsaza.app.util;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Base of the app's list and grid adapters: an ArrayAdapter whose subclasses inflate their own
 * rows in getView, so the resource id given here is normally 0.
 */
public class ArrayAdapterCompat<T> extends ArrayAdapter<T> {

    public ArrayAdapterCompat(Context context, int resource) {
        super(context, resource);
    }
}
