/*
 * Keeps the video search history as keywords in the search_video_history table, listed newest
 * first by _id. One shared instance from getInstance owns the DatabaseHelper, and the Context from
 * later calls is not used. insertKeyword relies on isKeywordExist and deleteKeyword so that each
 * keyword is stored once and searching it again moves it to the top. The two cursor methods hand
 * open cursors to the caller, who must close them.
 */
package com.ixsaza.app.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsaza.app.model.dao.DatabaseHelper;
import com.ixsaza.app.model.dao.biz.ISearchVideoHistoryDao;

import java.util.ArrayList;

public class SearchVideoHistoryDaoImpl implements ISearchVideoHistoryDao {
	private static SearchVideoHistoryDaoImpl instance;
	private DatabaseHelper helper;

	private SearchVideoHistoryDaoImpl(Context context) {
		helper = new DatabaseHelper(context);
	}

    public static synchronized SearchVideoHistoryDaoImpl getInstance(Context context) {
        if (instance == null) {
            instance = new SearchVideoHistoryDaoImpl(context);
        }
        return instance;
    }

	/**
	 * Dropping any existing copy before the insert gives the keyword a new _id, normally the
	 * largest, so _id DESC shows it first. Returns the new row id, or -1.
	 */
	@Override
	public long insertKeyword(String keyword) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (this.isKeywordExist(keyword)) {
			this.deleteKeyword(keyword);
		}
		ContentValues values = new ContentValues();
		values.put("keyword", keyword);
		return db.insert("search_video_history", null, values);
	}

	@Override
	public int deleteKeyword(String keyword) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete("search_video_history", "keyword=?", new String[]{keyword});
	}

	/**
	 * Copies the keywords into a list and closes the cursor; an empty table gives an empty list.
	 */
	@Override
	public ArrayList<String> getKeywords() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("search_video_history", null, null, null, null, null, "_id DESC");
		ArrayList<String> keywordList = new ArrayList<String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			keywordList.add(cursor.getString(cursor.getColumnIndex("keyword")));
			cursor.moveToNext();
		}
		cursor.close();
		return keywordList;
	}

	@Override
	public Cursor getCursor() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("search_video_history", null, null, null, null, null, "_id DESC");
		return cursor;
	}

	/**
	 * Substring match through '%' on both sides, so "cat" matches "Funny Cats". LIKE ignores ASCII
	 * case, and any '%' or '_' in the keyword acts as a wildcard.
	 */
	@Override
	public Cursor getCursorByKeyword(String keyword) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("search_video_history", null, "keyword LIKE ?", new String[]{"%" + keyword + "%"}, null, null, "_id DESC");
		return cursor;
	}

	/**
	 * Exact match with '=', unlike the LIKE search above.
	 */
	@Override
	public boolean isKeywordExist(String keyword) {
		SQLiteDatabase db = helper.getReadableDatabase();
		boolean result = false;
		Cursor cursor = db.query("search_video_history", null, "keyword=?", new String[]{keyword}, null, null, null);
		if (cursor.moveToFirst()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	@Override
	public int clearKeywords() {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete("search_video_history", null, null);
	}

}
