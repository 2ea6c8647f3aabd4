/*
 * Holds the SQLite schema for the "sys_message" table: column-name constants, plus static methods
 * that create and drop it on a database the caller passes in. The CREATE statement is built from
 * the same constants that queries use, and it lacks IF NOT EXISTS, so a rebuild calls dropTable
 * first.
 */
package com.ixsaza.app.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class SysMessageTable implements BaseColumns {

    /**
     * The private constructor stops anyone from instantiating this final holder of constants.
     */
    private SysMessageTable() {
    }

    public static final String TABLE_NAME = "sys_message";

    // Columns
    public static final String COLUMN_ID = _ID;
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_MESSAGE_ID = "message_id";
    public static final String COLUMN_MESSAGE_TEXT = "message_text";
    /**
     * Declared INTEGER, since SQLite has no separate boolean type.
     */
    public static final String COLUMN_MESSAGE_READ = "message_read";
    public static final String COLUMN_MESSAGE_TYPE = "message_type";
    public static final String COLUMN_MESSAGE_DATA = "message_data";
    public static final String COLUMN_MESSAGE_CREATED_TIME = "message_created_time";
    public static final String COLUMN_FROM_USER_ID = "from_user_id";
    public static final String COLUMN_FROM_USER_NICKNAME = "from_user_nickname";
    public static final String COLUMN_FROM_USER_AVATAR = "from_user_avatar";

    /**
     * execSQL throws an SQLException if the table already exists. No column is UNIQUE, so a
     * repeated message_id produces another row.
     */
    public static void createTable(final SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // Entries are separated by " ,", and the last has none. _id is the rowid alias and is
        // generated when an insert leaves it out.
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY ,")
                .append(COLUMN_USER_ID).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_ID).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_TEXT).append(" TEXT ,")
                .append(COLUMN_MESSAGE_READ).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_TYPE).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_DATA).append(" TEXT ,")
                .append(COLUMN_MESSAGE_CREATED_TIME).append(" INTEGER ,")
                .append(COLUMN_FROM_USER_ID).append(" INTEGER ,")
                .append(COLUMN_FROM_USER_NICKNAME).append(" TEXT ,")
                .append(COLUMN_FROM_USER_AVATAR).append(" TEXT")
                .append(");");

        db.execSQL(builder.toString());
    }

    /**
     * IF EXISTS makes this a no-op when the table is missing. Otherwise all rows are dropped.
     */
    public static void dropTable(final SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
    }

}
