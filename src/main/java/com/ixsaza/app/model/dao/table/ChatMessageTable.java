/*
 * Holds the SQLite schema for chat messages: the "chat_message" table name, its column names, and
 * static methods that create and drop the table on a database the caller passes in. createTable
 * builds its CREATE TABLE statement from the same constants that queries use, so renaming a
 * constant changes both the schema and every query that refers to it. There is no IF NOT EXISTS
 * clause, so rebuilding the table means calling dropTable first.
 */
package com.ixsaza.app.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class ChatMessageTable implements BaseColumns {

    /**
     * The private constructor stops anyone from creating an instance of this final holder of
     * constants and static helpers.
     */
    private ChatMessageTable() {
    }

    public static final String TABLE_NAME = "chat_message";

    // Columns
    public static final String COLUMN_ID = _ID;
    /**
     * No column is declared UNIQUE, so several rows may carry the same message_id, and inserting a
     * repeated value adds a row instead of failing.
     */
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_MESSAGE_ID = "message_id";
    public static final String COLUMN_MESSAGE_TEXT = "message_text";
    public static final String COLUMN_MESSAGE_PHOTO_URL = "message_photo_url";
    public static final String COLUMN_MESSAGE_PHOTO_ORIGINAL_PATH = "message_photo_original_path";
    public static final String COLUMN_MESSAGE_PHOTO_THUMB_PATH = "message_photo_thumb_path";
    public static final String COLUMN_MESSAGE_PHOTO_WIDTH = "message_photo_width";
    public static final String COLUMN_MESSAGE_PHOTO_HEIGHT = "message_photo_height";
    public static final String COLUMN_MESSAGE_AUDIO_URL = "message_audio_url";
    public static final String COLUMN_MESSAGE_AUDIO_PATH = "message_audio_path";
    public static final String COLUMN_MESSAGE_AUDIO_DURATION = "message_audio_duration";
    public static final String COLUMN_MESSAGE_CREATED_TIME = "message_created_time";
    public static final String COLUMN_MESSAGE_READ = "message_read";
    public static final String COLUMN_MESSAGE_TYPE = "message_type";
    public static final String COLUMN_MESSAGE_STATUS = "message_status";
    public static final String COLUMN_FROM_USER_ID = "from_user_id";
    public static final String COLUMN_FROM_USER_NICKNAME = "from_user_nickname";
    public static final String COLUMN_FROM_USER_AVATAR = "from_user_avatar";
    public static final String COLUMN_TO_USER_ID = "to_user_id";
    public static final String COLUMN_TO_USER_NICKNAME = "to_user_nickname";
    public static final String COLUMN_TO_USER_AVATAR = "to_user_avatar";

    /**
     * Runs one statement through execSQL, which throws an SQLException if the table already
     * exists. Editing the column list only affects databases where this runs again; an existing
     * table keeps its old columns.
     */
    public static void createTable(final SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // Every column entry ends with " ," except the last one. A column added at the end needs a
        // comma after the current last entry, or the statement fails to parse. Because _id is an
        // INTEGER PRIMARY KEY, it becomes the SQLite rowid, so an insert that leaves it out gets a
        // generated id.
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY ,")
                .append(COLUMN_USER_ID).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_ID).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_TEXT).append(" TEXT ,")
                .append(COLUMN_MESSAGE_PHOTO_URL).append(" TEXT ,")
                .append(COLUMN_MESSAGE_PHOTO_ORIGINAL_PATH).append(" TEXT ,")
                .append(COLUMN_MESSAGE_PHOTO_THUMB_PATH).append(" TEXT ,")
                .append(COLUMN_MESSAGE_PHOTO_WIDTH).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_PHOTO_HEIGHT).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_AUDIO_URL).append(" TEXT ,")
                .append(COLUMN_MESSAGE_AUDIO_PATH).append(" TEXT ,")
                .append(COLUMN_MESSAGE_AUDIO_DURATION).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_CREATED_TIME).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_READ).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_TYPE).append(" INTEGER ,")
                .append(COLUMN_MESSAGE_STATUS).append(" INTEGER ,")
                .append(COLUMN_FROM_USER_ID).append(" INTEGER ,")
                .append(COLUMN_FROM_USER_NICKNAME).append(" TEXT ,")
                .append(COLUMN_FROM_USER_AVATAR).append(" TEXT ,")
                .append(COLUMN_TO_USER_ID).append(" INTEGER ,")
                .append(COLUMN_TO_USER_NICKNAME).append(" TEXT ,")
                .append(COLUMN_TO_USER_AVATAR).append(" TEXT")
                .append(");");

        db.execSQL(builder.toString());
    }

    /**
     * IF EXISTS lets this succeed when the table is missing. All stored chat rows are lost.
     */
    public static void dropTable(final SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
    }

}
