/*
 * Holds the SQLite schema for the "status" table: column-name constants, plus static methods that
 * create and drop it on a caller-supplied database. user_id is declared UNIQUE, so the table keeps
 * at most one row for each non-null user_id. The CREATE statement has no IF NOT EXISTS clause, so
 * dropTable must precede a rebuild.
 */
package com.ixsaza.app.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class StatusTable implements BaseColumns {

    private StatusTable() {
    }

    public static final String TABLE_NAME = "status";

    // Columns
    public static final String COLUMN_ID = _ID;
    /**
     * Inserting a second row with an existing user_id fails the UNIQUE check unless the insert
     * uses a replace or ignore conflict rule. SQLite lets several rows hold NULL here.
     */
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_STATUS_ID = "status_id";
    /**
     * Declared TEXT, so numbers stored here get text affinity and compare as strings. Under ORDER
     * BY, "9" sorts after "10".
     */
    public static final String COLUMN_STATUS_CREATED_TIME = "status_created_time";
    public static final String COLUMN_STATUS_TYPE = "status_type";
    public static final String COLUMN_STATUS_USER_ID = "status_user_id";
    public static final String COLUMN_STATUS_USER_NICKNAME = "status_user_nickname";
    public static final String COLUMN_STATUS_USER_AVATAR_URL = "status_user_avatar_url";
    public static final String COLUMN_STATUS_VIDEO_ID = "status_video_id";
    public static final String COLUMN_STATUS_VIDEO_TITLE = "status_video_title";
    public static final String COLUMN_STATUS_VIDEO_DURATION = "status_video_duration";
    public static final String COLUMN_STATUS_VIDEO_URL = "status_video_url";
    public static final String COLUMN_STATUS_VIDEO_THUMB_URL = "status_video_thumb_url";
    public static final String COLUMN_STATUS_VIDEO_GAME_NAME = "status_video_game_name";
    public static final String COLUMN_STATUS_VIDEO_VIEWS_COUNT = "status_video_views_count";
    public static final String COLUMN_STATUS_VIDEO_PRAISES_COUNT = "status_video_praises_count";

    /**
     * execSQL throws an SQLException if the table is already there. An existing table keeps its
     * old columns when this list changes.
     */
    public static void createTable(final SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // Each entry except the last ends with " ,". A column added at the end needs a comma after
        // the previous last entry. _id is an INTEGER PRIMARY KEY, so SQLite assigns it when an
        // insert omits it.
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY ,")
                .append(COLUMN_USER_ID).append(" INTEGER UNIQUE ,")
                .append(COLUMN_STATUS_ID).append(" TEXT ,")
                .append(COLUMN_STATUS_CREATED_TIME).append(" TEXT ,")
                .append(COLUMN_STATUS_TYPE).append(" INTEGER ,")
                .append(COLUMN_STATUS_USER_ID).append(" INTEGER ,")
                .append(COLUMN_STATUS_USER_NICKNAME).append(" TEXT ,")
                .append(COLUMN_STATUS_USER_AVATAR_URL).append(" TEXT ,")
                .append(COLUMN_STATUS_VIDEO_ID).append(" INTEGER ,")
                .append(COLUMN_STATUS_VIDEO_TITLE).append(" TEXT ,")
                .append(COLUMN_STATUS_VIDEO_DURATION).append(" INTEGER ,")
                .append(COLUMN_STATUS_VIDEO_URL).append(" TEXT ,")
                .append(COLUMN_STATUS_VIDEO_THUMB_URL).append(" TEXT ,")
                .append(COLUMN_STATUS_VIDEO_GAME_NAME).append(" TEXT ,")
                .append(COLUMN_STATUS_VIDEO_VIEWS_COUNT).append(" INTEGER ,")
                .append(COLUMN_STATUS_VIDEO_PRAISES_COUNT).append(" INTEGER")
                .append(");");

        db.execSQL(builder.toString());
    }

    /**
     * IF EXISTS lets this succeed when the table is absent. Every status row is discarded.
     */
    public static void dropTable(final SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
    }

}
