/*
 * Combines a hot-search grid with stored search keywords in one list. The grid's game data is
 * fetched from the API when the adapter is created. With an empty keyword, the list shows a hot
 * row first, then the history rows and a clear-history row, or a no-history row when the cursor is
 * empty. With a keyword it matches the other search list adapters, showing a keyword row followed
 * by the history. Tapping a game in the hot grid records its name as a search and opens
 * VideosActivity with that keyword.
 */
package com.ixsaza.app.controller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.view.activity.VideosActivity;
import com.ixsaza.app.view.custom.WrapHeightGridView;

import java.util.List;

public class SearchVideoHotHistoryListAdapter extends CursorAdapter {

    /**
     * TYPE_HOT adds a fifth view type, so TYPES_COUNT is 5 and every id must stay below it for the
     * list's recycle pools.
     */
    private static final int TYPE_HOT           = 0;
    private static final int TYPE_NO_HISTORY    = 1;
    private static final int TYPE_KEYWORD       = 2;
    private static final int TYPE_HISTORY       = 3;
    private static final int TYPE_CLEAR_HISTORY = 4;
    private static final int TYPES_COUNT = 5;

    /**
     * Keeps the constructor context for string lookup, toasts, the DAO and starting activities.
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater;
	private String mKeyword;
    /**
     * One grid adapter shared by every bind of the hot row; it starts empty and is filled later by
     * getHotGames.
     */
    private HotSearchesGridAdapter mHotSearchesGridAdapter;

    public SearchVideoHotHistoryListAdapter(Context context, Cursor c, String keyword) {
        super(context, c, 0);
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mKeyword = keyword;
        mHotSearchesGridAdapter = new HotSearchesGridAdapter(context);

        // Starts the request during construction, so the hot row can render before any games
        // arrive and fills in once the callback adds them.
        getHotGames();
	}

    public String getKeyword() {
        return mKeyword;
    }

    @Override
	public int getCount() {
        // History mode adds the hot row on top of the usual extra row: an empty cursor gives 2
        // positions (hot, no history) and 3 rows give 5. Keyword mode has no hot row.
        int count = mCursor.getCount();

        if (mKeyword.length()==0) {
            return count == 0 ? 2 : count + 1 + 1;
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
        // Example with no keyword: an empty cursor gives hot at 0 and no-history at 1, while 3
        // rows give hot at 0, history at 1 to 3 and clear at 4.
        int count = mCursor.getCount();

        if (mKeyword.length() == 0) {
            if (count == 0) {
                if (position == 0) {
                    return TYPE_HOT;
                } else {
                    return TYPE_NO_HISTORY;
                }
            } else {
                if (position == 0) {
                    return TYPE_HOT;
                } else if (position == getCount()-1) {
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
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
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

                if (mKeyword.length() == 0) {
                    int count = mCursor.getCount();
                    // Excludes both the hot row at 0 and the clear row at the end, then reads
                    // cursor row position minus 1; with 3 rows, position 3 reads cursor row 2.
                    if (count != 0 && position != 0 && position != getCount()-1) {
                        mCursor.moveToPosition(position-1);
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
            case TYPE_HOT: {
                HotViewHolder holder;
                if (convertView == null) {
                    holder = new HotViewHolder();

                    convertView = mLayoutInflater.inflate(R.layout.list_item_search_hot, parent, false);
                    holder.hotWhgv = (WrapHeightGridView) convertView.findViewById(R.id.list_item_search_hot_whgv);
                    convertView.setTag(holder);
                } else {
                    holder = (HotViewHolder) convertView.getTag();
                }

                // The listener and the adapter are set again on every bind, so a recycled hot row
                // always uses the shared grid data. A tap searches the name of the tapped game.
                holder.hotWhgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        search(mHotSearchesGridAdapter.getItem(position).getName());
                    }
                });
                holder.hotWhgv.setAdapter(mHotSearchesGridAdapter);
                break;
            }
        }

        return convertView;
	}

    /**
     * Called from hot-grid taps. The intent carries extras named type and keyword, with type fixed
     * at 2.
     */
    private void search(String keyword) {
        //First insert a search history into database.
        DaoFactory.getSearchVideoHistoryDao(mContext).insertKeyword(keyword);

        //Then start a video activity
        Intent intent = new Intent(mContext, VideosActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("keyword", keyword);
        mContext.startActivity(intent);
    }

    private void getHotGames() {
        // Requests hot games for the stored user id; the answer comes back through the listener.
        IxsazaAPI ixsazaAPI = IxsazaAPIHttpImpl.getInstance();
        ixsazaAPI.getDyncHotGames(Preference.getUserId(mContext), new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> ixsazaResult) {
                // Code 1 means the body holds games to add, and a null or empty list leaves the
                // grid unchanged; any other code shows the returned message as a long toast.
                if (ixsazaResult.getCode() == 1) {
                    List<Game> games = (List<Game>) ixsazaResult.getBody();
                    if (games == null || games.size() <= 0) {
                        return;
                    }

                    mHotSearchesGridAdapter.addAll(games);
                } else {
                    Toast.makeText(mContext, ixsazaResult.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void exception(Exception e) {
                // Request failures show the generic network error string, because no server
                // message is available.
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Caches the grid found in the hot row layout so rebinding a recycled row skips the view
     * lookup.
     */
    private static class HotViewHolder {
        WrapHeightGridView hotWhgv;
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
