/*
 * Shows the signed-in user's stored system messages in a list, reloading them from the local DAO
 * on a background task whenever the screen resumes or a matching broadcast arrives. A receiver
 * registered in onCreate and unregistered in onDestroy handles three actions. A new chat message
 * refreshes the list and posts a notification, a new login signs the user out and returns to the
 * main screen, and a system message clears pending push notifications and refreshes. Tapping an
 * item opens a video or status screen by message type, a long press offers deletion, and pausing
 * marks messages read.
 */
package com.ixsaza.app.view.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.SystemMessagesListAdapter;
import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.SysMessage;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.Video;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.service.ChatService;
import com.ixsaza.app.util.LogUtil;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;

public class SystemMessagesActivity extends ActionBarActivity {
	private static final String TAG = "MessagesActivity";

	private ListView mMessagesLv;
	private SystemMessagesListAdapter mMessagesListAdapter;

	private MyBroadCastReceiver mReceiver;
	// used by notification
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotificationBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_system_messages);

		IntentFilter itf = new IntentFilter();
		itf.addAction("com.oola.app.oola_broadcast_action_new_message");
		itf.addAction("com.oola.app.oola_new_login");
		itf.addAction("com.oola.app.oola_broadcast_action_sys_message");
		mReceiver = new MyBroadCastReceiver();
		// Only senders holding ChatService.BROADCAST_PERMISSION can reach this receiver; it stays
		// registered until onDestroy, so broadcasts are handled even while the screen is paused.
		registerReceiver(mReceiver, itf, ChatService.BROADCAST_PERMISSION, null);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mMessagesLv = (ListView) findViewById(R.id.system_messages_lv);
		mMessagesListAdapter = new SystemMessagesListAdapter(this);
		mMessagesLv.setAdapter(mMessagesListAdapter);
		mMessagesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				SysMessage message = mMessagesListAdapter.getItem(position);
				// Types 2 and 3 both read "vid" and open the video screen, type 4 reads "did" and
				// opens a status, and any other type does nothing. The ids are stored as Double
				// and truncated with intValue, so 12.0 opens id 12.
				switch (message.getType()) {
					case 2:
						Double videoId = (Double) message.getData().get("vid");
						intentToVideo(videoId.intValue());
						break;
					case 3:
						Double vid = (Double) message.getData().get("vid");
						intentToVideo(vid.intValue());
						break;
					case 4:
						Double statusId = (Double) message.getData().get("did");
						intentToStatus(statusId.intValue());
						break;
				}
			}
		});

		// Long presses on the list now reach onCreateContextMenu below.
		registerForContextMenu(mMessagesLv);

		// Any notifications already posted through this manager are removed once the screen is
		// opened.
		mNotificationManager.cancelAll();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.log(Log.DEBUG, TAG, "onResume");

		// Reloading on every resume picks up messages stored or deleted while the screen was
		// hidden.
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen marks the current user's system messages read in both the chat
		// message table and the system message table; both updates run on the main thread.
		int senderId = Preference.getUserId(this);
		DaoFactory.getMessageDao(this).updateSysMessagesAllRead(senderId);
		DaoFactory.getSysMessageDao(this).updateMessagesToRead(senderId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log(Log.DEBUG, TAG, "onPause");

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		boolean ret;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				ret = true;
				break;
			default:
				ret = super.onContextItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.system_messages_lv) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The menu header is the nickname of the sender of the long-pressed row.
			menu.setHeaderTitle(mMessagesListAdapter.getItem(info.position).getFromUser().getNickname());
			getMenuInflater().inflate(R.menu.system_message_item, menu);
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item){
		boolean ret;
		switch (item.getItemId()) {
			case R.id.action_delete:
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				// The menu info position is the adapter index of the long-pressed row.
				delete(info.position);
				ret = true;
				break;
			default:
				ret = super.onContextItemSelected(item);
				break;
		}
		return ret;
	}

	private void refresh() {
		loadMessages();
	}

	private void loadMessages() {
		// The query runs off the main thread, and onPostExecute replaces the adapter contents on
		// it. Clearing before addAll keeps a repeated refresh from duplicating rows; if refreshes
		// overlap, the one that finishes last decides what is shown.
		new AsyncTask<Void, Void, ArrayList<SysMessage>>() {
			@Override
			protected ArrayList<SysMessage> doInBackground(Void... voids) {
				return DaoFactory.getSysMessageDao(SystemMessagesActivity.this).getMessagesForUser(Preference.getUserId(SystemMessagesActivity.this));
			}

			@Override
			protected void onPostExecute(ArrayList<SysMessage> sysMessages) {
				super.onPostExecute(sysMessages);
				mMessagesListAdapter.clear();
				mMessagesListAdapter.addAll(sysMessages);
			}
		}.execute();
	}

	/**
	 * Removes the row from storage first and then from the adapter; position must be a valid
	 * adapter index.
	 */
	public void delete(int position) {
		final SysMessage message = mMessagesListAdapter.getItem(position);
		DaoFactory.getSysMessageDao(this).deleteMessage(message);
		mMessagesListAdapter.remove(message);
	}

	private void showNotificationMessage(ChatMessage message) {
		LogUtil.log(Log.ERROR, TAG, "showNotificationMessage");

		Intent chatIntent = new Intent(this, ChatActivity.class);
		chatIntent.putExtra("user", message.getFromUser());
		// Using the sender id as the request code gives each sender its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes the "user" extra of an existing one.
		PendingIntent chatPendIntent = PendingIntent.getActivity(this, message.getFromUser().getId(), chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String notifyMessage;
		String messageContent = "";
		// Type 0 shows the message text, 1 and 2 show fixed audio and photo labels, and any other
		// type leaves the content empty.
		switch (message.getType()) {
			case 0:
				messageContent = message.getText();
				break;
			case 1:
				messageContent = getString(R.string.message_audio);
				break;
			case 2:
				messageContent = getString(R.string.message_photo);
				break;
		}

		int unreadCount = DaoFactory.getMessageDao(this).getUnreadCountForUser(Preference.getUserId(this), message.getFromUser().getId());
		// With more than one unread message the count is prefixed, e.g. 3 unread with text "hi"
		// from nickname "nick" gives "[3条]nick:hi"; otherwise it is just "nick:hi".
		if (unreadCount > 1) {
			notifyMessage = "[" + unreadCount + "条]" + message.getFromUser().getNickname() + ":" + messageContent;
		} else {
			notifyMessage = message.getFromUser().getNickname() + ":" + messageContent;
		}

		mNotificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(message.getFromUser().getNickname())
				.setContentText(notifyMessage)
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(chatPendIntent)
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
				.setAutoCancel(true);
		Notification notification = mNotificationBuilder.build();

		// The sender id is also the notification id, so a newer message from the same sender
		// replaces the earlier notification instead of adding another.
		mNotificationManager.notify(message.getFromUser().getId(), notification);
	}

	private class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.oola.app.oola_broadcast_action_new_message")) {
				// The list is refreshed before the notification is built from the "chat_message"
				// extra.
				refresh();
				ChatMessage chatMessage = intent.getExtras().getParcelable("chat_message");
				showNotificationMessage(chatMessage);
			} else if (action.equals("com.oola.app.oola_new_login")) {
				onLogout();
			} else if (action.equals("com.oola.app.oola_broadcast_action_sys_message")){
				XGPushManager.clearLocalNotifications(SystemMessagesActivity.this);
				refresh();
			}
		}
	}

	private void onLogout() {
		LogUtil.log(Log.DEBUG, TAG, "==========Log Out");
		// Sign-out runs only when a user is signed in, but the return to the main screen happens
		// in every case.
		if (Preference.isSignedIn(this)) {
			final User user = Preference.getUser(this);
			SettingsActivity.loginOut(user.getId());
			Preference.signOut(this);
		}

		intentToMain();
	}

	private void intentToMain() {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("cao", true);
		// CLEAR_TOP closes activities above an existing MainActivity and brings it forward, and
		// finish() removes this screen.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	private void intentToVideo(int videoId) {
		// Only the id is set on the Video passed to the video screen.
		Video video = new Video();
		video.setId(videoId);
		Intent i = new Intent(this, Video1Activity.class);
		i.putExtra("video", video);
		startActivity(i);
	}

	private void intentToStatus(int statusId) {
		com.ixsaza.app.model.Status status = new com.ixsaza.app.model.Status();
		status.setId(statusId);
		Intent i = new Intent(this, StatusActivity.class);
		// A position of -1 is passed along with a Status that carries only its id.
		i.putExtra("position", -1);
		i.putExtra("status", status);
		startActivity(i);
	}
}
