/*
 * Stores and reads one local user account per row of the SQLite "user" table, keyed by the integer
 * id column. A single shared instance is obtained through getInstance, and every method asks the
 * DatabaseHelper for a database handle per call instead of holding one. insertUser and updateUser
 * copy the same User fields into column values, and getUserByUserId reads the same column names
 * back into a new User. Because of this, renaming a column or adding a field means changing all
 * three methods together. Rows are matched by id, and the id is written straight into the where
 * clause.
 */
package com.ixsaza.app.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsaza.app.model.User;
import com.ixsaza.app.model.dao.DatabaseHelper;
import com.ixsaza.app.model.dao.biz.IUserDao;

/**
 * 此类为本地用户账号数据库操作实现类
 */
public class UserDaoImpl implements IUserDao {

    /**
     * Lazily created shared instance, set only inside the synchronized getInstance.
     */
    private static UserDaoImpl instance;

    /**
     * Created once in the constructor, so every call on the shared instance uses this one helper.
     */
    private DatabaseHelper helper;    //sqlite 数据库辅助类

    private UserDaoImpl(Context context) {
        this.helper = new DatabaseHelper(context);
    }

    /**
     * 获取此类实例
     */
    public synchronized static UserDaoImpl getInstance(Context context) {
        // Only the Context from the first call is used; Contexts passed on later calls are ignored
        // because the instance already exists.
        if (instance == null) {
            instance = new UserDaoImpl(context);
        }
        return instance;
    }

    /**
     * 向数据库写入用户账号信息
     *
     * @return 返回新插入记录的行ID -1操作失败
     */
    @Override
    public long insertUser(User user) {
        // The column keys below are the user table's column names, and getUserByUserId reads back
        // exactly these names.
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The id is written explicitly here, unlike in updateUser, so the row's key comes from the
        // User object and not from the database.
        values.put("id", user.getId());
        values.put("oola_no", user.getOolaId());
        values.put("nickname", user.getNickname());
        values.put("avatar_url", user.getAvatar());
        values.put("gender", user.getGender());
        values.put("age", user.getAge());
        values.put("birthday", user.getBirthday());
        values.put("constellation", user.getStar());
        values.put("signature", user.getSignature());
        values.put("area", user.getArea());
        values.put("job", user.getJob());
        values.put("company", user.getCompany());
        values.put("register_Time", user.getRegisterTime());
        values.put("distance", user.getDistance());
        values.put("last_signed_in_time", user.getLastSignedInTime());
        values.put("hobby", user.getHobby());
        values.put("description", user.getDescription());
        values.put("followers_count", user.getFollowersCount());
        values.put("followings_count", user.getFollowingsCount());
        values.put("statuses_count", user.getStatusesCount());
        values.put("videos_count", user.getUploadsCount());
        values.put("games_count", user.getGamesCount());
        values.put("relationship", user.getRelationship());
        values.put("xg_token", user.getXgToken());

        // SQLiteDatabase.insert returns the new row ID, or -1 on failure, for example when a row
        // with the same key already exists under a unique constraint; callers can use isUserExist
        // to choose between insertUser and updateUser.
        return db.insert("user", null, values);
    }

    /**
     * 更新数据库表中存储的用户账号信息
     *
     * @return 返回更新的行数 0操作失败
     */
    @Override
    public int updateUser(User user) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The id column is left out of these values, so an update never changes which id the row
        // is stored under.
        values.put("oola_no", user.getOolaId());
        values.put("nickname", user.getNickname());
        values.put("avatar_url", user.getAvatar());
        values.put("gender", user.getGender());
        values.put("age", user.getAge());
        values.put("birthday", user.getBirthday());
        values.put("constellation", user.getStar());
        values.put("signature", user.getSignature());
        values.put("area", user.getArea());
        values.put("job", user.getJob());
        values.put("company", user.getCompany());
        values.put("register_Time", user.getRegisterTime());
        values.put("distance", user.getDistance());
        values.put("last_signed_in_time", user.getLastSignedInTime());
        values.put("hobby", user.getHobby());
        values.put("description", user.getDescription());
        values.put("followers_count", user.getFollowersCount());
        values.put("followings_count", user.getFollowingsCount());
        values.put("statuses_count", user.getStatusesCount());
        values.put("videos_count", user.getUploadsCount());
        values.put("games_count", user.getGamesCount());
        values.put("relationship", user.getRelationship());
        values.put("xg_token", user.getXgToken());

        // Only rows whose id equals user.getId() are changed; if no such row exists the result is
        // 0 and nothing is written.
        return db.update("user", values, "id=" + user.getId(), null);
    }

    /**
     * 删除数据库表中对应的用户账号信息
     *
     * @return 返回删除用户的数量 0删除失败
     */
    @Override
    public int deleteUser(User user) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The row is matched only by user.getId(); no other field of the passed User is used.
        return db.delete("user", "id=" + user.getId(), null);
    }

    /**
     * 从数据库查询用户账号信息
     *
     * @return 返回具有该id用户账号的信息 null没有此用户账号记录
     */
    @Override
    public User getUserByUserId(int userId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // A null column list selects every column, so each getColumnIndex lookup below finds its
        // name in this cursor.
        Cursor cursor = db.query("user", null, "id=" + userId, null, null, null, null);
        // moveToFirst is false when no row has this id, which leads to the null return; if several
        // rows matched, only the first would be read.
        if (cursor.moveToFirst()) {
            User user = new User();
            // The id comes from the argument rather than the cursor, since the where clause
            // already fixed it.
            user.setId(userId);
            user.setOolaId(cursor.getString(cursor.getColumnIndex("oola_no")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
            user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar_url")));
            user.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
            user.setAge(cursor.getInt(cursor.getColumnIndex("age")));
            user.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
            user.setStar(cursor.getString(cursor.getColumnIndex("constellation")));
            user.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
            user.setArea(cursor.getString(cursor.getColumnIndex("area")));
            user.setJob(cursor.getString(cursor.getColumnIndex("job")));
            user.setCompany(cursor.getString(cursor.getColumnIndex("company")));
            // The read types mirror the written ones: the two time columns are read as long,
            // distance as double, and the counts, gender, age and relationship as int.
            user.setRegisterTime(cursor.getLong(cursor.getColumnIndex("register_Time")));
            user.setDistance(cursor.getDouble(cursor.getColumnIndex("distance")));
            user.setLastSignedInTime(cursor.getLong(cursor.getColumnIndex("last_signed_in_time")));
            user.setHobby(cursor.getString(cursor.getColumnIndex("hobby")));
            user.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            user.setFollowersCount(cursor.getInt(cursor.getColumnIndex("followers_count")));
            user.setFollowingsCount(cursor.getInt(cursor.getColumnIndex("followings_count")));
            user.setStatusesCount(cursor.getInt(cursor.getColumnIndex("statuses_count")));
            user.setUploadsCount(cursor.getInt(cursor.getColumnIndex("videos_count")));
            user.setGamesCount(cursor.getInt(cursor.getColumnIndex("games_count")));
            user.setRelationship(cursor.getInt(cursor.getColumnIndex("relationship")));
            user.setXgToken(cursor.getString(cursor.getColumnIndex("xg_token")));
            // The cursor is closed on both branches before returning, so no path leaves it open.
            cursor.close();
            return user;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * 检查数据库中是否存在此用户账号信息
     *
     * @return 存在返回true 不存在返回false
     */
    @Override
    public boolean isUserExist(User user) {
        boolean exist = false;
        SQLiteDatabase db = helper.getReadableDatabase();
        // Fetches full rows only to test whether one exists; the result depends only on
        // moveToFirst, so the row contents are never read.
        Cursor cursor = db.query("user", null, "id=" + user.getId(), null, null, null, null);
        if (cursor.moveToFirst()) {
            exist = true;
        }
        cursor.close();
        return exist;
    }

    /**
     * 清空数据库中用户账号信息
     *
     * @return 返回删除用户的数量  小于1没用任何删除
     */
    @Override
    public int clearUser() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where clause removes every row in the user table.
        return db.delete("user", null, null);
    }

}
