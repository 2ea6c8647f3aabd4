package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

import com.ixsaza.app.R;
import com.ixsaza.app.controller.SearchUserHistoryListAdapter;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.model.dao.biz.ISearchUserHistoryDao;

/**
 * Search screen for users. Typing filters the saved keyword history; submitting a keyword records
 * it and opens UsersActivity's search list (type 6) with it.
 */
public class SearchUserActivity extends BaseActivity {

    private EditText mSearchEt;
    private ImageView mClearIv;
    private ListView mHistoryLv;

    private SearchUserHistoryListAdapter mAdapter;
    private ISearchUserHistoryDao mDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_search_user);

        mDao = DaoFactory.getSearchUserHistoryDao(this);

        mSearchEt = (EditText) findViewById(R.id.search_user_et);
        mClearIv = (ImageView) findViewById(R.id.search_user_clear_iv);
        mHistoryLv = (ListView) findViewById(R.id.search_user_history_lv);

        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = s.toString().trim();
                setHistory(keyword.length() > 0 ? mDao.getCursorByKeyword(keyword) : mDao.getCursor(), keyword);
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
                String keyword = mAdapter.getKeyword();
                if (keyword.length() == 0) {
                    // History rows first; the last row clears the history.
                    if (count == 0) {
                        return;
                    }
                    if (position == mAdapter.getCount() - 1) {
                        mDao.clearKeywords();
                        setHistory(mDao.getCursor(), "");
                    } else {
                        search(historyAt(position));
                    }
                } else if (count == 0 || position == 0) {
                    // The first row searches the typed keyword.
                    search(keyword);
                } else {
                    search(historyAt(position - 1));
                }
            }
        });

        setHistory(mDao.getCursor(), "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setHistory(Cursor cursor, String keyword) {
        mAdapter = new SearchUserHistoryListAdapter(this, cursor, keyword);
        mHistoryLv.setAdapter(mAdapter);
    }

    private String historyAt(int cursorPosition) {
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(cursorPosition);
        return c.getString(c.getColumnIndex("keyword"));
    }

    private void search(String keyword) {
        mDao.insertKeyword(keyword);
        mSearchEt.clearFocus();
        Intent intent = new Intent(this, UsersActivity.class);
        intent.putExtra("type", 6);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }
}
