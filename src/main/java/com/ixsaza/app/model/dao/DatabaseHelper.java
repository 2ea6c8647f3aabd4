package com.ixsaza.app.model.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsaza.app.model.dao.table.ChatMessageTable;
import com.ixsaza.app.model.dao.table.MessageTable;
import com.ixsaza.app.model.dao.table.MyGameTable;
import com.ixsaza.app.model.dao.table.RecordTable;
import com.ixsaza.app.model.dao.table.SearchGameHistoryTable;
import com.ixsaza.app.model.dao.table.SearchUserHistoryTable;
import com.ixsaza.app.model.dao.table.SearchVideoHistoryTable;
import com.ixsaza.app.model.dao.table.StatusTable;
import com.ixsaza.app.model.dao.table.SysMessageTable;
import com.ixsaza.app.model.dao.table.UserTable;
import com.ixsaza.app.model.dao.table.WatchHistoryTable;

/**
 * The app's database: every table of model/dao/table. Each DAO and SplashActivity.initDatabase open it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ixsaza.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        UserTable.createTable(db);
        RecordTable.createTable(db);
        ChatMessageTable.createTable(db);
        MessageTable.createTable(db);
        SysMessageTable.createTable(db);
        StatusTable.createTable(db);
        MyGameTable.createTable(db);
        WatchHistoryTable.createTable(db);
        SearchGameHistoryTable.createTable(db);
        SearchUserHistoryTable.createTable(db);
        SearchVideoHistoryTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        UserTable.dropTable(db);
        RecordTable.dropTable(db);
        ChatMessageTable.dropTable(db);
        MessageTable.dropTable(db);
        SysMessageTable.dropTable(db);
        StatusTable.dropTable(db);
        MyGameTable.dropTable(db);
        WatchHistoryTable.dropTable(db);
        SearchGameHistoryTable.dropTable(db);
        SearchUserHistoryTable.dropTable(db);
        SearchVideoHistoryTable.dropTable(db);
        onCreate(db);
    }
}
