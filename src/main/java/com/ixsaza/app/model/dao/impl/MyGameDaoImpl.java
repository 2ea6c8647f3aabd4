/*
 * Stores Game objects in the "my_game" SQLite table through one shared instance that holds a
 * single DatabaseHelper. Each Game field goes into a column whose name does not match it (logo
 * into video_title, name into video_description, packageName into video_length, and so on), and
 * getGames reads them back the same way, so the write and read mappings must change together.
 * Single and batch writes are upserts keyed by game_id: a query checks for the row, then an update
 * or an insert follows. Read methods return an existence flag, a row count, or a list with the
 * highest _id first.
 */
package com.ixsaza.app.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsaza.app.model.Game;
import com.ixsaza.app.model.dao.DatabaseHelper;
import com.ixsaza.app.model.dao.biz.IMyGameDao;

import java.util.ArrayList;

/**
 * MyGame .
 *
 */
public class MyGameDaoImpl implements IMyGameDao {

	/**
	 * 单例模式实例, 也可以使用枚举来实现
	 */
	private static MyGameDaoImpl instance;

	/**
	 * 数据库帮助类
	 */
	private DatabaseHelper helper;

	/**
	 * 私有化构造方法，单例模式.
	 *
	 * @param context
	 */
	private MyGameDaoImpl(Context context) {
		// Because the class is a singleton, only the Context from the first getInstance call is
		// kept; later contexts are ignored.
		helper = new DatabaseHelper(context);
	}

	/**
	 * 返回单例.
	 *
	 * @param context
	 * @return
	 */
	public static synchronized MyGameDaoImpl getInstance(Context context) {
		// The method is synchronized, so two threads cannot both see null and each build a
		// separate helper.
		if (instance == null) {
			instance = new MyGameDaoImpl(context);
		}
		return instance;
	}

	/**
	 * 插入或更新游戏.
	 *
	 * @param game
	 */
	@Override
	public long insertGame(Game game) {
		SQLiteDatabase database = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("game_id", game.getId());
		values.put("video_title", game.getLogo());
		values.put("video_description", game.getName());
		values.put("video_length", game.getPackageName());
		values.put("video_uploaded_time", game.getRate());
		values.put("video_likes_count", game.getPlaying());
		values.put("video_source_id", game.getPlaysCount());

		// The id is concatenated into the selection, so for id 7 the clause is game_id=7.
		Cursor cursor = database.query("my_game", null,
				"game_id=" + game.getId(), null, null, null, null);
		boolean isExists = false;
		if (cursor.moveToFirst()) {
			isExists = true;
		}
		cursor.close();

		if (isExists) {
			// The return value depends on the branch: update gives the number of rows changed,
			// while insert gives the new row id, or -1 on failure.
			return database.update("my_game", values,
					"game_id=" + game.getId(), null);
		} else {
			return database.insert("my_game", null, values);
		}
	}

	/**
	 * 插入整批游戏.
	 *
	 * @param games
	 */
	@Override
	public boolean insertGames(ArrayList<Game> games) {
		SQLiteDatabase database = helper.getWritableDatabase();

		// 开启事物
		database.beginTransaction();
		try {
			// Each game repeats the same upsert as insertGame, but it runs inside the transaction
			// opened above.
			for (Game game : games) {
				ContentValues values = new ContentValues();
				values.put("game_id", game.getId());
				values.put("video_title", game.getLogo());
				values.put("video_description", game.getName());
				values.put("video_length", game.getPackageName());
				values.put("video_uploaded_time", game.getRate());
				values.put("video_likes_count", game.getPlaying());
				values.put("video_source_id", game.getPlaysCount());

				if (isGameExist(game)) {
					database.update("my_game", values,
							"game_id=" + game.getId(), null);
				} else {
					database.insert("my_game", null, values);
				}
			}
			// 设置事物处理成功，不设置会自动回滚不提交
			database.setTransactionSuccessful();
			// True is returned only after every game is written and the transaction is marked
			// successful. An exception skips the mark, so endTransaction rolls back the whole
			// batch and false is returned. An empty list writes nothing and returns true.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 结束事物
			database.endTransaction();
		}
		return false;
	}

	/**
	 * 更新游戏.
	 *
	 * @param game
	 */
	@Override
	public int updateGame(Game game) {
		SQLiteDatabase database = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("game_id", game.getId());
		values.put("video_title", game.getLogo());
		values.put("video_description", game.getName());
		values.put("video_length", game.getPackageName());
		values.put("video_uploaded_time", game.getRate());
		values.put("video_likes_count", game.getPlaying());
		values.put("video_source_id", game.getPlaysCount());

		// If no row has this game_id, nothing is inserted and 0 is returned.
		return database.update("my_game", values,
				"game_id=" + game.getId(), null);
	}

	/**
	 * 删除游戏.
	 *
	 * @param game
	 */
	@Override
	public int deleteGame(Game game) {
		SQLiteDatabase database = helper.getWritableDatabase();

		// Returns the number of rows removed, which is 0 when the game is not stored.
		return database.delete("my_game",
				"game_id=" + game.getId(), null);
	}

	/**
	 * 该游戏是否存在.
	 *
	 * @param game
	 * @return
	 */
	@Override
	public boolean isGameExist(Game game) {
		SQLiteDatabase database = helper.getReadableDatabase();

		boolean ret = false;
		Cursor cursor = database.query("my_game", null,
				"game_id=" + game.getId(), null, null, null, null);

		// moveToFirst succeeds only when at least one row matched.
		if (cursor.moveToFirst()) {
			ret = true;
		}
		cursor.close();

		return ret;
	}

	/**
	 * 获取所有游戏.
	 *
	 * @return
	 */
	@Override
	public ArrayList<Game> getGames() {
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.query("my_game", null, null, null, null, null,
				"_id DESC");

		ArrayList<Game> games = new ArrayList<Game>();
		// On an empty table isAfterLast is already true, so the loop is skipped and an empty list
		// is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Game game = new Game();
			game.setId(cursor.getInt(cursor
					.getColumnIndex("game_id")));
			game.setLogo(cursor.getString(cursor
					.getColumnIndex("video_title")));
			game.setName(cursor.getString(cursor
					.getColumnIndex("video_description")));
			game.setPackageName(cursor.getString(cursor
					.getColumnIndex("video_length")));
			game.setRate(cursor.getInt(cursor
					.getColumnIndex("video_uploaded_time")));
			game.setPlaying(cursor.getInt(cursor
					.getColumnIndex("video_likes_count")));
			game.setPlaysCount(cursor.getInt(cursor
					.getColumnIndex("video_source_id")));
			games.add(game);

			cursor.moveToNext();
		}
		cursor.close();

		return games;
	}

	/**
	 * 获取所有游戏的总数量.
	 *
	 * @return
	 */
	@Override
	public int getGamesCount() {
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.query("my_game", null, null, null, null, null,
				null);

		// The count comes from a full-table query, so every row is selected just to be counted.
		int ret = cursor.getCount();
		cursor.close();

		return ret;
	}

	/**
	 * 删除所有游戏数据.
	 *
	 * @return
	 */
	@Override
	public int clearGames() {
		SQLiteDatabase database = helper.getWritableDatabase();
		// A null where clause matches every row, and the return value is how many rows were
		// removed.
		return database.delete("my_game", null, null);
	}
}
