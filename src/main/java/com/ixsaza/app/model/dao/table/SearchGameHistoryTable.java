/*
 * Holds the "search_game_history" table, with one keyword column, and the static methods that
 * create and drop it on a database the caller supplies.
 */
package com.ixsaza.app.model.dao.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class SearchGameHistoryTable implements BaseColumns {

    private SearchGameHistoryTable() {
    }

    public static final String TABLE_NAME = "search_game_history";

    // Columns
    public static final String COLUMN_ID = _ID;
    /**
     * keyword has no UNIQUE constraint, so inserting the same keyword again adds another row.
     */
    public static final String COLUMN_KEYWORD = "keyword";

    /**
     * Throws through execSQL if the table already exists.
     */
    public static void createTable(final SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY ,")
                .append(COLUMN_KEYWORD).append(" TEXT")
                .append(");");

        db.execSQL(builder.toString());
    }

    public static void dropTable(final SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
    }

}
