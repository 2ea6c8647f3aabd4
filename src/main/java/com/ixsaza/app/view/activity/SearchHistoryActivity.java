package com.ixsaza.app.view.activity;

import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Base of the search screens with a keyword history (games, users). Typing filters the saved
 * keywords; submitting a keyword, or tapping one, records it and shows its results.
 */
public abstract class SearchHistoryActivity extends BaseActivity {

    private EditText mSearchEt;
    private ImageView mClearIv;
    private ListView mHistoryLv;

    private CursorAdapter mAdapter;
    private String mKeyword;

    /** The saved keywords, all of them for an empty keyword, else those that contain it. */
    protected abstract Cursor getHistory(String keyword);

    protected abstract CursorAdapter newHistoryAdapter(Cursor cursor, String keyword);

    protected abstract void saveKeyword(String keyword);

    protected abstract void clearHistory();

    protected abstract void showResults(String keyword);

    /** Sets the layout up; call from onCreate with the screen's layout and view ids. */
    protected void setupSearch(int layout, int searchEtId, int clearIvId, int historyLvId) {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(layout);

        mSearchEt = (EditText) findViewById(searchEtId);
        mClearIv = (ImageView) findViewById(clearIvId);
        mHistoryLv = (ListView) findViewById(historyLvId);

        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setHistory(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearIv.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String keyword = mSearchEt.getText().toString().trim();
                if (actionId == EditorInfo.IME_ACTION_SEARCH && keyword.length() > 0) {
                    search(keyword);
                    return true;
                }
                return false;
            }
        });
        mClearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEt.setText("");
            }
        });
        mHistoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int count = mAdapter.getCursor().getCount();
                if (mKeyword.length() == 0) {
                    // History rows first; the last row clears the history.
                    if (count == 0) {
                        return;
                    }
                    if (position == mAdapter.getCount() - 1) {
                        clearHistory();
                        setHistory("");
                    } else {
                        search(historyAt(position));
                    }
                } else if (count == 0 || position == 0) {
                    // The first row searches the typed keyword.
                    search(mKeyword);
                } else {
                    search(historyAt(position - 1));
                }
            }
        });

        setHistory("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setHistory(String keyword) {
        mKeyword = keyword;
        Cursor old = mAdapter != null ? mAdapter.getCursor() : null;
        mAdapter = newHistoryAdapter(getHistory(keyword), keyword);
        mHistoryLv.setAdapter(mAdapter);
        if (old != null) {
            old.close();
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null && mAdapter.getCursor() != null) {
            mAdapter.getCursor().close();
        }
        super.onDestroy();
    }

    private String historyAt(int cursorPosition) {
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(cursorPosition);
        return c.getString(c.getColumnIndex("keyword"));
    }

    private void search(String keyword) {
        saveKeyword(keyword);
        mSearchEt.clearFocus();
        showResults(keyword);
    }
}
