// Stand-in for PullToRefresh's custom.HeaderGridView: a GridView with header views above its items.
// Each header fills a whole row; the adapter is wrapped so its items follow the header rows.
package com.handmark.pulltorefresh.library.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HeaderGridView extends GridView {

    private static class Header {
        FrameLayout container;
        Object data;
        boolean selectable;
    }

    private final List<Header> mHeaders = new ArrayList<Header>();
    private HeaderAdapter mHeaderAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a header above the items; call before setAdapter. */
    public void addHeaderView(View view, Object data, boolean isSelectable) {
        Header header = new Header();
        header.container = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                        - HeaderGridView.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        header.container.addView(view);
        header.data = data;
        header.selectable = isSelectable;
        mHeaders.add(header);
    }

    public int getHeaderViewCount() {
        return mHeaders.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mHeaderAdapter = mHeaders.isEmpty() || adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(mHeaderAdapter != null ? mHeaderAdapter : adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderAdapter != null && mHeaderAdapter.mColumns != Math.max(1, getNumColumns())) {
            mHeaderAdapter.mColumns = Math.max(1, getNumColumns());
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    // Like ListView with its headers: a header still in the window is put back, not added again (a second
    // attach would drop a tap pending in it, e.g. a letter's click)
    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        if (!child.isAttachedToWindow()) return super.addViewInLayout(child, index, params, preventRequestLayout);
        attachViewToParent(child, index, params);
        return true;
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;
        int mColumns = Math.max(1, getNumColumns());

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            return mHeaders.size() * mColumns;
        }

        @Override
        public int getCount() {
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? mHeaders.get(position / mColumns).data
                    : mAdapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position < headerCells() ? position % mColumns == 0 && mHeaders.get(position / mColumns).selectable
                    : mAdapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= headerCells()) {
                return mAdapter.getItemViewType(position - headerCells());
            }
            // Headers are never recycled nor dropped from the window; the empty cells beside them share the extra type.
            return position % mColumns == 0 ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : mAdapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return mAdapter.getView(position - headerCells(), convertView, parent);
            }
            if (position % mColumns == 0) {
                return mHeaders.get(position / mColumns).container;
            }
            // the grid starts the next row below a row's last cell: the blank cells take the header's height
            View empty = convertView != null ? convertView : new View(parent.getContext());
            empty.setVisibility(INVISIBLE);
            empty.setMinimumHeight(mHeaders.get(position / mColumns).container.getHeight());
            return empty;
        }
    }
}
