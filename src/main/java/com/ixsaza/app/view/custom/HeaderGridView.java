package com.ixsaza.app.view.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header views above its items, each as wide as the grid. Headers are added
 * before setAdapter. A header takes the first cell of its own row, the row's other cells are
 * empty, so item positions start after numColumns cells per header.
 */
public class HeaderGridView extends GridView {

    private static class HeaderInfo {
        ViewGroup container;
        Object data;
        boolean isSelectable;
    }

    private final ArrayList<HeaderInfo> mHeaders = new ArrayList<HeaderInfo>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param data         what getItemAtPosition gives for the header
     * @param isSelectable whether the header can be clicked as an item
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        if (getAdapter() != null && !(getAdapter() instanceof HeaderAdapter)) {
            throw new IllegalStateException("addHeaderView must come before setAdapter");
        }
        HeaderInfo info = new HeaderInfo();
        info.container = new FullWidthLayout(getContext());
        info.container.addView(v);
        info.data = data;
        info.isSelectable = isSelectable;
        mHeaders.add(info);
        if (getAdapter() != null) ((HeaderAdapter) getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(mHeaders.isEmpty() || adapter == null ? adapter : new HeaderAdapter(mHeaders, adapter));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getAdapter() instanceof HeaderAdapter) {
            ((HeaderAdapter) getAdapter()).setNumColumns(getNumColumns());
        }
    }

    /** Takes the grid's whole inner width, whatever the cell it sits in. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private static class HeaderAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ArrayList<HeaderInfo> mHeaders;
        private final ListAdapter mAdapter;
        private int mNumColumns = 1;

        HeaderAdapter(ArrayList<HeaderInfo> headers, ListAdapter adapter) {
            mHeaders = headers;
            mAdapter = adapter;
        }

        void setNumColumns(int numColumns) {
            if (numColumns > 0 && numColumns != mNumColumns) {
                mNumColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        private int headerCells() {
            return mHeaders.size() * mNumColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                return position % mNumColumns == 0 && mHeaders.get(position / mNumColumns).isSelectable;
            }
            return mAdapter.isEnabled(position - headerCells());
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                return position % mNumColumns == 0 ? mHeaders.get(position / mNumColumns).data : null;
            }
            return mAdapter.getItem(position - headerCells());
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                ViewGroup container = mHeaders.get(position / mNumColumns).container;
                if (position % mNumColumns == 0) return container;
                // An empty cell beside the header, as tall as it, so the row keeps its height.
                View filler = new View(parent.getContext());
                filler.setVisibility(INVISIBLE);
                filler.setMinimumHeight(container.getMeasuredHeight());
                return filler;
            }
            return mAdapter.getView(position - headerCells(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            return position < headerCells() ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
