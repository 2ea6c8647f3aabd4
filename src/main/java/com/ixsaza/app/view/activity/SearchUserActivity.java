package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.SearchUserHistoryListAdapter;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.model.dao.biz.ISearchUserHistoryDao;

/**
 * Search screen for users. Typing filters the saved keyword history; submitting a keyword records
 * it and opens UsersActivity's search list (type 6) with it.
 */
public class SearchUserActivity extends SearchHistoryActivity {

    private ISearchUserHistoryDao mDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDao = DaoFactory.getSearchUserHistoryDao(this);
        setupSearch(R.layout.activity_search_user, R.id.search_user_et, R.id.search_user_clear_iv,
                R.id.search_user_history_lv);
    }

    @Override
    protected Cursor getHistory(String keyword) {
        return keyword.length() > 0 ? mDao.getCursorByKeyword(keyword) : mDao.getCursor();
    }

    @Override
    protected CursorAdapter newHistoryAdapter(Cursor cursor, String keyword) {
        return new SearchUserHistoryListAdapter(this, cursor, keyword);
    }

    @Override
    protected void saveKeyword(String keyword) {
        mDao.insertKeyword(keyword);
    }

    @Override
    protected void clearHistory() {
        mDao.clearKeywords();
    }

    @Override
    protected void showResults(String keyword) {
        Intent intent = new Intent(this, UsersActivity.class);
        intent.putExtra("type", 6);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }
}
