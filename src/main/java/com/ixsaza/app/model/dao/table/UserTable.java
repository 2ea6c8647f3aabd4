/*
 * Holds the SQLite schema for the "user" table: column-name constants, plus static methods that
 * create and drop it on a caller-supplied database. The table has two identifier columns: "_id",
 * the INTEGER PRIMARY KEY and SQLite rowid, and "id", a separate UNIQUE column. The CREATE
 * statement has no IF NOT EXISTS clause, so a rebuild calls dropTable first.
 */
package com.ixsaza.app.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class UserTable implements BaseColumns {

    private UserTable() {
    }

    public static final String TABLE_NAME = "user";

    // Columns
    public static final String COLUMN_ID = _ID;
    /**
     * COLUMN_ID_ names the "id" column, which is different from COLUMN_ID ("_id"). Mixing them up
     * reads the local rowid instead of the stored id. A second row with the same id fails the
     * UNIQUE check unless a replace or ignore conflict rule is used, while NULL may repeat.
     */
    public static final String COLUMN_ID_ = "id";
    public static final String COLUMN_OOLA_NO = "oola_no";
    public static final String COLUMN_NICKNAME = "nickname";
    public static final String COLUMN_AVATAR_URL = "avatar_url";
    public static final String COLUMN_GENDER = "gender";
    public static final String COLUMN_AGE = "age";
    public static final String COLUMN_BIRTHDAY = "birthday";
    public static final String COLUMN_CONSTELLATION = "constellation";
    public static final String COLUMN_SIGNATURE = "signature";
    public static final String COLUMN_AREA = "area";
    public static final String COLUMN_JOB = "job";
    public static final String COLUMN_COMPANY= "company";
    /**
     * The stored name is "register_Time". SQLite matches column names without regard to case, so
     * "register_time" in SQL refers to the same column.
     */
    public static final String COLUMN_REGISTER_TIME = "register_Time";
    /**
     * REAL stores an 8-byte floating-point value, so Cursor.getDouble reads it back without
     * rounding, whereas getFloat may lose precision.
     */
    public static final String COLUMN_DISTANCE = "distance";
    public static final String COLUMN_LAST_SIGNED_IN_TIME = "last_signed_in_time";
    public static final String COLUMN_HOBBY = "hobby";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_FOLLOWERS_COUNT = "followers_count";
    public static final String COLUMN_FOLLOWINGS_COUNT = "followings_count";
    public static final String COLUMN_STATUSES_COUNT = "statuses_count";
    public static final String COLUMN_VIDEOS_COUNT = "videos_count";
    public static final String COLUMN_GAMES_COUNT = "games_count";
    public static final String COLUMN_RELATIONSHIP = "relationship";
    public static final String COLUMN_XG_TOKEN = "xg_token";

    /**
     * execSQL throws an SQLException if the table exists. Changing the list only affects databases
     * where this runs again.
     */
    public static void createTable(final SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // Each entry except the last ends with " ,". A column added at the end needs a comma after
        // COLUMN_XG_TOKEN's entry, or the statement fails to parse. The count columns are INTEGER
        // with no default, so a row inserted without them holds NULL there, not 0.
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY ,")
                .append(COLUMN_ID_).append(" INTEGER UNIQUE ,")
                .append(COLUMN_OOLA_NO).append(" TEXT ,")
                .append(COLUMN_NICKNAME).append(" TEXT ,")
                .append(COLUMN_AVATAR_URL).append(" TEXT ,")
                .append(COLUMN_GENDER).append(" INTEGER ,")
                .append(COLUMN_AGE).append(" INTEGER ,")
                .append(COLUMN_BIRTHDAY).append(" TEXT ,")
                .append(COLUMN_CONSTELLATION).append(" TEXT ,")
                .append(COLUMN_SIGNATURE).append(" TEXT ,")
                .append(COLUMN_AREA).append(" TEXT ,")
                .append(COLUMN_JOB).append(" TEXT ,")
                .append(COLUMN_COMPANY).append(" TEXT ,")
                .append(COLUMN_REGISTER_TIME).append(" INTEGER ,")
                .append(COLUMN_DISTANCE).append(" REAL ,")
                .append(COLUMN_LAST_SIGNED_IN_TIME).append(" INTEGER ,")
                .append(COLUMN_HOBBY).append(" TEXT ,")
                .append(COLUMN_DESCRIPTION).append(" TEXT ,")
                .append(COLUMN_FOLLOWERS_COUNT).append(" INTEGER ,")
                .append(COLUMN_FOLLOWINGS_COUNT).append(" INTEGER ,")
                .append(COLUMN_STATUSES_COUNT).append(" INTEGER ,")
                .append(COLUMN_VIDEOS_COUNT).append(" INTEGER ,")
                .append(COLUMN_GAMES_COUNT).append(" INTEGER ,")
                .append(COLUMN_RELATIONSHIP).append(" INTEGER ,")
                .append(COLUMN_XG_TOKEN).append(" TEXT")
                .append(");");

        db.execSQL(builder.toString());
    }

    /**
     * IF EXISTS lets this succeed when the table is absent. All user rows are discarded.
     */
    public static void dropTable(final SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
    }

}
