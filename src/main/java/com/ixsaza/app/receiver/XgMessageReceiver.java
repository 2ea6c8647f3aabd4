/*
 * Handles messages from the push service. Text messages are parsed as JSON and turned into a
 * SysMessage, with the sender and extra data chosen by the "type" field. Most types are stored in
 * the database for the signed-in user. Delivery happens only when the user is signed in: if the
 * app is in the foreground the message is broadcast, otherwise it may become a status-bar
 * notification. The other push callbacks are left empty.
 */
package com.ixsaza.app.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixsaza.app.R;
import com.ixsaza.app.model.SysMessage;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.service.ChatService;
import com.ixsaza.app.util.AppUtil;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.view.activity.MainActivity;
import com.ixsaza.app.view.activity.SystemMessagesActivity;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

public class XgMessageReceiver extends XGPushBaseReceiver {

	/**
	 * Action of the broadcast sent while the app is in the foreground; the SysMessage goes in the
	 * "sys_message" extra and only holders of ChatService.BROADCAST_PERMISSION receive it.
	 */
	public static final String BROADCAST_ACTION_SYS_MESSAGE = "com.oola.app.oola_broadcast_action_sys_message";

	// 通知展示
	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult) {
	}

	// 通知点击回调
	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {

		if (message.getActionType() == 0L) {
			// 点击后不做额外处理
		}
	}

	// 反注册
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}

	// 设置tag
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}

	// 删除tag
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}

	// 注册结果
	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
	}

	// 消息透传
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		LogUtil.log(Log.DEBUG, "XgMessageReceiver", message.getContent());

		String msg = message.getContent();

		// Null or empty content is logged and dropped before any parsing.
		if (msg == null || msg.equals(""))
			LogUtil.log(Log.DEBUG, "XgMessageReceiver", "消息内容为空");
		else {
			Gson gson = new Gson();
			JsonObject message_obj = null;
			try {
				// Any exception from parsing is logged and the whole message is dropped, so
				// processMsg only ever receives a parsed object.
				message_obj = gson.fromJson(msg, JsonObject.class);
			} catch (Exception e) {
				LogUtil.log(Log.ERROR, "XgMessageReceiver", e.getMessage());
				return;
			}

			processMsg(message_obj, context);

		}

	}

	private void processMsg(JsonObject msg, Context context) {
		LogUtil.log(Log.DEBUG, "XgMessageReceiver", msg.toString());
		int type = msg.get("type").getAsInt();
		SysMessage sysMessage = new SysMessage();
		// The creation time is stored in seconds, not milliseconds: 1500000000123 ms becomes
		// 1500000000.
		sysMessage.setCreatedTime(System.currentTimeMillis() / 1000L);
		sysMessage.setType(type);

		// type:1 关注
		// type:2 送花
		// type:3 评论视频
		// type:4 评论动态
		// type:5 新动态通知
		// type:0 系统通知

		try {
			// Each case reads its fields with getAsInt or getAsString. A missing field or one of
			// the wrong kind throws, and the catch below drops the message without storing or
			// delivering it. A type outside 0–5 matches no case, so no sender is set here, and it
			// still goes on to storage and delivery.
			switch (type) {
			case 0:
				msg.get("notice_id");
				// A notice has no sender: an empty one, which the lists show with the default avatar.
				User user0 = new User();
				user0.setAvatar("");
				sysMessage.setFromUser(user0);
				break;
			case 1:
				User user1 = new User();
				// Types 1 to 4 share the same sender fields: uid, nickname and userface, which
				// becomes the avatar.
				user1.setId(msg.get("uid").getAsInt());
				user1.setNickname(msg.get("nickname").getAsString());
				user1.setAvatar(msg.get("userface").getAsString());
				sysMessage.setFromUser(user1);
				break;
			case 2:
				User user2 = new User();
				user2.setId(msg.get("uid").getAsInt());
				user2.setNickname(msg.get("nickname").getAsString());
				user2.setAvatar(msg.get("userface").getAsString());
				sysMessage.setFromUser(user2);
				// Flowers and video comments keep the video id and title in the data map; the
				// title is later put into the notification text.
				sysMessage.getData().put("vid", msg.get("vid").getAsInt());
				sysMessage.getData().put("title", msg.get("title").getAsString());
				break;
			case 3:
				User user3 = new User();
				user3.setId(msg.get("uid").getAsInt());
				user3.setNickname(msg.get("nickname").getAsString());
				user3.setAvatar(msg.get("userface").getAsString());
				sysMessage.setFromUser(user3);
				sysMessage.getData().put("vid", msg.get("vid").getAsInt());
				sysMessage.getData().put("title", msg.get("title").getAsString());
				break;
			case 4:
				User user4 = new User();
				user4.setId(msg.get("uid").getAsInt());
				user4.setNickname(msg.get("nickname").getAsString());
				user4.setAvatar(msg.get("userface").getAsString());
				sysMessage.setFromUser(user4);
				// Comments on a status carry only the status id, under "did".
				sysMessage.getData().put("did", msg.get("did").getAsInt());

				break;
			case 5:
				// A new-status message gets a sender with only an id set.
				User user5 = new User();
				user5.setId(msg.get("uid").getAsInt());
				sysMessage.setFromUser(user5);
				sysMessage.getData().put("did", msg.get("did").getAsInt());
				break;
			}
		} catch (Exception e) {
			LogUtil.log(Log.ERROR, "XgMessageReceiver", e.getMessage());
			return;
		}

		// 存储系统消息
		if (sysMessage.getType() != 5 && sysMessage.getType() != 1) {
			int currentUid = Preference.getUserId(context);
			if (currentUid != -1) {
				long sysMessageId = DaoFactory.getSysMessageDao(context).insertMessage(sysMessage, currentUid);
				sysMessage.setId(sysMessageId);
				DaoFactory.getMessageDao(context).insertSysMessage(sysMessage, currentUid);
			}
		}

		// When the user is not signed in, nothing is delivered. Note that the follower count for
		// type 1 and the new-status flag for type 5 are only updated on the background path,
		// inside showNotification.
		if (Preference.isSignedIn(context))
			if (AppUtil.isTopRun(context)) {
				LogUtil.log(Log.ERROR, "XgMessageReceiver", "应用在前台");

				Intent broadcast = new Intent(BROADCAST_ACTION_SYS_MESSAGE);
				broadcast.putExtra("sys_message", sysMessage);
				context.sendBroadcast(broadcast, ChatService.BROADCAST_PERMISSION);
			} else {
				LogUtil.log(Log.ERROR, "XgMessageReceiver", "应用在后台");
				showNotification(context, sysMessage);
			}
	}

	/**
	 * 在通知栏显示通知
	 */
	private void showNotification(Context context, SysMessage sysMessage) {

		// type:1 关注
		// type:2 送花
		// type:3 评论视频
		// type:4 评论动态
		// type:5 新动态通知
		// type:0 系统通知

		
		
		String content = "";
		// Each type is checked against its own push setting in Preference before it is shown;
		// types 3 and 4 share the comment setting.
		switch (sysMessage.getType()) {
		case 0:
			if(Preference.isPushXXOO(context, "com.oola.app.sp_push_settings_follow"))
			{
				content = "系统公告";
				showSysMessageNotification(context, sysMessage, content, new Intent(context, SystemMessagesActivity.class));
			}
			break;
		case 1:
			if(Preference.isPushXXOO(context, "com.oola.app.sp_push_settings_follow"))
			{
				content = "关注了你";
				Intent intent1 = new Intent(context, MainActivity.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent1.putExtra("type", 1);
				intent1.putExtra("user", sysMessage.getFromUser());
				showSysMessageNotification(context, sysMessage, content, intent1);
			}
			// The new-follower count goes up by one whether or not the follow notification is
			// shown.
			Preference.setUserNewFollowersCount(context, Preference.getUserNewFollowersCount(context) + 1);
			break;
		case 2:
			if(Preference.isPushXXOO(context, "com.oola.app.sp_push_settings_flower"))
			{
				// For example, a title of "Trip" gives the text 送了一朵花给你的视频【Trip】.
				content = "送了一朵花给你的视频【" + sysMessage.getData().get("title") + "】";
				showSysMessageNotification(context, sysMessage, content, new Intent(context, SystemMessagesActivity.class));
			}
			break;
		case 3:
			if(Preference.isPushXXOO(context, "com.oola.app.sp_push_settings_comment"))
			{
				content = "评论了你的视频【" + sysMessage.getData().get("title") + "】";
				showSysMessageNotification(context, sysMessage, content, new Intent(context, SystemMessagesActivity.class));
			}
			break;
		case 4:
			if(Preference.isPushXXOO(context, "com.oola.app.sp_push_settings_comment"))
			{
				content = "评论了你的动态";
				showSysMessageNotification(context, sysMessage, content, new Intent(context, SystemMessagesActivity.class));
			}
			break;
		case 5:
			// A new status only sets a flag and posts no notification.
			Preference.setUserHasNewStatus(context, true);
			break;
		}

	}

	/**
	 * Posts one notification whose title is the sender's nickname and whose tap opens the given
	 * intent.
	 */
	private void showSysMessageNotification(Context context, SysMessage sysMessage, String content, Intent intent1) {
		LogUtil.log(Log.ERROR, "XgMessageReceiver", "showSysMessageNotification");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Request code 0 with FLAG_UPDATE_CURRENT means a later notification that targets the same
		// activity reuses this PendingIntent, with its extras replaced.
		PendingIntent chatPendIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(sysMessage.getFromUser().getNickname()).setContentText(content).setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis()).setContentIntent(chatPendIntent).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS).setAutoCancel(true);

		Notification notification = builder.build();
		// All of these notifications use the fixed id 100, so a new one replaces the last one.
		// Cancelling first makes the new one play its sound, vibration and lights again instead of
		// updating quietly.
		manager.cancel(100);
		manager.notify(100, notification);
	}

}
