/*
 * Holds the SQLite schema for the "my_game" table: column constants, plus static methods that
 * create and drop it on a caller-supplied database. game_id is the only UNIQUE column, so the
 * table keeps at most one row per non-null game_id.
 */
package com.ixsaza.app.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class MyGameTable implements BaseColumns {

    private MyGameTable() {
    }

    public static final String TABLE_NAME = "my_game";

    // Columns
    public static final String COLUMN_ID = _ID;
    public static final String COLUMN_GAME_ID = "game_id";
    /**
     * Queries must go through these constants, because the SQL names they hold, such as
     * "video_title" for COLUMN_LOGO, are the names the table actually stores.
     */
    public static final String COLUMN_LOGO = "video_title";
    public static final String COLUMN_NAME = "video_description";
    public static final String COLUMN_PACKAGE_NAME = "video_length";
    public static final String COLUMN_PLAYS_COUNT = "video_source_id";
    public static final String COLUMN_RATE = "video_uploaded_time";
    public static final String COLUMN_PLAYING = "video_likes_count";

    public static void createTable(final SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // COLUMN_PLAYS_COUNT is appended last, so in a SELECT * cursor its index comes after
        // COLUMN_PLAYING rather than following the declaration order. A second row with the same
        // game_id fails the UNIQUE check unless the insert uses a replace or ignore conflict rule.
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY ,")
                .append(COLUMN_GAME_ID).append(" INTEGER UNIQUE ,")
                .append(COLUMN_LOGO).append(" TEXT ,")
                .append(COLUMN_NAME).append(" TEXT ,")
                .append(COLUMN_PACKAGE_NAME).append(" TEXT ,")
                .append(COLUMN_RATE).append(" INTEGER ,")
                .append(COLUMN_PLAYING).append(" INTEGER ,")
                .append(COLUMN_PLAYS_COUNT).append(" INTEGER")
                .append(");");

        db.execSQL(builder.toString());
    }

    public static void dropTable(final SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
    }

}
