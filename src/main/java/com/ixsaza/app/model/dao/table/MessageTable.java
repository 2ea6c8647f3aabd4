/*
 * Holds the SQLite schema for the "message" table: column-name constants, plus static methods that
 * create and drop the table on a database the caller supplies. The CREATE statement is built from
 * the same constants that queries use. It has no IF NOT EXISTS clause, so dropTable must run
 * before a rebuild.
 */
package com.ixsaza.app.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * The private constructor stops anyone from instantiating this constants-and-helpers class.
 */
public final class MessageTable implements BaseColumns {

    private MessageTable() {
    }

    public static final String TABLE_NAME = "message";

    // Columns
    public static final String COLUMN_ID = _ID;
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_MESSAGE_ID = "message_id";
    public static final String COLUMN_MESSAGE_TYPE = "message_type";
    public static final String COLUMN_LAST_MESSAGE_ID = "last_message_id";
    public static final String COLUMN_LAST_MESSAGE_TYPE = "last_message_type";
    public static final String COLUMN_LAST_MESSAGE_STATUS = "last_message_status";
    public static final String COLUMN_LAST_MESSAGE_DATA = "last_message_data";
    public static final String COLUMN_MESSAGE_TEXT = "message_text";
    public static final String COLUMN_MESSAGE_CREATED_TIME = "message_created_time";
    /**
     * Declared INTEGER with no default, so a row inserted without this value holds NULL rather
     * than 0.
     */
    public static final String COLUMN_MESSAGE_UNREAD_COUNT = "message_unread_count";
    public static final String COLUMN_FROM_USER_ID = "from_user_id";
    public static final String COLUMN_FROM_USER_NICKNAME = "from_user_nickname";
    public static final String COLUMN_FROM_USER_AVATAR = "from_user_avatar";

    /**
     * execSQL throws an SQLException if the table already exists. No column is UNIQUE, so repeated
     * message_id or from_user_id values each make their own row.
     */
    public static void createTable(final SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // Each entry except the last ends with " ,". When appending a column, add the comma to the
        // previous last entry. _id is an INTEGER PRIMARY KEY, so SQLite fills it in when an insert
        // leaves it out.
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY ,")
                .append(COLUMN_USER_ID).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_ID).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_TYPE).append(" INTEGER ,")
                .append(COLUMN_LAST_MESSAGE_ID).append(" INTEGER ,")
                .append(COLUMN_LAST_MESSAGE_TYPE).append(" INTEGER ,")
                .append(COLUMN_LAST_MESSAGE_STATUS).append(" INTEGER ,")
                .append(COLUMN_LAST_MESSAGE_DATA).append(" TEXT ,")
                .append(COLUMN_MESSAGE_TEXT).append(" TEXT ,")
                .append(COLUMN_MESSAGE_CREATED_TIME).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_UNREAD_COUNT).append(" INTEGER ,")
                .append(COLUMN_FROM_USER_ID).append(" INTEGER ,")
                .append(COLUMN_FROM_USER_NICKNAME).append(" TEXT ,")
                .append(COLUMN_FROM_USER_AVATAR).append(" TEXT")
                .append(");");

        db.execSQL(builder.toString());
    }

    /**
     * IF EXISTS keeps this from failing when the table is absent. Every row is discarded.
     */
    public static void dropTable(final SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
    }

}
