package com.ixsaza.app.view.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of fragment pages in the home list's header: sized to its tallest page, like
 * DynamicHeightViewPager, since a list header can't give it a height.
 */
public class ContainerViewPager extends DynamicHeightViewPager {

    public ContainerViewPager(Context context) {
        super(context);
    }

    public ContainerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
