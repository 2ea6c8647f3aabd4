/*
 * Stores system messages per user in the sys_message table. Each message's sender is flattened
 * into from_user_* columns, and its data map is turned into a JSON string with Gson. One shared
 * instance from getInstance owns the DatabaseHelper. Writes take the owning user id separately
 * from the message. Reads rebuild SysMessage and User objects for one user, newest first, and turn
 * the JSON back into a Map. Single-row update, delete and existence checks all match on the
 * message's _id.
 */
package com.ixsaza.app.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.ixsaza.app.model.SysMessage;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.dao.DatabaseHelper;
import com.ixsaza.app.model.dao.biz.ISysMessageDao;

import java.util.ArrayList;
import java.util.Map;

public class SysMessageDaoImpl implements ISysMessageDao {
	private static SysMessageDaoImpl instance;
	private DatabaseHelper helper;

	private SysMessageDaoImpl(Context context) {
		helper = new DatabaseHelper(context);
	}

    /**
     * Synchronized so that first calls arriving together build only one instance; the Context from
     * later calls is not used.
     */
    public static synchronized SysMessageDaoImpl getInstance(Context context) {
        if (instance == null) {
            instance = new SysMessageDaoImpl(context);
        }
        return instance;
    }

    /**
     * getFromUser() must not be null. If the JSON conversion throws, only message_data is left
     * out, and the rest of the row is still inserted. Returns the new row id, or -1.
     */
    @Override
    public long insertMessage(SysMessage sysMessage, int userId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("message_text", sysMessage.getText());
        values.put("message_read", sysMessage.getRead());
        values.put("message_type", sysMessage.getType());
        try {
            Gson gson = new Gson();
            values.put("message_data", gson.toJson(sysMessage.getData()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put("message_created_time", sysMessage.getCreatedTime());
        values.put("from_user_id", sysMessage.getFromUser().getId());
        values.put("from_user_nickname", sysMessage.getFromUser().getNickname());
        values.put("from_user_avatar", sysMessage.getFromUser().getAvatar());
        return db.insert("sys_message", null, values);
    }

    /**
     * Inserts every message under the same userId in one transaction. Unlike insertMessage, any
     * exception here, from Gson or from a null sender, rolls back the whole batch and returns
     * false.
     */
    @Override
    public boolean insertMessages(ArrayList<SysMessage> sysMessage, int userId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean result = false;
        db.beginTransaction();
        try {
            for (SysMessage temp : sysMessage) {
                ContentValues values = new ContentValues();
                values.put("user_id", userId);
                values.put("message_text", temp.getText());
                values.put("message_read", temp.getRead());
                values.put("message_type", temp.getType());
                Gson gson = new Gson();
                values.put("message_data", gson.toJson(temp.getData()));
                values.put("message_created_time", temp.getCreatedTime());
                values.put("from_user_id", temp.getFromUser().getId());
                values.put("from_user_nickname", temp.getFromUser().getNickname());
                values.put("from_user_avatar", temp.getFromUser().getAvatar());
                db.insert("sys_message", null, values);
            }
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Rewrites every column except user_id, so the message keeps its owner. Matches by _id and
     * returns the number of rows changed.
     */
    @Override
    public int updateMessage(SysMessage sysMessage) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message_text", sysMessage.getText());
        values.put("message_read", sysMessage.getRead());
        values.put("message_type", sysMessage.getType());
        Gson gson = new Gson();
        values.put("message_data", gson.toJson(sysMessage.getData()));
        values.put("message_created_time", sysMessage.getCreatedTime());
        values.put("from_user_id", sysMessage.getFromUser().getId());
        values.put("from_user_nickname", sysMessage.getFromUser().getNickname());
        values.put("from_user_avatar", sysMessage.getFromUser().getAvatar());
        return db.update("sys_message", values, "_id=" + sysMessage.getId(), null);
    }

    /**
     * Sets message_read to 1 on all of the user's rows, whatever they held before, and returns how
     * many rows matched.
     */
    @Override
    public int updateMessagesToRead(int userId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message_read", 1);
        return db.update("sys_message", values, "user_id=" + userId, null);
    }

    @Override
    public int deleteMessage(SysMessage sysMessage) {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.delete("sys_message", "_id=" + sysMessage.getId(), null);
    }

	/**
	 * Performs the same delete as clearMessagesForUser, removing every message of the user and
	 * returning the count.
	 */
	@Override
	public int deleteMessagesForUser(int userId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete("sys_message", "user_id=" + userId, null);
	}

	/**
	 * Returns the user's messages newest first; an empty result gives an empty list.
	 */
	@Override
    public ArrayList<SysMessage> getMessagesForUser(int userId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("sys_message", null, "user_id=" + userId, null, null, null, "message_created_time DESC");
        ArrayList<SysMessage> sysMessageList = new ArrayList<SysMessage>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SysMessage sysMessage = new SysMessage();
            sysMessage.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            sysMessage.setType(cursor.getInt(cursor.getColumnIndex("message_type")));
            sysMessage.setText(cursor.getString(cursor.getColumnIndex("message_text")));
            sysMessage.setCreatedTime(cursor.getLong(cursor.getColumnIndex("message_created_time")));
            sysMessage.setRead(cursor.getInt(cursor.getColumnIndex("message_read")));
            try {
                Gson gson = new Gson();
                // Gson parses into a generic Map, so numbers come back as Double (a stored 5 reads
                // as 5.0), and stored "null" yields a null map. If parsing throws, the data stays
                // as a new SysMessage holds it.
                sysMessage.setData(gson.fromJson(cursor.getString(cursor.getColumnIndex("message_data")), Map.class));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the sender's id, nickname and avatar are restored; the other User fields keep
            // their defaults.
            User fromUser = new User();
            fromUser.setId(cursor.getInt(cursor.getColumnIndex("from_user_id")));
            fromUser.setNickname(cursor.getString(cursor.getColumnIndex("from_user_nickname")));
            fromUser.setAvatar(cursor.getString(cursor.getColumnIndex("from_user_avatar")));

            sysMessage.setFromUser(fromUser);

            sysMessageList.add(sysMessage);

            cursor.moveToNext();
        }
        cursor.close();
        return sysMessageList;
    }

    /**
     * Returns true when any row has the message's _id, whichever user owns it.
     */
    @Override
    public boolean isMessageExist(SysMessage sysMessage) {
        SQLiteDatabase db = helper.getReadableDatabase();
        boolean result = false;
        Cursor cursor = db.query("sys_message", null, "_id=" + sysMessage.getId(), null, null, null, null);
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Deletes all rows for the user and returns how many were removed.
     */
    @Override
	public int clearMessagesForUser(int userId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete("sys_message", "user_id=" + userId, null);
	}

}
