package com.ixsaza.app.model.dao.biz;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Implemented by SearchGameHistoryDaoImpl; DaoFactory hands it out.
 */
public interface ISearchGameHistoryDao {
	long insertKeyword(String keyword);
	int deleteKeyword(String keyword);
	ArrayList<String> getKeywords();
	Cursor getCursor();
	Cursor getCursorByKeyword(String keyword);
	boolean isKeywordExist(String keyword);
	int clearKeywords();
}
