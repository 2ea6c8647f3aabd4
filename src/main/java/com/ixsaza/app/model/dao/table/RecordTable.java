/*
 * Holds the SQLite schema for the "record" table: column-name constants, plus static methods that
 * create and drop it on a database the caller passes in. The CREATE statement has no IF NOT EXISTS
 * clause, so it throws if the table is present, and a rebuild means calling dropTable first.
 */
package com.ixsaza.app.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class RecordTable implements BaseColumns {

    private RecordTable() {
    }

    public static final String TABLE_NAME = "record";

    // Columns
    public static final String COLUMN_ID = _ID;
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_NAME = "name";
    /**
     * md5 is a plain TEXT column with no UNIQUE constraint, so two rows may hold the same value.
     */
    public static final String COLUMN_MD5 = "md5";
    /**
     * SQLite integers hold up to 8 bytes, so a value such as 3000000000 fits here. Reading it back
     * whole needs Cursor.getLong, because getInt cannot hold anything above 2147483647.
     */
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_CREATED_TIME = "created_time";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_THUMB_PATH = "thumb_path";
    public static final String COLUMN_OOLA_ID = "oola_id";
    public static final String COLUMN_YOUKU_ID = "youku_id";
    public static final String COLUMN_YOUKU_OOLA_ID = "youku_oola_id";

    public static void createTable(final SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // Entries are separated by " ,", and the last one has no comma. _id becomes the rowid
        // alias and is generated when an insert omits it.
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY ,")
                .append(COLUMN_PATH).append(" TEXT ,")
                .append(COLUMN_NAME).append(" TEXT ,")
                .append(COLUMN_MD5).append(" TEXT ,")
                .append(COLUMN_SIZE).append(" INTEGER ,")
                .append(COLUMN_CREATED_TIME).append(" INTEGER ,")
                .append(COLUMN_WIDTH).append(" INTEGER ,")
                .append(COLUMN_HEIGHT).append(" INTEGER ,")
                .append(COLUMN_DURATION).append(" INTEGER ,")
                .append(COLUMN_THUMB_PATH).append(" TEXT ,")
                .append(COLUMN_OOLA_ID).append(" INTEGER ,")
                .append(COLUMN_YOUKU_ID).append(" TEXT ,")
                .append(COLUMN_YOUKU_OOLA_ID).append(" INTEGER")
                .append(");");

        db.execSQL(builder.toString());
    }

    /**
     * IF EXISTS makes this a no-op when the table is missing. Otherwise every record row is
     * dropped.
     */
    public static void dropTable(final SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
    }

}
