/*
 * Shows past search keywords from a cursor plus one extra row whose kind depends on whether a
 * keyword is set. Position rules are shared by getCount, getItemViewType and getView. An empty
 * keyword gives the history rows followed by a clear-history row, or a lone no-history row when
 * the cursor is empty. A non-empty keyword puts a row showing that keyword first and shifts the
 * history rows down by one. getView inflates one of four layouts by view type and reuses recycled
 * views through tagged holders.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsaza.app.R;

/**
 * Expects a non-null keyword and an open cursor for as long as the list is displayed, since counts
 * and binds read mCursor on every call.
 */
public class SearchUserHistoryListAdapter extends CursorAdapter {

    /**
     * These ids index the list's per-type recycle pools, so they must stay between 0 and
     * TYPES_COUNT minus 1 to match getViewTypeCount.
     */
    private static final int TYPE_NO_HISTORY    = 0;
    private static final int TYPE_KEYWORD       = 1;
    private static final int TYPE_HISTORY       = 2;
    private static final int TYPE_CLEAR_HISTORY = 3;
    private static final int TYPES_COUNT = 4;

    private LayoutInflater mLayoutInflater;
	private String mKeyword;

    public SearchUserHistoryListAdapter(Context context, Cursor c, String keyword) {
        super(context, c, 0);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mKeyword = keyword;
	}

    public String getKeyword() {
        return mKeyword;
    }

    @Override
	public int getCount() {
        // The list is always one longer than the cursor, except for an empty cursor, which still
        // yields one row; 5 stored keywords give 6 positions.
        int count = mCursor.getCount();

        if (mKeyword.length()==0) {
            return count == 0 ? 1 : count + 1;
        } else {
            return count == 0 ? 1 : count + 1;
        }
	}

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 cursor rows and no keyword, positions 0 and 1 are history and 2 is the clear row;
        // with a keyword, 0 is the keyword row and 1 and 2 are history.
        int count = mCursor.getCount();

        if (mKeyword.length() == 0) {
            if (count == 0) {
                return TYPE_NO_HISTORY;
            } else {
                if (position == getCount()-1) {
                    return TYPE_CLEAR_HISTORY;
                } else {
                    return TYPE_HISTORY;
                }
            }
        } else {
            if (count == 0) {
                return TYPE_KEYWORD;
            } else {
                if (position == 0) {
                    return TYPE_KEYWORD;
                } else {
                    return TYPE_HISTORY;
                }
            }
        }
    }

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The overridden getView never calls the superclass, so the cursor adapter does not use
		// this method or bindView to build rows.
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // The holder cast in each branch depends on the list recycling views only within the same
        // view type.
        int itemViewType = getItemViewType(position);

        switch (itemViewType) {
            case TYPE_NO_HISTORY: {
                if (convertView == null) {
                    NoHistoryViewHolder holder = new NoHistoryViewHolder();

                    convertView = mLayoutInflater.inflate(R.layout.list_item_search_no_history, parent, false);
                    convertView.setTag(holder);
                } else {
                    NoHistoryViewHolder holder = (NoHistoryViewHolder) convertView.getTag();
                }
                break;
            }
            case TYPE_KEYWORD: {
                KeywordViewHolder holder;
                if (convertView == null) {
                    holder = new KeywordViewHolder();

                    convertView = mLayoutInflater.inflate(R.layout.list_item_search_keyword, parent, false);
                    holder.keywordTv = (TextView) convertView
                            .findViewById(R.id.list_item_search_keyword_tv);
                    convertView.setTag(holder);
                } else {
                    holder = (KeywordViewHolder) convertView.getTag();
                }

                // Prefixes the keyword with the search string resource and a colon, rebuilt on
                // each bind.
                holder.keywordTv.setText(mContext.getString(R.string.search)+":"+mKeyword);
                break;
            }
            case TYPE_HISTORY: {
                HistoryViewHolder holder;
                if (convertView == null) {
                    holder = new HistoryViewHolder();

                    convertView = mLayoutInflater.inflate(R.layout.list_item_search_history, parent, false);
                    holder.historyTv = (TextView) convertView
                            .findViewById(R.id.list_item_search_history_tv);
                    convertView.setTag(holder);
                } else {
                    holder = (HistoryViewHolder) convertView.getTag();
                }

                // In history mode the cursor row equals the position because the extra row sits at
                // the end. In keyword mode the row is position minus 1, so position 1 reads cursor
                // row 0.
                if (mKeyword.length() == 0) {
                    int count = mCursor.getCount();
                    if (count != 0 && position != getCount() - 1) {
                        mCursor.moveToPosition(position);
                        // Looks up the column by name on each bind, so the cursor must contain a
                        // column named keyword.
                        String history = mCursor.getString(mCursor.getColumnIndex("keyword"));
                        holder.historyTv.setText(history);
                    }
                } else {
                    int count = mCursor.getCount();
                    if (count != 0 && position != 0) {
                        mCursor.moveToPosition(position-1);
                        String history = mCursor.getString(mCursor.getColumnIndex("keyword"));
                        holder.historyTv.setText(history);
                    }
                }
                break;
            }
            case TYPE_CLEAR_HISTORY: {
                if (convertView == null) {
                    ClearHistoryViewHolder holder = new ClearHistoryViewHolder();

                    convertView = mLayoutInflater.inflate(R.layout.list_item_search_clear_history, parent, false);
                    convertView.setTag(holder);
                } else {
                    ClearHistoryViewHolder holder = (ClearHistoryViewHolder) convertView.getTag();
                }
                break;
            }
        }

        return convertView;
	}

    private static class NoHistoryViewHolder {

    }

    private static class KeywordViewHolder {
        TextView keywordTv;
	}

	private static class HistoryViewHolder {
		TextView historyTv;
	}

    private static class ClearHistoryViewHolder {

    }
}
