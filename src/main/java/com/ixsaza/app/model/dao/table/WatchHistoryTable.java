/*
 * Holds the SQLite schema for the "watch_history" table: column-name constants, plus static
 * methods that create and drop it on a database the caller passes in. video_id is UNIQUE, so the
 * table keeps at most one row per non-null video_id. Recording a video that already has a row
 * therefore means updating that row, or inserting with a replace conflict rule. The CREATE
 * statement lacks IF NOT EXISTS, so dropTable must run before a rebuild.
 */
package com.ixsaza.app.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class WatchHistoryTable implements BaseColumns {

    private WatchHistoryTable() {
    }

    public static final String TABLE_NAME = "watch_history";

    // Columns
    public static final String COLUMN_ID = _ID;
    /**
     * A plain insert of an existing video_id fails the UNIQUE check. SQLite still allows several
     * rows with NULL here.
     */
    public static final String COLUMN_VIDEO_ID = "video_id";
    public static final String COLUMN_VIDEO_TITLE = "video_title";
    public static final String COLUMN_VIDEO_DESCRIPTION = "video_description";
    public static final String COLUMN_VIDEO_DURATION = "video_duration";
    public static final String COLUMN_VIDEO_UPLOADED_TIME = "video_uploaded_time";
    public static final String COLUMN_VIDEO_VIEWS_COUNT = "video_views_count";
    public static final String COLUMN_VIDEO_PRAISES_COUNT = "video_praises_count";
    public static final String COLUMN_VIDEO_SOURCE = "video_source";
    public static final String COLUMN_VIDEO_GAME_ID = "video_game_id";
    public static final String COLUMN_VIDEO_GAME_NAME = "video_game_name";
    public static final String COLUMN_VIDEO_URL = "video_url";
    public static final String COLUMN_VIDEO_THUMB_URL = "video_thumb_url";
    public static final String COLUMN_VIDEO_WIDTH = "video_width";
    public static final String COLUMN_VIDEO_HEIGHT = "video_height";
    public static final String COLUMN_VIDEO_SHORT_URL = "video_short_url";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_USER_NICKNAME = "user_nickname";
    public static final String COLUMN_USER_AVATAR_URL = "user_avatar_url";
    public static final String COLUMN_VIDEO_LAST_WATCH_DURATION = "video_last_watch_duration";
    /**
     * Declared INTEGER, so ORDER BY on this column compares numerically, and 9 sorts before 10.
     * Values above 2147483647 fit, but they must be read with Cursor.getLong.
     */
    public static final String COLUMN_VIDEO_LAST_WATCH_TIME = "video_last_watch_time";

    /**
     * execSQL throws an SQLException if the table already exists. An existing table keeps its old
     * columns when this list is edited.
     */
    public static void createTable(final SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // Entries are separated by " ,", and the last one has no comma. A column appended after
        // COLUMN_VIDEO_LAST_WATCH_TIME needs a comma added to that entry. _id is the rowid alias
        // and is generated when an insert omits it.
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY ,")
                .append(COLUMN_VIDEO_ID).append(" INTEGER UNIQUE ,")
                .append(COLUMN_VIDEO_TITLE).append(" TEXT ,")
                .append(COLUMN_VIDEO_DESCRIPTION).append(" TEXT ,")
                .append(COLUMN_VIDEO_DURATION).append(" INTEGER ,")
                .append(COLUMN_VIDEO_UPLOADED_TIME).append(" INTEGER ,")
                .append(COLUMN_VIDEO_VIEWS_COUNT).append(" INTEGER ,")
                .append(COLUMN_VIDEO_PRAISES_COUNT).append(" INTEGER ,")
                .append(COLUMN_VIDEO_SOURCE).append(" INTEGER ,")
                .append(COLUMN_VIDEO_GAME_ID).append(" INTEGER ,")
                .append(COLUMN_VIDEO_GAME_NAME).append(" TEXT ,")
                .append(COLUMN_VIDEO_URL).append(" TEXT ,")
                .append(COLUMN_VIDEO_THUMB_URL).append(" TEXT ,")
                .append(COLUMN_VIDEO_WIDTH).append(" INTEGER ,")
                .append(COLUMN_VIDEO_HEIGHT).append(" INTEGER ,")
                .append(COLUMN_VIDEO_SHORT_URL).append(" TEXT ,")
                .append(COLUMN_USER_ID).append(" INTEGER ,")
                .append(COLUMN_USER_NICKNAME).append(" TEXT ,")
                .append(COLUMN_USER_AVATAR_URL).append(" TEXT ,")
                .append(COLUMN_VIDEO_LAST_WATCH_DURATION).append(" INTEGER ,")
                .append(COLUMN_VIDEO_LAST_WATCH_TIME).append(" INTEGER")
                .append(");");

        db.execSQL(builder.toString());
    }

    /**
     * IF EXISTS keeps this from failing when the table is absent. Every watch-history row is
     * discarded.
     */
    public static void dropTable(final SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
    }

}
