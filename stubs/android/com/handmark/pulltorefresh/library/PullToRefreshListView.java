// Stand-in for PullToRefresh's PullToRefreshListView: PullToRefreshBase around a ListView, which
// carries the library's own (empty) footer frame, so callers count one footer of theirs above it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs);
        list.addFooterView(new FrameLayout(context), null, false);
        return list;
    }
}
