package com.ixsaza.app.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.SearchGameHistoryListAdapter;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.model.dao.biz.ISearchGameHistoryDao;

/**
 * Search screen for games. Typing filters the saved keyword history; submitting a keyword records
 * it and opens GamesActivity with it and the "type" extra this screen got (4 browse, 5 pick a game,
 * whose choice is handed back to the caller).
 */
public class SearchGameActivity extends SearchHistoryActivity {

    private ISearchGameHistoryDao mDao;
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getIntExtra("type", 4);
        mDao = DaoFactory.getSearchGameHistoryDao(this);
        setupSearch(R.layout.activity_search_game, R.id.search_game_et, R.id.search_game_clear_iv,
                R.id.search_game_history_lv);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A game picked in the results goes straight back to the screen that asked for it.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected Cursor getHistory(String keyword) {
        return keyword.length() > 0 ? mDao.getCursorByKeyword(keyword) : mDao.getCursor();
    }

    @Override
    protected CursorAdapter newHistoryAdapter(Cursor cursor, String keyword) {
        return new SearchGameHistoryListAdapter(this, cursor, keyword);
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
        Intent intent = new Intent(this, GamesActivity.class);
        intent.putExtra("type", mType);
        intent.putExtra("keyword", keyword);
        startActivityForResult(intent, 0);
    }
}
