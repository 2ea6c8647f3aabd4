package com.ixsaza.app.view.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's grid with full-width header views above its items (addHeaderView before setAdapter);
 * it works as PullToRefresh's HeaderGridView does, so it is that class.
 */
public class HeaderGridView extends com.handmark.pulltorefresh.library.custom.HeaderGridView {

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
