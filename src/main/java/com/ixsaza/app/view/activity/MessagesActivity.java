package com.ixsaza.app.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixsaza.app.R;
import com.ixsaza.app.controller.MessagesListAdapter;
import com.ixsaza.app.model.Message;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.service.ChatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * The signed-in user's conversations, newest first, with their unread counts: a chat row opens
 * ChatActivity with that user, the system row opens SystemMessagesActivity.
 */
public class MessagesActivity extends ActionBarActivity {

	private ListView mMessagesLv;
	private MessagesListAdapter mMessagesListAdapter;

	private MyBroadCastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_messages);

		IntentFilter itf = new IntentFilter();
		itf.addAction("com.oola.app.oola_broadcast_action_new_message");
		itf.addAction("com.oola.app.oola_new_login");
		itf.addAction("com.oola.app.oola_broadcast_action_sys_message");
		mReceiver = new MyBroadCastReceiver();
		registerReceiver(mReceiver, itf, ChatService.BROADCAST_PERMISSION, null);

		mMessagesLv = (ListView) findViewById(R.id.messages_lv);
		mMessagesLv.setEmptyView(findViewById(R.id.messages_empty_tv));
		mMessagesListAdapter = new MessagesListAdapter(this);
		mMessagesLv.setAdapter(mMessagesListAdapter);
		mMessagesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Message message = mMessagesListAdapter.getItem(position);
				if (message.getType() == 0) {
					intentToChat(message.getFromUser());
				} else {
					startActivity(new Intent(MessagesActivity.this, SystemMessagesActivity.class));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void refresh() {
		new AsyncTask<Void, Void, ArrayList<Message>>() {
			@Override
			protected ArrayList<Message> doInBackground(Void... voids) {
				return DaoFactory.getMessageDao(MessagesActivity.this).getMessagesForUser(Preference.getUserId(MessagesActivity.this));
			}

			@Override
			protected void onPostExecute(ArrayList<Message> messages) {
				mMessagesListAdapter.clear();
				mMessagesListAdapter.addAll(messages);
			}
		}.execute();
	}

	private void intentToChat(User user) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	private void onLogout() {
		if (Preference.isSignedIn(this)) {
			SettingsActivity.loginOut(Preference.getUserId(this));
			Preference.signOut(this);
		}
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("cao", true);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	private class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.oola.app.oola_new_login".equals(intent.getAction())) {
				onLogout();
			} else {
				refresh();
			}
		}
	}
}
