package com.ixsaza.app.model.dao.biz;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Implemented by SearchUserHistoryDaoImpl; DaoFactory hands it out.
 */
public interface ISearchUserHistoryDao {
	long insertKeyword(String keyword);
	int deleteKeyword(String keyword);
	ArrayList<String> getKeywords();
	Cursor getCursor();
	Cursor getCursorByKeyword(String keyword);
	boolean isKeywordExist(String keyword);
	int clearKeywords();
}
