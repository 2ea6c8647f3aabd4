/*
 * Provides a video search screen whose action bar holds a title, a text field and a clear icon,
 * above a list of saved search keywords. Every text change rebuilds the list adapter from a
 * history cursor, filtered by the trimmed keyword or unfiltered when it is empty, and closes the
 * previous adapter's cursor after the swap. Submitting from the keyboard or tapping a row stores
 * the chosen keyword in the history and opens VideosActivity with it. mAdapter is the shared
 * state: the item-click handler reads its cursor and keyword to decide what each position means,
 * and onDestroy closes its cursor.
 */
package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.SearchVideoHotHistoryListAdapter;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.util.LogUtil;

public class SearchVideoActivity extends BaseActivity {
    private static final String TAG = "SearchVideoActivity";

    private TextView mTitleTv;

    private EditText mSearchEt;

    private ImageView mClearIv;

    private ListView mSearchHotHistoryLv;

    private SearchVideoHotHistoryListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stock home, up and title elements are hidden so the inflated search layout set below
        // fills the whole action bar.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        View actionBarView = getLayoutInflater().inflate(R.layout.layout_actionbar_search, null, false);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        getSupportActionBar().setCustomView(actionBarView, lp);

        setContentView(R.layout.activity_search_video);

        mTitleTv = (TextView) actionBarView.findViewById(R.id.actionbar_search_title_tv);
        mSearchEt = (EditText) actionBarView.findViewById(R.id.actionbar_search_et);
        mClearIv = (ImageView) actionBarView.findViewById(R.id.actionbar_search_clear_iv);
        mSearchHotHistoryLv = (ListView) findViewById(R.id.search_video_hot_history_lv);

        mTitleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSearchEt.setHint(R.string.search_video_hint);

        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means text of only spaces is treated as empty and brings back the full,
                // unfiltered history.
                String keyword = s.toString().trim();
                Cursor c;
                if (keyword.length() > 0) {
                    c = DaoFactory.getSearchVideoHistoryDao(SearchVideoActivity.this).getCursorByKeyword(keyword);
                } else {
                    c = DaoFactory.getSearchVideoHistoryDao(SearchVideoActivity.this).getCursor();
                }
                // The old adapter is kept until the new one is bound, so the list is never left
                // pointing at a closed cursor; its cursor is closed only after the swap.
                SearchVideoHotHistoryListAdapter oldAdapter = mAdapter;
                // The keyword is stored in the adapter so the click handler later knows whether
                // the list shows filtered matches or the full history.
                mAdapter = new SearchVideoHotHistoryListAdapter(SearchVideoActivity.this, c, keyword);
                mSearchHotHistoryLv.setAdapter(mAdapter);
                closeAdapterCursor(oldAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the untrimmed length, so a field holding only spaces still shows the clear
                // icon.
                mClearIv.setVisibility(s.length() > 0?View.VISIBLE:View.GONE);
            }
        });

        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action with a non-empty trimmed keyword is consumed;
                // anything else returns false so default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = mSearchEt.getText().toString().trim();
                    if (keyword.length() > 0) {
                        // Saving before navigating keeps the keyword in the history shown when the
                        // user comes back.
                        DaoFactory.getSearchVideoHistoryDao(SearchVideoActivity.this).insertKeyword(keyword);
                        mSearchEt.clearFocus();
                        intentToVideos(keyword);
                        return true;
                    }
                }
                return false;
            }
        });

        mClearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires the text watcher, which rebinds the full history and
                // hides this icon.
                mSearchEt.setText("");
            }
        });

        mSearchHotHistoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The mode comes from the adapter's keyword rather than the field, but the two
                // match because every text change builds a new adapter.
                Cursor c = mAdapter.getCursor();
                int count = c.getCount();
                String keyword = mAdapter.getKeyword();
                if (keyword.length() == 0) {
                    // Position 0 is the header row; the last row clears the history
                    if (count != 0 && position != 0) {
                        if (position == mAdapter.getCount() - 1) {
                            // After clearing, a fresh unfiltered cursor is bound the same way as
                            // in the text watcher, closing the old cursor only after the swap.
                            DaoFactory.getSearchVideoHistoryDao(SearchVideoActivity.this).clearKeywords();
                            SearchVideoHotHistoryListAdapter oldAdapter = mAdapter;
                            mAdapter = new SearchVideoHotHistoryListAdapter(SearchVideoActivity.this, DaoFactory.getSearchVideoHistoryDao(SearchVideoActivity.this).getCursor(), "");
                            mSearchHotHistoryLv.setAdapter(mAdapter);
                            closeAdapterCursor(oldAdapter);
                        } else {
                            // Rows follow the first one, so position minus one indexes the cursor;
                            // for example a tap at position 2 reads the keyword column of cursor
                            // row 1.
                            Cursor selectedCursor = (Cursor) mAdapter.getItem(position - 1);
                            String text = selectedCursor.getString(selectedCursor.getColumnIndex("keyword"));
                            LogUtil.log(Log.DEBUG, TAG, text);
                            DaoFactory.getSearchVideoHistoryDao(SearchVideoActivity.this).insertKeyword(text);
                            mSearchEt.clearFocus();
                            intentToVideos(text);
                        }
                    }
                } else {
                    // With no stored match, any row tap searches the typed keyword itself.
                    if (count == 0) {
                        DaoFactory.getSearchVideoHistoryDao(SearchVideoActivity.this).insertKeyword(keyword);
                        mSearchEt.clearFocus();
                        intentToVideos(keyword);
                    } else {
                        // Position 0 searches the typed keyword; later positions pick the matching
                        // history entry at position minus one.
                        if (position == 0) {
                            DaoFactory.getSearchVideoHistoryDao(SearchVideoActivity.this).insertKeyword(keyword);
                            mSearchEt.clearFocus();
                            intentToVideos(keyword);
                        } else {
                            Cursor selectedCursor = (Cursor) mAdapter.getItem(position - 1);
                            String text = selectedCursor.getString(selectedCursor.getColumnIndex("keyword"));
                            LogUtil.log(Log.DEBUG, TAG, text);
                            DaoFactory.getSearchVideoHistoryDao(SearchVideoActivity.this).insertKeyword(text);
                            mSearchEt.clearFocus();
                            intentToVideos(text);
                        }
                    }
                }
            }
        });

        mAdapter = new SearchVideoHotHistoryListAdapter(this, DaoFactory.getSearchVideoHistoryDao(this).getCursor(), "");
        mSearchHotHistoryLv.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        // The current adapter's cursor is the only one left to close here, since each swap closes
        // the previous one.
        closeAdapterCursor(mAdapter);
        super.onDestroy();
    }

    private void closeAdapterCursor(SearchVideoHotHistoryListAdapter adapter) {
        // Does nothing when given a null adapter or an adapter whose cursor is null.
        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up is disabled in onCreate, yet a home selection still just closes the screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void intentToVideos(String keyword) {
        Intent intent = new Intent(this, VideosActivity.class);
        // VideosActivity receives a type of 2 together with the keyword.
        intent.putExtra("type", 2);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }
}
