/*
 * Keeps a local history of watched videos in the SQLite "watch_history" table, one row per
 * video_id, holding the video's details plus how long and when it was last watched. A shared
 * instance comes from getInstance, and each method asks the DatabaseHelper for a readable or
 * writable database per call. insertVideo removes any existing row for the same video before
 * inserting, insertVideos adds a batch inside one transaction, and getVideos returns the rows
 * ordered by the _id column, largest first. The same twenty column names are used when writing and
 * reading, so a schema change must be made in every method that touches them.
 */
package com.ixsaza.app.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.dao.DatabaseHelper;
import com.ixsaza.app.model.dao.biz.IWatchHistoryDao;

import java.util.ArrayList;

/**
 * 此类为用户观看视频的纪录
 */
public class WatchHistoryDaoImpl implements IWatchHistoryDao {
    /**
     * Lazily created shared instance, assigned only inside the synchronized getInstance.
     */
    private static WatchHistoryDaoImpl instance;

    private DatabaseHelper helper;

    private WatchHistoryDaoImpl(Context context) {
        this.helper = new DatabaseHelper(context);
    }

    /**
     * 获取此类实例
     */
    public synchronized static WatchHistoryDaoImpl getInstance(Context context) {
        // Only the Context from the first call is used; later Contexts are ignored once the
        // instance exists.
        if (instance == null) {
            instance = new WatchHistoryDaoImpl(context);
        }
        return instance;
    }

    /**
     * 向数据库表中插入视频信息记录
     *
     * @return 返回新插入记录的行ID -1操作失败
     */
    @Override
    public long insertVideo(Video video) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // video_id is the video's own id and is what the lookup, update and delete methods match
        // on, while _id is the table's own row key used for ordering in getVideos.
        values.put("video_id", video.getId());
        values.put("video_title", video.getTitle());
        values.put("video_description", video.getDescription());
        values.put("video_duration", video.getDuration());
        values.put("video_uploaded_time", video.getUploadedTime());
        values.put("video_views_count", video.getViewsCount());
        values.put("video_praises_count", video.getPraisesCount());
        values.put("video_source", video.getSource());
        values.put("video_game_id", video.getGameId());
        values.put("video_game_name", video.getGameName());
        values.put("video_url", video.getUrl());
        values.put("video_thumb_url", video.getThumbUrl());
        values.put("video_width", video.getWidth());
        values.put("video_height", video.getHeight());
        values.put("video_short_url", video.getShortUrl());
        values.put("user_id", video.getUserId());
        values.put("user_nickname", video.getUserNickname());
        values.put("user_avatar_url", video.getUserAvatarUrl());
        values.put("video_last_watch_duration", video.getLastWatchDuration());
        values.put("video_last_watch_time", video.getLastWatchTime());

        // Checks whether this video_id is already recorded so its old row can be removed before
        // the new one is added.
        Cursor cursor = db.query("watch_history", null, "video_id=" + video.getId(), null, null, null, null);
        boolean exist = false;
        if (cursor.moveToFirst()) {
            exist = true;
        }
        cursor.close();

        if (exist) {
            // Deleting and then inserting, instead of updating, gives the video a new row with a
            // new _id. Because getVideos sorts by _id descending, a re-watched video is listed by
            // its new row and is not duplicated.
            db.delete("watch_history", "video_id=" + video.getId(), null);
        }

        // Returns the ID of the newly inserted row, or -1 on failure; any earlier delete has
        // already taken effect by then.
        return db.insert("watch_history", null, values);
    }

    /**
     * 向数据库表中插入多个视频信息记录
     */
    @Override
    public boolean insertVideos(ArrayList<Video> videos) {
        SQLiteDatabase db = helper.getWritableDatabase();

        // All inserts in the loop are grouped into one transaction so they are committed together.
        db.beginTransaction();

        try {
            // A null list throws here, inside the try block, so the method returns false. An empty
            // list commits an empty transaction and returns true.
            for (Video video : videos) {
                ContentValues values = new ContentValues();
                values.put("video_id", video.getId());
                values.put("video_title", video.getTitle());
                values.put("video_description", video.getDescription());
                values.put("video_duration", video.getDuration());
                values.put("video_uploaded_time", video.getUploadedTime());
                values.put("video_views_count", video.getViewsCount());
                values.put("video_praises_count", video.getPraisesCount());
                values.put("video_source", video.getSource());
                values.put("video_game_id", video.getGameId());
                values.put("video_game_name", video.getGameName());
                values.put("video_url", video.getUrl());
                values.put("video_thumb_url", video.getThumbUrl());
                values.put("video_width", video.getWidth());
                values.put("video_height", video.getHeight());
                values.put("video_short_url", video.getShortUrl());
                values.put("user_id", video.getUserId());
                values.put("user_nickname", video.getUserNickname());
                values.put("user_avatar_url", video.getUserAvatarUrl());
                values.put("video_last_watch_duration", video.getLastWatchDuration());
                values.put("video_last_watch_time", video.getLastWatchTime());
                // Unlike insertVideo, rows already stored for the same video_id are not removed
                // first. db.insert returns -1 on failure instead of throwing, so the loop goes on
                // to the next video.
                db.insert("watch_history", null, values);
            }

            // Marks the transaction as successful only after every insert has run; endTransaction
            // then commits, while an exception skips this mark and endTransaction rolls the whole
            // batch back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs endTransaction after this return, so the transaction is
            // always closed.
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * 更新该数据库中视频的信息
     *
     * @return 返回更新的行数 0操作失败
     */
    @Override
    public int updateVideo(Video video) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // video_id is included in the update, but it is set to the same value the where clause
        // matches, so the row keeps its video_id.
        values.put("video_id", video.getId());
        values.put("video_title", video.getTitle());
        values.put("video_description", video.getDescription());
        values.put("video_duration", video.getDuration());
        values.put("video_uploaded_time", video.getUploadedTime());
        values.put("video_views_count", video.getViewsCount());
        values.put("video_praises_count", video.getPraisesCount());
        values.put("video_source", video.getSource());
        values.put("video_game_id", video.getGameId());
        values.put("video_game_name", video.getGameName());
        values.put("video_url", video.getUrl());
        values.put("video_thumb_url", video.getThumbUrl());
        values.put("video_width", video.getWidth());
        values.put("video_height", video.getHeight());
        values.put("video_short_url", video.getShortUrl());
        values.put("user_id", video.getUserId());
        values.put("user_nickname", video.getUserNickname());
        values.put("user_avatar_url", video.getUserAvatarUrl());
        values.put("video_last_watch_duration", video.getLastWatchDuration());
        values.put("video_last_watch_time", video.getLastWatchTime());

        // Returns the number of rows changed; this is 0 when no row has this video_id.
        return db.update("watch_history", values, "video_id=" + video.getId(), null);
    }

    /**
     * 从数据库中删除该视频信息
     *
     * @return 返回影响的数据库记录的行数
     */
    @Override
    public int deleteVideo(Video video) {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.delete("watch_history", "video_id=" + video.getId(), null);
    }

    /**
     * 查询数据库中全部视频记录信息
     */
    @Override
    public ArrayList<Video> getVideos() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // "_id DESC" lists the rows with the largest _id first, which are the rows added most
        // recently by insertVideo or insertVideos.
        Cursor cursor = db.query("watch_history", null, null, null, null, null, "_id DESC");
        ArrayList<Video> videos = new ArrayList<>();

        // With an empty table, moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs and an empty list is returned.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Video video = new Video();
            // Numeric columns are read with getInt except the two time columns, which use getLong
            // to match how they were written.
            video.setId(cursor.getInt(cursor.getColumnIndex("video_id")));
            video.setTitle(cursor.getString(cursor.getColumnIndex("video_title")));
            video.setDescription(cursor.getString(cursor.getColumnIndex("video_description")));
            video.setDuration(cursor.getInt(cursor.getColumnIndex("video_duration")));
            video.setUploadedTime(cursor.getLong(cursor.getColumnIndex("video_uploaded_time")));
            video.setViewsCount(cursor.getInt(cursor.getColumnIndex("video_views_count")));
            video.setPraisesCount(cursor.getInt(cursor.getColumnIndex("video_praises_count")));
            video.setSource(cursor.getInt(cursor.getColumnIndex("video_source")));
            video.setGameId(cursor.getInt(cursor.getColumnIndex("video_game_id")));
            video.setGameName(cursor.getString(cursor.getColumnIndex("video_game_name")));
            video.setUrl(cursor.getString(cursor.getColumnIndex("video_url")));
            video.setThumbUrl(cursor.getString(cursor.getColumnIndex("video_thumb_url")));
            video.setWidth(cursor.getInt(cursor.getColumnIndex("video_width")));
            video.setHeight(cursor.getInt(cursor.getColumnIndex("video_height")));
            video.setShortUrl(cursor.getString(cursor.getColumnIndex("video_short_url")));
            video.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
            video.setUserNickname(cursor.getString(cursor.getColumnIndex("user_nickname")));
            video.setUserAvatarUrl(cursor.getString(cursor.getColumnIndex("user_avatar_url")));
            video.setLastWatchDuration(cursor.getInt(cursor.getColumnIndex("video_last_watch_duration")));
            video.setLastWatchTime(cursor.getLong(cursor.getColumnIndex("video_last_watch_time")));
            videos.add(video);
        }

        cursor.close();

        return videos;
    }

    /**
     * 获取该数据库表中视频的数量
     *
     * @return 返回数据库中视频的数量 0没有视频记录
     */
    @Override
    public int getVideosCount() {
        SQLiteDatabase db = helper.getReadableDatabase();

        // Fetches every row only to count them with getCount, so the result is the total number of
        // history rows, duplicates included.
        Cursor cursor = db.query("watch_history", null, null, null, null, null, null);

        int count = cursor.getCount();

        cursor.close();

        return count;
    }

    /**
     * 清空数据库中用户视频信息
     *
     * @return 返回删除视频的数量  小于1没用任何删除
     */
    @Override
    public int clearVideos() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where clause deletes every row in watch_history.
        return db.delete("watch_history", null, null);
    }

}
