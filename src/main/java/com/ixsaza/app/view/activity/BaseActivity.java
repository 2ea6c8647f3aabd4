/*
 * Common base for the app's screens. It reports resume and pause to Umeng analytics and, while a
 * screen is resumed and the user is signed in, listens for new-chat-message, new-login and
 * system-message broadcasts. A chat message refreshes the message icon, posts a notification that
 * opens ChatActivity for the sender, and fetches missing avatars. A new login signs the user out
 * and returns to MainActivity, while a system message updates red dots when the current screen is
 * MainActivity. The base menu's message item shows an unread icon and leads to messages or to
 * sign-in.
 */
package com.ixsaza.app.view.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.SysMessage;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.model.dao.biz.IChatMessageDao;
import com.ixsaza.app.model.dao.biz.IMessageDao;
import com.ixsaza.app.service.ChatService;
import com.ixsaza.app.util.AppUtil;
import com.ixsaza.app.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends ActionBarActivity {

    private static final String TAG = "BaseActivity";

    /**
     * Registered in onResume and unregistered and cleared in onPause, so only the resumed screen
     * receives broadcasts.
     */
    private MyBroadCastReceiver mReceiver;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because showNotificationMessage posts through it.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        LogUtil.log(Log.DEBUG, TAG, "onResume");
        // When signed out, no receiver is registered and a running ChatService is stopped;
        // mReceiver then stays null, so onPause skips unregistering.
        if (Preference.isSignedIn(this)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.oola.app.oola_broadcast_action_new_message");
            filter.addAction("com.oola.app.oola_new_login");
            filter.addAction("com.oola.app.oola_broadcast_action_sys_message");
            mReceiver =  new MyBroadCastReceiver();
            // Only senders holding ChatService.BROADCAST_PERMISSION can deliver to this receiver.
            registerReceiver(mReceiver, filter, ChatService.BROADCAST_PERMISSION, null);
        } else {
            if (AppUtil.isServiceRunning(this, ChatService.class)) {
                Intent intent = new Intent(this, ChatService.class);
                stopService(intent);
            }
        }
        // Makes onPrepareOptionsMenu run again so the message icon follows the current unread
        // count after each resume.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        LogUtil.log(Log.DEBUG, TAG, "onPause");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base, menu);
        // Returns true without calling super; subclasses that call super get this menu, including
        // the message item.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem msg = menu.findItem(R.id.action_message);
        if (msg != null && Preference.isSignedIn(this)) {
            if (Preference.isSignedIn(this)) {
                IMessageDao messageDao = DaoFactory.getMessageDao(this);
                // The count covers all conversations of the signed-in user; above zero the unread
                // icon is used.
                int count = messageDao.getUnreadMessagesCountForUser(Preference.getUserId(this));
                msg.setIcon(count > 0 ? R.drawable.ic_action_message_unread : R.drawable.ic_action_message);
            } else {
                msg.setIcon(R.drawable.ic_action_message);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean select;
        // Reached by every subclass that passes unhandled items to super, as the default branches
        // of the screens in this package do.
        if (item.getItemId() == R.id.action_message) {
            if (Preference.isSignedIn(this)) {
                intentToMessages();
            } else {
                Toast.makeText(this, R.string.no_sign_in_no_operate, Toast.LENGTH_SHORT).show();
                intentToSignInUp();
            }
            select = true;
        } else {
            select = super.onOptionsItemSelected(item);
        }
        return select;
    }

    private void showNotificationMessage (ChatMessage message) {
        LogUtil.log(Log.ERROR, TAG, "showNotificationMessage");
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("user", message.getFromUser());
        // The sender's id is both the request code and, below, the notification id, so each sender
        // has one notification that later messages replace; FLAG_UPDATE_CURRENT gives its intent
        // the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, message.getFromUser().getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String text = "";
        // Type 0 shows the message text, types 1 and 2 show placeholder strings, and any other
        // type leaves the text empty.
        switch (message.getType()) {
            case 0:
                text = message.getText();
                break;
            case 1:
                text = getString(R.string.message_audio);
                break;
            case 2:
                text = getString(R.string.message_photo);
                break;
        }
        IMessageDao messageDao = DaoFactory.getMessageDao(this);
        int count = messageDao.getUnreadCountForUser(Preference.getUserId(this), message.getFromUser().getId());
        // With more than one unread message from this sender, the count in brackets goes before
        // the nickname; with one, the line is just nickname, colon and text.
        if (count > 1) {
            text =  "[" + count + "条]" + message.getFromUser().getNickname() + ":" +  text;
        } else {
            text =  message.getFromUser().getNickname() + ":" +  text;
        }
        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(message.getFromUser().getNickname())
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);
        Notification notification = mNotificationBuilder.build();
        mNotificationManager.notify(message.getFromUser().getId(), notification);
    }

    private void intentToMessages () {
        Intent intent = new Intent(this, MessagesActivity.class);
        startActivity(intent);
    }

    private void intentToSignInUp () {
        Intent intent = new Intent(this, SignInUpActivity.class);
        startActivity(intent);
    }

    /**
     * Signs out only if still signed in, then goes to MainActivity, or, when this already is
     * MainActivity, asks it to show sign-in starting from the home tab.
     */
    protected void logoutCallback () {
        LogUtil.log(Log.DEBUG, TAG, "==========Log Out");
        if (Preference.isSignedIn(this)) {
            User user = Preference.getUser(BaseActivity.this);
            SettingsActivity.loginOut(user.getId());
            Preference.signOut(this);
        }
        if (!(this instanceof  MainActivity)) {
            intentToMain();
        } else {
            ((MainActivity)this).intentToSignIn(R.id.main_tab_home_rb);
        }
    }

    private void intentToMain () {
        Intent intent = new Intent(BaseActivity.this, MainActivity.class);
        intent.putExtra("cao", true);
        // CLEAR_TOP finishes the activities above an existing MainActivity, and finish also closes
        // this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private class MyBroadCastReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registered in onResume admits only these three actions.
            if (action.equals("com.oola.app.oola_broadcast_action_new_message")) {
                // The menu is invalidated first so the icon counts the new message; then the
                // notification is posted and missing avatars are fetched.
                supportInvalidateOptionsMenu();
                showNotificationMessage((ChatMessage)intent.getExtras().getParcelable("chat_message"));
                BaseActivity.this.refreshUserFaces();
            } else if (action.equals("com.oola.app.oola_new_login")) {
                logoutCallback();
            } else if (action.equals("com.oola.app.oola_broadcast_action_sys_message")) {
                SysMessage sysMessage = intent.getExtras().getParcelable("sys_message");
                // The menu is refreshed on every screen, but the type is read only on
                // MainActivity, so elsewhere no flag or count is stored.
                if (!(BaseActivity.this instanceof MainActivity)) {
                    supportInvalidateOptionsMenu();
                } else {
                    supportInvalidateOptionsMenu();
                    if (sysMessage.getType() == 5) {
                        Preference.setUserHasNewStatus(BaseActivity.this, true);
                        ((MainActivity)BaseActivity.this).setStatusRedDot(true);
                    } else if (sysMessage.getType() == 1) {
                        // Adds one to the stored new-followers count per broadcast, e.g. 2 stored
                        // and one broadcast give 3.
                        Preference.setUserNewFollowersCount(context, Preference.getUserNewFollowersCount(context) + 1);
                        ((MainActivity)BaseActivity.this).setMeRedDot(true);
                    }
                }
            }
        }
    }

    /**
     * Collects the ids of users whose messages lack a face, requests them all in one call, and
     * writes each returned user into both message stores.
     */
    private void refreshUserFaces ()  {
        final IMessageDao messageDao = DaoFactory.getMessageDao(this);
        ArrayList<Integer> ids = messageDao.getMessageNoFaceUsersId();
        if (ids.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Integer i : ids) {
                sb.append(i).append(",");
            }
            // Drops the trailing comma: ids 4 and 9 build "4,9," and become "4,9".
            sb.replace(sb.length() -1, sb.length(), "");
            final IChatMessageDao chatMessageDao = DaoFactory.getChatMessageDao(this);
            IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
            api.getUsersFace(sb.toString(), new IxsazaResultListner() {
                @SuppressWarnings("unchecked")
                @Override
                public void callBack(IxsazaResult<?> result) {
                    if (result.getCode() == 1) {
                        List<User> users = (List<User>) result.getBody();
                        if (users != null) {
                            for (User u : users) {
                                // Both DAOs are updated so the message list and the chat history
                                // show the same user info.
                                messageDao.updateMessageUserInfo(u);
                                chatMessageDao.updateMessageUserInfo(u);
                            }
                        }
                    }
                }

                @Override
                public void exception(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }
}
