package com.ixsaza.app.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.Message;
import com.ixsaza.app.model.SysMessage;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.dao.DatabaseHelper;
import com.ixsaza.app.model.dao.biz.IMessageDao;
import com.ixsaza.app.util.DateUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Message Record
 *
 */
public class MessageDaoImpl implements IMessageDao {

	/**
	 * 单例模式实例, 也可以使用枚举来实现
	 */
	private static MessageDaoImpl instance;

	/**
	 * 数据库帮助类
	 */
	private DatabaseHelper helper;

	/**
	 * 私有化构造方法，单例模式.
	 *
	 * @param context
	 */
	private MessageDaoImpl(Context context) {
		helper = new DatabaseHelper(context);
	}

	/**
	 * 返回单例.
	 *
	 * @param context
	 * @return
	 */
	public static synchronized MessageDaoImpl getInstance(Context context) {
		// Created once from the first caller's context; contexts passed on later calls are
		// ignored.
		if (instance == null) {
			instance = new MessageDaoImpl(context);
		}
		return instance;
	}

	/**
	 * 插入消息.
	 * 
	 * @param message
	 * @param userId
	 * @return
	 */
	private long insertMessage(Message message, int userId) {
		// Writes one summary row. Returns the new row id, or -1 if SQLiteDatabase.insert fails.
		SQLiteDatabase database = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("message_type", message.getType());
		values.put("last_message_id",
				message.getLastMessageId());
		values.put("last_message_type",
				message.getLastMessageType());
		values.put("last_message_status",
				message.getLastMessageStatus());
		// If Gson throws, last_message_data is left out and the row is still inserted.
		try {
			Gson gson = new Gson();
			values.put("last_message_data",
					gson.toJson(message.getLastMessageData()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		values.put("message_text", message.getText());
		values.put("message_created_time",
				message.getCreatedTime());
		values.put("message_unread_count",
				message.getUnreadCount());
		// getFromUser() must not be null here, or this throws before anything is written.
		values.put("from_user_id", message
				.getFromUser().getId());
		values.put("from_user_nickname", message
				.getFromUser().getNickname());
		values.put("from_user_avatar", message
				.getFromUser().getAvatar());

		long ret = database.insert("message", null, values);

		return ret;
	}

	/**
	 * 近期聊天消息.
	 * 
	 * @param message
	 * @param userId
	 */
	@Override
	public void insertChatMessage(ChatMessage message, int userId) {
		SQLiteDatabase database = helper.getWritableDatabase();

		Message recentMessage = new Message();
		recentMessage.setType(0);
		recentMessage.setLastMessageId(message.getId());
		recentMessage.setLastMessageType(message.getType());
		recentMessage.setLastMessageStatus(message.getStatus());

		// Type was set to 0 just above, so this only checks for null text. Null text is stored as
		// an empty string.
		if (recentMessage.getType() == 0
				&& message.getText() != null) {
			recentMessage.setText(message.getText());
		} else {
			recentMessage.setText("");
		}

		// The row is keyed by the other party. If userId sent the message, that is the recipient,
		// so both directions of a chat share one row.
		int fromUserId = 0;
		if (message.getFromUser().getId() == userId) {
			fromUserId = message.getToUser().getId();
			recentMessage.setFromUser(message.getToUser());
		} else {
			fromUserId = message.getFromUser().getId();
			recentMessage.setFromUser(message.getFromUser());
		}

		recentMessage.setCreatedTime(message.getCreatedTime());

		// An incoming message adds one to the stored unread count, e.g. 3 becomes 4. The old row
		// is deleted and a new one inserted below, leaving one row per partner.
		if (message.getFromUser().getId() != userId) {
			// 别人的消息，增加未读消息数
			Cursor cursor = database.query("message",
					null, "user_id="
							+ userId + " AND "
							+ "from_user_id"
							+ "=" + fromUserId, null, null, null, null);
			// Only the first matching row's count is read, but the delete removes every matching
			// row.
			if (cursor.moveToFirst()) {
				int unreadCount = cursor
						.getInt(cursor
								.getColumnIndex("message_unread_count"));
				recentMessage.setUnreadCount(unreadCount + 1);
				database.delete("message",
						"user_id="
								+ userId + " AND "
								+ "from_user_id"
								+ "=" + fromUserId, null);
			} else {
				recentMessage.setUnreadCount(1);
			}
			cursor.close();
		} else {
			// 自己的消息
			Cursor cursor = database.query("message",
					null, "user_id="
							+ userId + " AND "
							+ "from_user_id"
							+ "=" + fromUserId, null, null, null, null);
			// A message sent by userId keeps the existing unread count unchanged. A new
			// conversation starts at 0.
			if (cursor.moveToFirst()) {
				int unreadCount = cursor
						.getInt(cursor
								.getColumnIndex("message_unread_count"));
				recentMessage.setUnreadCount(unreadCount);
				database.delete("message",
						"user_id="
								+ userId + " AND "
								+ "from_user_id"
								+ "=" + fromUserId, null);
			} else {
				recentMessage.setUnreadCount(0);
			}
			cursor.close();
		}

		// Runs after the delete above, as a separate statement.
		insertMessage(recentMessage, userId);
	}

	/**
	 * 系统消息.
	 * 
	 * @param message
	 * @param userId
	 */
	@Override
	public void insertSysMessage(SysMessage message, int userId) {
		SQLiteDatabase database = helper.getWritableDatabase();

		Message recentMessage = new Message();
		// All system messages share one row per user, marked message_type=1, with status always 1.
		recentMessage.setType(1);
		recentMessage.setLastMessageId(message.getId());
		recentMessage.setLastMessageType(message.getType());
		recentMessage.setLastMessageStatus(1);
		recentMessage.setLastMessageData(message.getData());
		recentMessage.setFromUser(message.getFromUser());
		recentMessage.setCreatedTime(message.getCreatedTime());

		Cursor cursor = database.query("message", null,
				"user_id=" + userId
						+ " AND message_type=1", null, null, null, null);
		// The count accumulates across system messages, e.g. 2 becomes 3. The old row is replaced,
		// not updated.
		if (cursor.moveToFirst()) {
			int unreadCount = cursor
					.getInt(cursor
							.getColumnIndex("message_unread_count"));
			recentMessage.setUnreadCount(unreadCount + 1);
			database.delete("message",
					"user_id=" + userId
							+ " AND message_type=1", null);
		} else {
			recentMessage.setUnreadCount(1);// 新创建的系统消息记录
		}
		cursor.close();

		insertMessage(recentMessage, userId);
	}

	/**
	 * 插入整批消息.
	 * 
	 * @param messages
	 * @param userId
	 */
	private boolean insertMessages(ArrayList<Message> messages, int userId) {
		// All-or-nothing: an exception rolls back every insert and returns false. Unlike
		// insertMessage, last_message_data is not written.
		SQLiteDatabase database = helper.getWritableDatabase();

		// 开启事物
		database.beginTransaction();
		try {
			for (Message message : messages) {
				ContentValues values = new ContentValues();
				values.put("user_id", userId);
				values.put("message_type",
						message.getType());
				values.put("last_message_id",
						message.getLastMessageId());
				values.put("last_message_type",
						message.getLastMessageType());
				values.put(
						"last_message_status",
						message.getLastMessageStatus());

				values.put("message_text",
						message.getText());
				values.put("message_created_time",
						message.getCreatedTime());
				values.put("message_unread_count",
						message.getUnreadCount());
				values.put("from_user_id", message
						.getFromUser().getId());
				values.put("from_user_nickname",
						message.getFromUser().getNickname());
				values.put("from_user_avatar",
						message.getFromUser().getAvatar());

				database.insert("message", null, values);
			}
			// 设置事物处理成功，不设置会自动回滚不提交
			database.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 结束事物
			database.endTransaction();
		}
		return false;
	}

	/**
	 * 更新消息内容.
	 * 
	 * @param message
	 * @return
	 */
	@Override
	public int updateMessage(Message message) {
		SQLiteDatabase database = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("message_type", message.getType());
		values.put("last_message_id",
				message.getLastMessageId());
		values.put("last_message_type",
				message.getLastMessageType());
		values.put("last_message_status",
				message.getLastMessageStatus());

		values.put("message_text", message.getText());
		values.put("message_created_time",
				message.getCreatedTime());
		values.put("message_unread_count",
				message.getUnreadCount());
		values.put("from_user_id", message
				.getFromUser().getId());
		values.put("from_user_nickname", message
				.getFromUser().getNickname());
		values.put("from_user_avatar", message
				.getFromUser().getAvatar());

		// Matches only on message_created_time, so every row with that timestamp is updated
		// regardless of user_id.
		return database.update("message", values,
				"message_created_time="
						+ message.getCreatedTime(), null);
	}

	@Override
	public int updateMessageUserInfo(User user) {
		SQLiteDatabase database = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Null fields are skipped so stored values are kept. If both are null, nothing is updated.
		if (user.getNickname() != null) {
			values.put("from_user_nickname",
					user.getNickname());
		}
		if (user.getAvatar() != null) {
			values.put("from_user_avatar",
					user.getAvatar());
		}
		if (values.size() == 0) {
			return 0;
		}

		// Applies to rows of every user_id that list this user as the partner.
		return database.update("message", values,
				"from_user_id=" + user.getId(), null);
	}

	/**
	 * 设置用户的所有消息已读.
	 * 
	 * @param fromUserId
	 * @param userId
	 */
	@Override
	public int updateUserMessagesAllRead(int fromUserId, int userId) {
		SQLiteDatabase database = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("message_unread_count", 0);

		return database.update("message", values,
				"user_id=" + userId + " AND "
						+ "from_user_id="
						+ fromUserId, null);
	}
	
	/**
	 * 设置系统消息已读.
	 * 
	 * @param userId
	 * @return
	 */
	@Override
	public int updateSysMessagesAllRead(int userId) {
		SQLiteDatabase database = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("message_unread_count", 0);

		return database.update("message", values,
				"user_id=" + userId
						+ " AND message_type=1", null);
	}

	/**
	 * 更新最后一条聊天消息状态.
	 *
	 * @param cm
	 * @param status
	 */
	@Override
	public int updateChatMessageStatus(ChatMessage cm, int status) {
		int ret = 0;
		SQLiteDatabase database = helper.getWritableDatabase();

		// Looks up the summary row by the chat message id alone.
		Cursor cursor = database.query("message", null,
				"last_message_id=" + cm.getId(),
				null, null, null, null);
		if (cursor.moveToFirst()) {
			long createdTime = cursor
					.getLong(cursor
							.getColumnIndex("message_created_time"));
			cursor.close();

			ContentValues values = new ContentValues();
			// The timestamp is replaced only if one is stored and DateUtil reports a difference.
			// The status is always written.
			if (createdTime != 0
					&& DateUtil.hasTimeDifference(cm.getCreatedTime(),
							createdTime)) {
				values.put("message_created_time",
						cm.getCreatedTime());
			}
			values.put(
					"last_message_status", status);
			ret = database.update("message", values,
					"last_message_id=" + cm.getId(),
					null);
		} else {
			cursor.close();
		}

		return ret;
	}

	/**
	 * 删除某条消息.
	 * 
	 * @param message
	 * @return
	 */
	@Override
	public int deleteMessage(Message message) {
		SQLiteDatabase database = helper.getWritableDatabase();

		// Deletes every row with this creation time, across all users.
		return database.delete("message",
				"message_created_time="
						+ message.getCreatedTime(), null);
	}

	/**
	 * 删除该用户所有聊天消息.
	 * 
	 * @param fromUserId
	 * @param userId
	 * @return
	 */
	@Override
	public int deleteMessageForUser(int fromUserId, int userId) {
		SQLiteDatabase database = helper.getWritableDatabase();

		return database.delete("message",
				"user_id=" + userId
						+ " AND from_user_id"
						+ "=" + fromUserId, null);
	}

	/**
	 * 删除所有系统消息.
	 *
	 * @param userId
	 */
	@Override
	public int deleteSysMessage(int userId) {
		SQLiteDatabase database = helper.getWritableDatabase();

		return database.delete("message",
				"user_id=" + userId
						+ " AND message_type=1", null);
	}

	/**
	 * 获取该用户最近的消息列表(包括聊天和系统消息).
	 * 
	 * @param userId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<Message> getMessagesForUser(int userId) {
		SQLiteDatabase database = helper.getReadableDatabase();

		Cursor cursor = database
				.query("message",
						null,
						"user_id=" + userId,
						null,
						null,
						null,
						"message_created_time DESC");

		ArrayList<Message> messages = new ArrayList<Message>();
		// On an empty cursor isAfterLast() is already true, so the loop is skipped and an empty
		// list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Message message = new Message();
			message.setLastMessageId(cursor.getLong(cursor
					.getColumnIndex("last_message_id")));
			message.setLastMessageType(cursor.getInt(cursor
					.getColumnIndex("last_message_type")));
			message.setLastMessageStatus(cursor.getInt(cursor
					.getColumnIndex("last_message_status")));
			// Unparseable JSON leaves the data null. Decoding into Map.class means numbers come
			// back as Double.
			try {
				Gson gson = new Gson();
				message.setLastMessageData(gson.fromJson(cursor
						.getString(cursor
								.getColumnIndex("last_message_data")),
						Map.class));
			} catch (Exception e) {
				e.printStackTrace();
			}

			message.setText(cursor.getString(cursor
					.getColumnIndex("message_text")));
			message.setCreatedTime(cursor.getLong(cursor
					.getColumnIndex("message_created_time")));
			message.setUnreadCount(cursor.getInt(cursor
					.getColumnIndex("message_unread_count")));
			message.setType(cursor.getInt(cursor
					.getColumnIndex("message_type")));

			User fromUser = new User();
			fromUser.setId(cursor.getInt(cursor
					.getColumnIndex("from_user_id")));
			fromUser.setNickname(cursor.getString(cursor
					.getColumnIndex("from_user_nickname")));
			fromUser.setAvatar(cursor.getString(cursor
					.getColumnIndex("from_user_avatar")));
			message.setFromUser(fromUser);
			messages.add(message);

			cursor.moveToNext();
		}
		cursor.close();

		return messages;
	}

	/**
	 * 获取所有未读消息数（包括系统消息）.
	 *
	 * @param userId
	 * @return
	 */
	@Override
	public int getUnreadMessagesCountForUser(int userId) {
		SQLiteDatabase database = helper.getReadableDatabase();
		int ret = 0;

		// The total includes the system-message row. With no rows, SUM gives a single NULL value.
		Cursor cursor = database.rawQuery("SELECT SUM("
				+ "message_unread_count"
				+ ") FROM message WHERE "
				+ "user_id=" + userId, null);
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();

		return ret;
	}

	/**
	 * 获取用户未读的聊天消息数.
	 *
	 * @param userId
	 * @param fromUserId
	 * @return
	 */
	@Override
	public int getUnreadCountForUser(int userId, int fromUserId) {
		int ret = 0;
		SQLiteDatabase database = helper.getReadableDatabase();

		Cursor cursor = database.query("message", null,
				"user_id=" + userId + " AND "
						+ "from_user_id=" + fromUserId,
				null, null, null, null);

		// Expects at most one row per partner. Only the first row is read, and 0 is returned when
		// there are none.
		if (cursor.moveToFirst()) {
			ret = cursor
					.getInt(cursor
							.getColumnIndex("message_unread_count"));
		}
		cursor.close();

		return ret;
	}

	/**
	 * 获取用户消息列表中用户无头像的id.
	 *
	 * @return
	 */
	@Override
	public ArrayList<Integer> getMessageNoFaceUsersId() {
		SQLiteDatabase database = helper.getReadableDatabase();

		// Grouping by from_user_id returns each id once. Both NULL and empty avatars count as
		// missing.
		Cursor cursor = database.query(true, "message",
				null, "from_user_avatar is null OR "
						+ "from_user_avatar=?",
				new String[] { "" }, "from_user_id",
				null, null, null);// distinct查询

		ArrayList<Integer> ids = new ArrayList<Integer>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ids.add(cursor
					.getInt(cursor
							.getColumnIndex("from_user_id")));
			cursor.moveToNext();
		}
		cursor.close();

		return ids;
	}

	/**
	 * 该消息是否存在.
	 *
	 * @param message
	 * @return
	 */
	@Override
	public boolean isMessageExist(Message message) {
		boolean ret = false;
		SQLiteDatabase database = helper.getReadableDatabase();

		// Existence is judged by creation time only.
		Cursor cursor = database.query("message", null,
				"message_created_time=" + message.getCreatedTime(),
				null, null, null, null);
		if (cursor.moveToFirst()) {
			ret = true;
		}
		cursor.close();

		return ret;
	}

	/**
	 * 删除所有消息.
	 * 
	 * @param userId
	 */
	@Override
	public int clearMessagesForUser(int userId) {
		SQLiteDatabase database = helper.getWritableDatabase();

		// Removes both chat and system rows for this user.
		return database.delete("message",
				"user_id=" + userId, null);
	}

}
