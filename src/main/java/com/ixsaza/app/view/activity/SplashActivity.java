/*
 * Shows the splash screen for about half a second and then opens MainActivity. Meanwhile it
 * registers with the push library, reports the resulting push token and, for a user who is already
 * signed in, logs in again in the background. The token reaches the activity through a Handler
 * message built in onCreate. Token reporting and auto-login therefore run on the main thread only
 * after registration answers, independently of the timer. A successful login saves the user,
 * stores its offline messages through offLineMsg and saveMessage, reports the token and installed
 * apps, and starts ChatService. The static helpers take a Context and do not touch this activity's
 * fields.
 */
package com.ixsaza.app.view.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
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
import com.ixsaza.app.model.Audio;
import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.OfflineMsg;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.model.dao.DatabaseHelper;
import com.ixsaza.app.service.ChatService;
import com.ixsaza.app.service.OolaRecordService;
import com.ixsaza.app.util.AppUtil;
import com.ixsaza.app.util.LogUtil;
import com.tencent.android.tpush.XGCustomPushNotificationBuilder;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.cache.CacheManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ActionBarActivity {

    private static final String TAG = "SplashActivity";
    /**
     * A single Message obtained from the handler in onCreate; the push registration callback fills
     * its obj and sends it, which hands the token to HandlerExtension.
     */
    private Message message;
    /**
     * Push token set by HandlerExtension: null until registration answers, an empty string when
     * registration fails. doneSignIn copies it into the user and reports it.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Created on the main thread, so handleMessage runs there whichever thread the
        // registration callback arrives on.
        Handler mHandler = new HandlerExtension();
        message = mHandler.obtainMessage();

        XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                LogUtil.log(3, TAG, "+++ register push sucess. token:" + data);
                message.obj = data;
                message.sendToTarget();
                CacheManager.getRegisterInfo(getApplicationContext());
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                // Failure still sends the message, with an empty obj, so the handler runs and a
                // signed-in user is still logged in again; the empty token is not null, so
                // reportToken still sends it.
                message.obj = "";
                message.sendToTarget();
            }
        });
        initCustomPushNotificationBuilder(this);
        // init starts the 500 ms timer, which moves on to MainActivity whether or not push
        // registration has answered.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current when an existing instance receives a new intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with MobclickAgent.onPause in onPause to bracket the analytics session for this
        // screen.
        MobclickAgent.onResume(this);
        // Wrapped so a failure in the push library's event tracking does not stop the activity
        // from resuming.
        try {
//Push消息的行为事件统计
            XGPushManager.onActivityStarted(this);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
//Push消息的行为事件统计
        XGPushManager.onActivityStoped(this);
    }

    /**
     * Left empty so the back key cannot leave the splash before the timer opens MainActivity.
     */
    @Override
    public void onBackPressed() {
    }

    private InitCountDownTimer mInitCountDownTimer;

    private void startInitCountDown() {
        // Total time and tick interval are both 500 ms, so onTick has nothing to do and onFinish
        // runs about half a second after start.
        mInitCountDownTimer = new InitCountDownTimer(500, 500);
        mInitCountDownTimer.start();
    }

    /**
     * 简单地初始化参数
     */
    private void init() {
        initDatabase(); // 初始化数据库
        // The record service is started only when the preference asks for it on the home screen.
        if (Preference.isRecordShowOnHome(SplashActivity.this)) {
            showRecordService();
        }
        startInitCountDown();
    }

    private void autoLogin() {
        // Type codes: 0 is the app's own account and 1 to 3 are third-party logins; these are the
        // same codes doneSignIn saves. Any other value skips login entirely.
        int type = Preference.getUserType(SplashActivity.this);
        switch (type) {
            case 0:
                signInNormal();
                break;
            case 1:
                // Third-party logins resend the saved access token and id, with a null channel and
                // a user-info JSON whose fields are all empty strings.
                signInThirdParty("sina", Preference.getSinaWeiboAccessToken(this), Preference.getSinaWeiboUid(this), null, blankUserInfo());
                break;
            case 2:
                signInThirdParty("qq", Preference.getQqAccessToken(this), Preference.getQqOpenid(this), null, blankUserInfo());
                break;
            case 3:
                signInThirdParty("weixin", Preference.getWechatAccessToken(this), Preference.getWechatOpenid(this), null, blankUserInfo());
                break;
        }
    }

    private void signInNormal() {
        final User user = Preference.getUser(SplashActivity.this);
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // Logs in with the saved username and password; the result goes to doneSignIn with type
        // "oola", which maps back to code 0. Exceptions are only printed, so the local sign-in is
        // kept.
        api.userLogin(user.getUsername(), Preference.getPassword(SplashActivity.this), 1, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> ixsazaResult) {
                doneSignIn("oola", ixsazaResult);
            }

            @Override
            public void exception(Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void signInThirdParty(final String type, String token, String openid, String channel, String userinfo) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.userThirdPartyLogin(type, token, openid, channel, userinfo, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> ixsazaResult) {
                doneSignIn(type, ixsazaResult);
            }

            @Override
            public void exception(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Produces a JSON object with the five keys headimgurl, nickname, sex, province and city, each
     * set to an empty string.
     */
    private String blankUserInfo() {
        JSONObject infoJson = new JSONObject();
        try {
            infoJson.put("headimgurl", "");
            infoJson.put("nickname", "");
            infoJson.put("sex", "");
            infoJson.put("province", "");
            infoJson.put("city", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infoJson.toString();
    }

    private void doneSignIn(String type, IxsazaResult<?> result) {
        LogUtil.log(Log.DEBUG, TAG, result.toString());
        // A code of 1 means success, and the body is then cast to User.
        if (result.getCode() == 1) {
            User user = (User) result.getBody();
            //离线消息
            if (user.getMessage().size() > 0) {
                offLineMsg(user.getMessage(), SplashActivity.this);
            }
            //save xgtoken
            user.setXgToken(token);
            // Maps the type string back to the codes autoLogin switches on, so a user saved here
            // is logged in the same way next launch; for example, the string sent from case 2
            // gives 2 again. An unrecognised string keeps 0.
            int typeInt = 0;
            if (type.equals("oola"))
                typeInt = 0;
            else if (type.equals("sina"))
                typeInt = 1;
            else if (type.equals("weixin"))
                typeInt = 3;
            else if (type.equals("qq"))
                typeInt = 2;
            Preference.saveUser(SplashActivity.this, typeInt, user);
            // Reports the token again, this time with the real user id instead of the -1 used
            // before login.
            reportToken(SplashActivity.this, user.getId(), token);
            reportMyApps(user.getId(), AppUtil.getAppPackList(SplashActivity.this));
            startChatService(user);
        } else {
            // Any other code clears the saved sign-in and shows the server's message.
            Preference.signOut(SplashActivity.this);
            Toast.makeText(SplashActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void reportToken(Context c, int uid, String token) {
        // A null token skips the report; an empty one passes this check and is sent.
        if (token != null) {
            // Channel id read as an int from the application's manifest meta-data.
            int extId = AppUtil.getApplicationMetaDataInt(c, "UMENG_CHANNEL");
            String manufacturer = Build.MANUFACTURER;
            // Device name and model joined with one space.
            String deviceModel = Build.DEVICE + " " + Build.MODEL;
            LogUtil.log(Log.ERROR, TAG, extId + " " + manufacturer + " " + deviceModel);
            IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
            // The server's answer is only logged; nothing else depends on it.
            api.saveObject(uid, "Android", token, extId, manufacturer, deviceModel, new IxsazaResultListner() {
                @Override
                public void callBack(IxsazaResult<?> ixsazaResult) {
                    LogUtil.log(Log.DEBUG, TAG, "saveObject" + ixsazaResult.toString());
                    if (ixsazaResult.getCode() == 1) {
                        LogUtil.log(Log.DEBUG, TAG, "reportToken OK");
                    } else {
                        LogUtil.log(Log.DEBUG, TAG, "reportToken Fail");
                    }
                }

                @Override
                public void exception(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    public static void reportMyApps(int uid, String json) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        // Sends the installed-app list as a string; the outcome is only logged and exceptions are
        // reduced to a log line.
        api.compareAppList(uid, json, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> ixsazaResult) {
                if (ixsazaResult.getCode() == 1) {
                    LogUtil.log(Log.DEBUG, TAG, "reportMyApps OK");
                } else {
                    LogUtil.log(Log.DEBUG, TAG, "reportMyApps Fail");
                }
            }

            @Override
            public void exception(Exception e) {
                LogUtil.log(Log.DEBUG, "reportMyApps", "Exception");
            }
        });
    }

    /**
     * Stores each sender's offline messages as local chat messages sent to the signed-in user. A
     * new ChatMessage instance is built for each of a sender's entries. saveMessage gives it a new
     * id on every insert.
     */
    public static void offLineMsg(List<OfflineMsg> msgs, Context context) {
        // One try covers both loops, so an exception on any message stops storing all later ones,
        // while those already saved remain.
        try {
            for (OfflineMsg msg : msgs) {
                User fromUser = new User();
                fromUser.setId(msg.getUid());
                fromUser.setNickname(msg.getNickname());
                fromUser.setAvatar(msg.getUserface());
                // Recipient is the user currently saved in preferences, read once per sender.
                User toUser = Preference.getUser(context);

                for (OfflineMsg.Msg omsg : msg.getMsg()) {
                    ChatMessage message = new ChatMessage();
                    message.setFromUser(fromUser);
                    message.setToUser(toUser);
                    message.setType(omsg.getType());
                    // Only text, image and audio get content; any other type is saved with just
                    // type, status and time.
                    if (omsg.getType().equals("text")) {
                        message.setText(omsg.getMessage());
                    } else if (omsg.getType().equals("image")) {
                        Photo photo = new Photo();
                        photo.setUrl(omsg.getUrl());
                        photo.setWidth(omsg.getWidth());
                        photo.setHeight(omsg.getHeight());
                        message.setPhoto(photo);
                    } else if (omsg.getType().equals("audio")) {
                        Audio audio = new Audio();
                        audio.setUrl(omsg.getUrl());
                        audio.setDuration(omsg.getDuration());
                        message.setAudio(audio);
                    }
                    message.setStatus(1);
                    message.setCreatedTime(omsg.getTime());

                    saveMessage(message, toUser, context);

                    LogUtil.log(Log.DEBUG, "SplashActivity", "ChatMessageId:" + message.getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 广播一条新的聊天消息
     */
    public static void sendBroadcastMessage(ChatMessage chatMessage, Context context) {
        // Only receivers holding ChatService.BROADCAST_PERMISSION get this broadcast; the message
        // travels in the "chat_message" extra.
        Intent intent = new Intent("com.oola.app.oola_broadcast_action_new_message");
        intent.putExtra("chat_message", chatMessage);
        context.sendBroadcast(intent, ChatService.BROADCAST_PERMISSION);
    }

    public static long saveMessage(ChatMessage chatMessage, User toUser, Context context) {
        long id;
        // The chat-message DAO inserts first, and its returned id is set on the message before the
        // second DAO stores it. The second DAO therefore receives the message already carrying
        // that id.
        id = DaoFactory.getChatMessageDao(context).insertMessage(chatMessage, toUser.getId());
        chatMessage.setId(id);
        //message对象存入数据库
        DaoFactory.getMessageDao(context).insertChatMessage(chatMessage, toUser.getId());
        return id;
    }

    private void intentToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    private void initDatabase() {
        // Opening and closing a readable database makes any creation or upgrade work in the helper
        // happen now, before later DAO access.
        DatabaseHelper oola = new DatabaseHelper(this);
        oola.getReadableDatabase();
        oola.close();
    }

    private void startChatService(User user) {
        Intent intent = new Intent(SplashActivity.this, ChatService.class);
        // The chat service receives the logged-in user in the "user" extra together with this
        // start action.
        intent.setAction("com.oola.app.oola_chat_start");
        intent.putExtra("user", user);
        startService(intent);
    }

    private void createShortCut() {
        long firstRun = Preference.getFirstRun(SplashActivity.this);
        // Runs only while the stored first-run time is still 0; saving the current time makes
        // every later run skip the shortcut.
        if (firstRun == 0) {
            Preference.setFirstRun(this, System.currentTimeMillis());

            // Launcher shortcut-install broadcast carrying icon, name and the intent to launch.
            Intent addShortcutIntent = new Intent();
            // 设置动作
            addShortcutIntent
                    .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // 设置图标
            Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
                    R.drawable.ic_launcher);
            addShortcutIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // The shortcut launches SplashActivity as a main launcher intent, so it goes through
            // the splash like the app icon.
            ComponentName componentName = new ComponentName(
                    SplashActivity.this, SplashActivity.class);
            i.setComponent(componentName);
            addShortcutIntent
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
            // 发送广播
            sendBroadcast(addShortcutIntent);
        }
    }

    /**
     * 自定义推送消息，自定义消息样式
     */
    private void initCustomPushNotificationBuilder(final Context context) {
        // Any failure while building the notification style is printed, and onCreate carries on.
        try {
            XGCustomPushNotificationBuilder build = new XGCustomPushNotificationBuilder();
            // Notification sound is the device's current default alarm ringtone.
            build.setSound(RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM)).setDefaults(2).setFlags(24);
            build.setNotificationLargeIcon(R.drawable.ic_launcher);//通知栏大图标
            XGPushManager.setPushNotificationBuilder(this, 12, build);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void showRecordService() {
        Intent intent = new Intent(SplashActivity.this, OolaRecordService.class);
        intent.setAction("show");
        startService(intent);
    }

    private class HandlerExtension extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both callbacks set obj before sending, so toString gives the token, or an empty
            // string after a failed registration.
            if (msg != null) {
                token = msg.obj.toString();
                LogUtil.log(Log.DEBUG, TAG, "===================");
                // The token is reported at once with uid -1, before any login.
                reportToken(SplashActivity.this, -1, token);
                // Auto-login waits for the token so doneSignIn can attach it to the user.
                if (Preference.isSignedIn(SplashActivity.this)) {
                    autoLogin();
                }
            }
        }
    }

    private class InitCountDownTimer extends CountDownTimer {
        public InitCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Opens MainActivity and finishes, then creates the shortcut on first run.
            intentToMain();
            createShortCut(); // 创建快捷方式
        }
    }
}
