/*
 * Stores chat messages in the SQLite table "chat_message" and rebuilds them as ChatMessage
 * objects, with every caller sharing the one instance from getInstance. Each write turns a
 * message's type-specific content (text, audio or photo) and a copy of its sender and recipient
 * into ContentValues, and getMessagesForUser reverses that mapping. Rows belong to an app user
 * through user_id, so conversation queries filter on that id plus the other party's id in either
 * direction. Each method fetches a database from the shared helper itself, so callers need no
 * setup beyond getInstance.
 */
package com.ixsaza.app.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsaza.app.model.Audio;
import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.dao.DatabaseHelper;
import com.ixsaza.app.model.dao.biz.IChatMessageDao;
import com.ixsaza.app.util.DateUtil;

import java.util.ArrayList;

public class ChatMessageDaoImpl implements IChatMessageDao {

    /**
     * Created on the first getInstance call; the Context given then builds the helper, and
     * Contexts passed to later calls are ignored.
     */
    private static ChatMessageDaoImpl instance;
    /**
     * Shared by every method to open readable or writable databases; set once in the constructor.
     */
    private DatabaseHelper helper;

    private ChatMessageDaoImpl(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Synchronized so that two threads making the first call at once cannot each build their own
     * instance and helper.
     */
    public synchronized static ChatMessageDaoImpl getInstance(Context context) {
        if (instance == null) {
            instance = new ChatMessageDaoImpl(context);
        }
        return instance;
    }

    @Override
    public long insertMessage(ChatMessage message, int userId) {
        long insertId = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // user id of app
        values.put("user_id", userId);
        // message infos, type 0 text, 1 audio, 2 photo
        switch (message.getType()) {
            // Type 0 is text, 1 is audio and 2 is photo; any other type writes no content column
            // and stores only the common fields below.
            case 0:
                values.put("message_text", message.getText());
                break;
            case 1:
                // A null Audio, URL or path leaves those columns out, so the insert falls back to
                // the column defaults.
                if (message.getAudio() != null) {
                    if (message.getAudio().getUrl() != null) {
                        values.put("message_audio_url", message.getAudio().getUrl());
                    }
                    if (message.getAudio().getPath() != null) {
                        values.put("message_audio_path", message.getAudio().getPath());
                    }
                    values.put("message_audio_duration", message.getAudio().getDuration());
                }
                break;
            case 2:
                if (message.getPhoto() != null) {
                    if (message.getPhoto().getUrl() != null) {
                        values.put("message_photo_url", message.getPhoto().getUrl());
                    }
                    if (message.getPhoto().getOriginalPath() != null) {
                        values.put("message_photo_original_path", message.getPhoto().getOriginalPath());
                    }
                    if (message.getPhoto().getThumbPath() != null) {
                        values.put("message_photo_thumb_path", message.getPhoto().getThumbPath());
                    }
                    values.put("message_photo_width", message.getPhoto().getWidth());
                    values.put("message_photo_height", message.getPhoto().getHeight());
                }
                break;
        }
        // These columns are written for every type, including types the switch does not handle.
        values.put("message_created_time", message.getCreatedTime());
        values.put("message_read", message.getRead());
        values.put("message_type", message.getType());
        values.put("message_status", message.getStatus());
        // user info
        values.put("from_user_id", message.getFromUser().getId());
        values.put("from_user_nickname", message.getFromUser().getNickname());
        values.put("from_user_avatar", message.getFromUser().getAvatar());
        values.put("to_user_id", message.getToUser().getId());
        values.put("to_user_nickname", message.getToUser().getNickname());
        values.put("to_user_avatar", message.getToUser().getAvatar());
        insertId = db.insert("chat_message", null, values);
        return insertId;
    }

    @Override
    public boolean insertMessages(ArrayList<ChatMessage> messages, int userId) {
        boolean isSuccess = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ChatMessage message : messages) {
                ContentValues values = new ContentValues();
                // user id of app
                values.put("user_id", userId);
                // message infos
                switch (message.getType()) {
                    case 0:
                        values.put("message_text", message.getText());
                        break;
                    case 1:
                        if (message.getAudio() != null) {
                            if (message.getAudio().getUrl() != null) {
                                values.put("message_audio_url", message.getAudio().getUrl());
                            }
                            if (message.getAudio().getPath() != null) {
                                values.put("message_audio_path", message.getAudio().getPath());
                            }
                            values.put("message_audio_duration", message.getAudio().getDuration());
                        }
                        break;
                    case 2:
                        if (message.getPhoto() != null) {
                            if (message.getPhoto().getUrl() != null) {
                                values.put("message_photo_url", message.getPhoto().getUrl());
                            }
                            if (message.getPhoto().getOriginalPath() != null) {
                                values.put("message_photo_original_path", message.getPhoto().getOriginalPath());
                            }
                            if (message.getPhoto().getThumbPath() != null) {
                                values.put("message_photo_thumb_path", message.getPhoto().getThumbPath());
                            }
                            values.put("message_photo_width", message.getPhoto().getWidth());
                            values.put("message_photo_height", message.getPhoto().getHeight());
                        }
                        break;
                }
                values.put("message_created_time", message.getCreatedTime());
                values.put("message_read", message.getRead());
                values.put("message_type", message.getType());
                values.put("message_status", message.getStatus());
                // user info
                values.put("from_user_id", message.getFromUser().getId());
                values.put("from_user_nickname", message.getFromUser().getNickname());
                values.put("from_user_avatar", message.getFromUser().getAvatar());
                values.put("to_user_id", message.getToUser().getId());
                values.put("to_user_nickname", message.getToUser().getNickname());
                values.put("to_user_avatar", message.getToUser().getAvatar());
                // SQLiteDatabase.insert reports a rejected row by returning -1 rather than
                // throwing, so that row is skipped and the loop goes on.
                db.insert("chat_message", null, values);
            }
            // Reached only if the loop finished without throwing; without this mark,
            // endTransaction rolls back every insert made in this call.
            db.setTransactionSuccessful();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally so the transaction is always closed, committing when it was marked
            // successful and rolling back otherwise.
            db.endTransaction();
        }
        return isSuccess;
    }

    @Override
    public int updateMessage(ChatMessage message) {
        int n = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // message infos
        switch (message.getType()) {
            case 0:
                values.put("message_text", message.getText());
                break;
            case 1:
                if (message.getAudio() != null) {
                    if (message.getAudio().getUrl() != null) {
                        values.put("message_audio_url", message.getAudio().getUrl());
                    }
                    if (message.getAudio().getPath() != null) {
                        values.put("message_audio_path", message.getAudio().getPath());
                    }
                    values.put("message_audio_duration", message.getAudio().getDuration());
                }
                break;
            case 2:
                if (message.getPhoto() != null) {
                    if (message.getPhoto().getUrl() != null) {
                        values.put("message_photo_url", message.getPhoto().getUrl());
                    }
                    if (message.getPhoto().getOriginalPath() != null) {
                        values.put("message_photo_original_path", message.getPhoto().getOriginalPath());
                    }
                    if (message.getPhoto().getThumbPath() != null) {
                        values.put("message_photo_thumb_path", message.getPhoto().getThumbPath());
                    }
                    values.put("message_photo_width", message.getPhoto().getWidth());
                    values.put("message_photo_height", message.getPhoto().getHeight());
                }
                break;
        }
        values.put("message_created_time", message.getCreatedTime());
        values.put("message_read", message.getRead());
        values.put("message_type", message.getType());
        values.put("message_status", message.getStatus());
        // user info
        values.put("from_user_id", message.getFromUser().getId());
        values.put("from_user_nickname", message.getFromUser().getNickname());
        values.put("from_user_avatar", message.getFromUser().getAvatar());
        values.put("to_user_id", message.getToUser().getId());
        values.put("to_user_nickname", message.getToUser().getNickname());
        values.put("to_user_avatar", message.getToUser().getAvatar());
        n = db.update("chat_message", values, "_id=" + message.getId(), null);
        return n;
    }

    @Override
    public void updateMessageUserInfo(User user) {
        // With neither field set the ContentValues would be empty, and SQLiteDatabase.update
        // throws on empty values, so the method returns before touching the database.
        if (user.getNickname() == null && user.getAvatar() == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // from user
        ContentValues valuesFrom = new ContentValues();
        if (user.getNickname() != null) {
            valuesFrom.put("from_user_nickname", user.getNickname());
        }
        if (user.getAvatar() != null) {
            valuesFrom.put("from_user_avatar", user.getAvatar());
        }
        db.update("chat_message", valuesFrom,
                "from_user_id=" + user.getId(), null);
        // to user
        ContentValues valuesTo = new ContentValues();
        if (user.getNickname() != null) {
            valuesTo.put("to_user_nickname", user.getNickname());
        }
        if (user.getAvatar() != null) {
            valuesTo.put("to_user_avatar", user.getAvatar());
        }
        db.update("chat_message", valuesTo,
                "to_user_id=" + user.getId(), null);
    }

    @Override
    public int updateMessageStatus(ChatMessage message, int status) {
        int n = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("chat_message", null,
                "_id=" + message.getId(), null, null, null, null);
        // Reads the stored row first so its created time can be compared with the message's; the
        // cursor is closed on both branches before the method continues.
        if (c.moveToFirst()) {
            long oldTime = c.getLong(c.getColumnIndex("message_created_time"));
            c.close();
            ContentValues values = new ContentValues();
            // Photo columns are refreshed only for photo messages, so a status change can also
            // store a photo's URL, paths and size. Null strings are skipped, which keeps the
            // stored values.
            if (message.getType() == 2 && message.getPhoto() != null) {
                if (message.getPhoto().getUrl() != null) {
                    values.put("message_photo_url", message.getPhoto().getUrl());
                }
                if (message.getPhoto().getOriginalPath() != null) {
                    values.put("message_photo_original_path", message.getPhoto().getOriginalPath());
                }
                if (message.getPhoto().getThumbPath() != null) {
                    values.put("message_photo_thumb_path", message.getPhoto().getThumbPath());
                }
                values.put("message_photo_width", message.getPhoto().getWidth());
                values.put("message_photo_height", message.getPhoto().getHeight());
            }
            // update message created time accuracy
            if (oldTime != 0) {
                if (DateUtil.hasTimeDifference(message.getCreatedTime(), oldTime)) {
                    values.put("message_created_time", message.getCreatedTime());
                }
            }
            values.put("message_status", status);
            n = db.update("chat_message", values, "_id=" + message.getId(), null);
        } else {
            c.close();
        }
        return n;
    }

    @Override
    public int updateUserMessagesToRead(int fromUserId, int userId) {
        int n = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message_read", 1);
        n = db.update("chat_message", values,
                "user_id=" + userId
                        + " AND from_user_id=" + fromUserId, null);
        return n;
    }

    @Override
    public int deleteMessage(ChatMessage message) {
        int n = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        // Matches on _id alone, so it returns 1 when the row existed and 0 otherwise.
        n = db.delete("chat_message", "_id=" + message.getId(), null);
        return n;
    }

    @Override
    public int deleteMessagesForUser(int fromUserId, int userId) {
        int n = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        n = db.delete("chat_message",
                "user_id=" + userId + " AND ("
                        + "from_user_id=" + fromUserId
                        + " OR to_user_id=" + fromUserId + ")", null);
        return n;
    }

    @Override
    public ArrayList<ChatMessage> getMessagesForUser(int offset, int fromUserId, int userId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("chat_message", null,
                "user_id=" + userId + " AND ("
                        + "from_user_id=" + fromUserId
                        + " OR to_user_id=" + fromUserId + ")", null, null, null,
                "message_created_time DESC, _id DESC LIMIT 20 OFFSET "
                        + offset);
        ArrayList<ChatMessage> messages = new ArrayList<>();
        // With no matching rows moveToFirst leaves the cursor after the last row, so the loop
        // never runs and an empty list is returned.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ChatMessage message = new ChatMessage();
            message.setId(c.getLong(c.getColumnIndex("_id")));
            int msgType = c.getInt(c.getColumnIndex("message_type"));
            switch (msgType) {
                case 0:
                    String text = c.getString(c.getColumnIndex("message_text"));
                    // An empty string is treated like null and leaves the field unset, matching
                    // insert, which never writes null content strings.
                    if (text != null && text.length() > 0) {
                        message.setText(text);
                    }
                    break;
                case 1:
                    // Audio and photo messages always get an object attached, even when every
                    // stored column is empty, so readers do not have to check for null on these
                    // types.
                    Audio audio = new Audio();
                    String url = c.getString(c.getColumnIndex("message_audio_url"));
                    if (url != null && url.length() > 0) {
                        audio.setUrl(url);
                    }
                    String path = c.getString(c.getColumnIndex("message_audio_path"));
                    if (path != null && path.length() > 0) {
                        audio.setPath(path);
                    }
                    audio.setDuration(c.getInt(c.getColumnIndex("message_audio_duration")));
                    message.setAudio(audio);
                    break;
                case 2:
                    Photo photo = new Photo();
                    String purl = c.getString(c.getColumnIndex("message_photo_url"));
                    if (purl != null && purl.length() > 0) {
                        photo.setUrl(purl);
                    }
                    String original = c.getString(c.getColumnIndex("message_photo_original_path"));
                    if (original != null && original.length() > 0) {
                        photo.setOriginalPath(original);
                    }
                    String thumb = c.getString(c.getColumnIndex("message_photo_thumb_path"));
                    if (thumb != null && thumb.length() > 0) {
                        photo.setThumbPath(thumb);
                    }
                    photo.setWidth(c.getInt(c.getColumnIndex("message_photo_width")));
                    photo.setHeight(c.getInt(c.getColumnIndex("message_photo_height")));
                    message.setPhoto(photo);
                    break;
            }
            long created = c.getLong(c.getColumnIndex("message_created_time"));
            message.setCreatedTime(created);
            int read = c.getInt(c.getColumnIndex("message_read"));
            message.setRead(read);
            // The type is set from the stored column, so a type the switch ignores still comes
            // back with its type and common fields.
            message.setType(msgType);
            int status = c.getInt(c.getColumnIndex("message_status"));
            message.setStatus(status);
            // Users are rebuilt only from the copied columns, so their names and avatars are
            // whatever was written last by an insert, an update or updateMessageUserInfo.
            User fromUser = new User();
            fromUser.setId(c.getInt(c.getColumnIndex("from_user_id")));
            fromUser.setNickname(c.getString(c.getColumnIndex("from_user_nickname")));
            fromUser.setAvatar(c.getString(c.getColumnIndex("from_user_avatar")));
            message.setFromUser(fromUser);
            User toUser = new User();
            toUser.setId(c.getInt(c.getColumnIndex("to_user_id")));
            toUser.setNickname(c.getString(c.getColumnIndex("to_user_nickname")));
            toUser.setAvatar(c.getString(c.getColumnIndex("to_user_avatar")));
            message.setToUser(toUser);
            messages.add(message);
        }
        c.close();
        return messages;
    }

    @Override
    public boolean isMessageExist(ChatMessage message) {
        boolean isExist = false;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("chat_message", null,
                "_id=" + message.getId(), null, null, null, null);
        if (c.moveToFirst()) {
            isExist = true;
        }
        c.close();
        return isExist;
    }

    @Override
    public int clearMessagesForUser(int userId) {
        int n = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        n = db.delete("chat_message",
                "user_id=" + userId, null);
        return n;
    }

}
