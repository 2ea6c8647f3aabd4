/*
 * Runs a background Android service that keeps a Socket.IO connection to the chat server, logs the
 * current user in, sends text and file messages and receives incoming ones. Intents carry an
 * action and a user or message parcel. connect() builds the socket once and wires its listeners.
 * The connect event calls login(), and a success ack starts a 30-second timeout scan and re-sends
 * pending messages. Outgoing messages stay in sendingMsgMap until the server acks them or the scan
 * fails them after 60 seconds; such a timeout on a live network starts a 10-second heartbeat that
 * reconnects when a ping goes unanswered. Received messages are stored, then broadcast to the
 * foreground UI or shown as a notification.
 */
package com.ixsaza.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPI;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.model.Audio;
import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.util.AppUtil;
import com.ixsaza.app.util.FileUtils;
import com.ixsaza.app.util.ImageUtil;
import com.ixsaza.app.util.LogUtil;
import com.ixsaza.app.util.NetWorkUtil;
import com.ixsaza.app.view.activity.ChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing binds to this service, since onBind returns null, so callers drive it only through
 * startService intents carrying the ACTION_* values. Work arrives on several threads: the main
 * thread for intents and receivers, the socket library's callback threads for listeners and acks,
 * and one scheduler thread for the timers. That is why the connection flags and the socket field
 * are volatile.
 */
public class ChatService extends Service {
    private static final String TAG = "ChatService";

    /**
     * Actions handled by onStartCommand: START and RESTART expect a "user" parcelable extra,
     * SEND_MESSAGE a "chat_message" extra, and STOP reads no extras.
     */
    public static final String ACTION_START = "com.oola.app.oola_chat_start";
    public static final String ACTION_RESTART = "com.oola.app.oola_chat_restart";
    public static final String ACTION_STOP = "com.oola.app.oola_chat_stop";
    public static final String ACTION_SEND_MESSAGE = "com.oola.app.oola_chat_send_message";
    /**
     * Used as the action of the broadcast from sendBroadcastLoginNew and as the filter of this
     * service's own LoginNewBroadCastReceiver, so the service also hears its own login-elsewhere
     * broadcast.
     */
    public static final String ACTION_NEW_LOGIN = "com.oola.app.oola_new_login";

    /**
     * Both broadcasts go out with BROADCAST_PERMISSION and carry the message under "chat_message";
     * the status broadcast adds an int "status" extra.
     */
    public static final String BROADCAST_ACTION_NEW_MESSAGE = "com.oola.app.oola_broadcast_action_new_message";
    public static final String BROADCAST_ACTION_MESSAGE_SEND_STATUS = "com.oola.app.oola_broadcast_action_send_status";
    /** Signature permission (see the manifest) that senders and receivers of the chat broadcasts need. */
    public static final String BROADCAST_PERMISSION = "com.ixsaza.app.permission.MESSAGE";

    /**
     * Value passed back through the server's ack callback for each received privateMsg or file
     * event.
     */
    public static final int MSG_OK = 1;

    private static final String HOST = "203.0.113.10";
    private static final int PORT = 1688;
    // the chat server's address: the system properties ixsaza.chat.host / ixsaza.chat.port, else HOST and PORT
    private static final String CHAT_HOST = System.getProperty("ixsaza.chat.host", HOST);
    /**
     * Integer.getInteger falls back to PORT both when the property is absent and when its value
     * does not parse as an int.
     */
    private static final int CHAT_PORT = Integer.getInteger("ixsaza.chat.port", PORT);

    /**
     * Every notification builds a new builder; the field just keeps the most recent one.
     */
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    private static final int MESSAGE_NOTIFICATION_ID = 1000;

    /**
     * Null until connect() creates it and set back to null by disconnect(), so each use checks for
     * null first.
     */
    private volatile Socket mSocket;
    /**
     * isLogin becomes true only on a login ack with code 1, and is cleared on disconnect events,
     * failed logins and logout. isConnectting stops connect() from starting a second connection
     * while one is in flight; most socket events clear it.
     */
    private volatile boolean isLogin;
    private volatile boolean isConnectting;

    /**
     * User from the last START or RESTART intent. Its id and nickname go into login and every
     * outgoing payload, and received messages are saved under its id.
     */
    private User mUser;
    private PowerManager.WakeLock wakelock;

    /**
     * Heartbeat flag: cleared just before each checkPing emit and set again by the ping ack. A
     * heartbeat tick that still finds it false concludes that no reply came within one 10-second
     * interval.
     */
    private volatile boolean lastPingResp = false;
    /**
     * Messages sent but not yet acknowledged, keyed by message id; putting the same id again
     * replaces the earlier entry. Acks, the scheduler and intents all touch it from different
     * threads.
     */
    private ConcurrentHashMap<Long, ChatMessage> sendingMsgMap = new ConcurrentHashMap<>();
    /**
     * Limits the network receiver registration and the start of the 30-second timer to the first
     * successful login of this service instance.
     */
    private boolean isRegister = false;
    /**
     * One scheduler thread runs both timerTask and checkConnTimerTask; the two futures are kept so
     * each schedule can be cancelled on its own.
     */
    private ScheduledExecutorService timeoutScheduler;
    private volatile ScheduledFuture<?> timerScheduler;
    private volatile ScheduledFuture<?> checkConnScheduler;

    /**
     * Lazily creates the single-thread scheduler and makes a new one if the old one was shut down,
     * so scheduling after a shutdown gets a working executor.
     */
    private ScheduledExecutorService getTimeoutScheduler() {
        if (timeoutScheduler == null || timeoutScheduler.isShutdown()) {
            timeoutScheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return timeoutScheduler;
    }

    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            updateSendingMsgStatus();
        }
    };

    /**
     * Fails every pending message created 60 seconds or more before the scan: each is marked
     * status -1 and removed from the map. For example, a message created at t=0 survives a scan at
     * t=59 s and is failed by any scan at t=60 s or later. Synchronized so it cannot interleave
     * with sendTimeroutMsg.
     */
    private synchronized void updateSendingMsgStatus() {
        List<ChatMessage> timeroutMsg = new ArrayList<>();
        for (Long key : sendingMsgMap.keySet()) {
            ChatMessage msg = sendingMsgMap.get(key);
            // The cutoff is now minus 60 seconds, recomputed for each entry; createdTime has to be
            // epoch milliseconds for this comparison to mean anything.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, -1 * 60);
            long ts = calendar.getTime().getTime();
            if (msg.getCreatedTime() <= ts) {
                timeroutMsg.add(msg);
            }
        }
        LogUtil.log(Log.ERROR, TAG, "消息发送超时检测，超时消息条数 " + timeroutMsg.size());

        // Any running heartbeat is cancelled on each scan and restarted below only when needed, so
        // this method never leaves two heartbeat schedules running.
        if (checkConnScheduler != null && !checkConnScheduler.isCancelled()) {
            checkConnScheduler.cancel(true);
        }
        boolean isAvailable = NetWorkUtil.IsNetworkAvailable(ChatService.this);
        if (!isAvailable) {
            LogUtil.log(Log.ERROR, TAG, "网络不可用, 取消复活");
        }
        // Timed-out messages while the network is up point to a stale link. lastPingResp is primed
        // to true so the first heartbeat tick sends a checkPing instead of reconnecting at once;
        // ticks then run every 10 seconds after a 10-second delay.
        if (timeroutMsg.size() > 0 && isAvailable) {
            lastPingResp = true;
            checkConnScheduler = getTimeoutScheduler().scheduleAtFixedRate(checkConnTimerTask
                    , 10000, 10000, TimeUnit.MILLISECONDS); // 10000 毫秒延时，10000毫秒间隔
            LogUtil.log(Log.ERROR, TAG, "启动消息心跳命令");
        }
        // Removal waits until the scan is done, so the keySet iteration above never sees this
        // thread change the map.
        for (ChatMessage temp : timeroutMsg) {
            sendingMsgMap.remove(temp.getId());
            updateMessageStatus(temp, -1);
        }
    }

    /**
     * Called after each successful login. It first fails anything older than 60 seconds, then
     * takes every message still pending, empties the map and re-sends each one. createdTime is
     * reset to now, so every re-send gets a fresh 60-second window.
     */
    private synchronized void sendTimeroutMsg() {
        updateSendingMsgStatus();
        List<ChatMessage> timeroutMsg = new ArrayList<>();
        for (Long key : sendingMsgMap.keySet()) {
            timeroutMsg.add(sendingMsgMap.get(key));
        }
        // The map must be emptied before re-sending, because sendMessage puts each message back
        // in; emptying it afterwards would lose the re-sent entries.
        sendingMsgMap.clear();
        for (ChatMessage temp : timeroutMsg) {
            temp.setCreatedTime(System.currentTimeMillis());
            sendMessage(temp);
        }
    }

    /**
     * Registers the login-elsewhere receiver and takes a partial wake lock. The lock keeps the CPU
     * running until onDestroy releases it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.log(Log.DEBUG, TAG, "onCreate");

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        registerLoginNewReceiver();
        if (wakelock != null) {
            wakelock.release();
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mywakelock");
        wakelock.acquire();

    }

    /**
     * Dispatches on the intent action. The system passes a null intent when it restarts a sticky
     * service it had killed; that case stops the service. The inherited return value is
     * START_STICKY on current targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(Log.DEBUG, TAG, "onStartCommand");
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ChatService.ACTION_START)) {
                    LogUtil.log(Log.ERROR, TAG, "onStartCommand:ACTION_START");
                    // START, RESTART and SEND_MESSAGE all read getExtras() without a null check,
                    // so these intents must carry an extras bundle.
                    mUser = intent.getExtras().getParcelable("user");
                    startConnChatSrv();
                } else if (action.equals(ChatService.ACTION_RESTART)) {
                    LogUtil.log(Log.ERROR, TAG, "onStartCommand:ACTION_RESTART");
                    mUser = intent.getExtras().getParcelable("user");
                    // RESTART reuses an idle socket by reconnecting it with isLogin cleared, so
                    // the connect event logs in again. Otherwise connect() builds the socket if
                    // needed and skips connecting when a connection is already up or in progress.
                    if (mSocket != null && !mSocket.connected() && !isConnectting) {
                        isLogin = false;
                        mSocket.connect();
                    } else {
                        connect();
                    }
                } else if (action.equals(ChatService.ACTION_SEND_MESSAGE)) {
                    ChatMessage message = intent.getExtras().getParcelable("chat_message");
                    sendMessage(message);
                } else if (action.equals(ChatService.ACTION_STOP)) {
                    logout();
                }
            }
        } else {
            LogUtil.log(Log.ERROR, TAG, "===============onStartCommand=======================");
            if (mSocket != null) {
                LogUtil.log(Log.ERROR, TAG, "===============mSocket=======================");
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects only when a user whose id is not -1 is known; otherwise the service stops. login()
     * also needs an id above 0. Intents, the network receiver, the heartbeat and failed sends all
     * come here to restore the link.
     */
    private void startConnChatSrv() {
        LogUtil.log(Log.ERROR, TAG, "ACTION_START");
        if (mUser != null && mUser.getId() != -1) {
            LogUtil.log(Log.ERROR, TAG, "连接聊天服务器");
            connect();
        } else {
            LogUtil.log(Log.ERROR, TAG, "聊天服务退出");
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Teardown order: socket, both receivers, both timers, then the scheduler itself, the pending
     * map and finally the wake lock.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
        // The network receiver is registered only after the first successful login; the null check
        // inside covers a service that never logged in.
        unRegisterNetWorkStatusReceiver();
        unRegisterLoginNewReceiver();
        if (timerScheduler != null && !timerScheduler.isCancelled()) {
            timerScheduler.cancel(true);
        }
        if (checkConnScheduler != null && !checkConnScheduler.isCancelled()) {
            checkConnScheduler.cancel(true);
        }
        getTimeoutScheduler().shutdown();
        sendingMsgMap.clear();
        if (wakelock != null) {
            wakelock.release();
        }
        LogUtil.log(Log.DEBUG, TAG, "onDestroy");
    }

    /**
     * Heartbeat tick. It reconnects when the user is not logged in, when the socket is
     * disconnected, or when the previous checkPing got no reply. Otherwise it clears lastPingResp
     * and emits checkPing, whose ack sets the flag again and cancels this schedule. A healthy link
     * therefore ends the heartbeat after one round trip, and a silent one is reconnected on the
     * next tick.
     */
    private Runnable checkConnTimerTask = new Runnable() {
        public void run() {
            if (!isLogin && mSocket != null) {
                // Disconnecting first and clearing isConnectting lets connect() see the socket as
                // idle and call mSocket.connect() again.
                mSocket.disconnect();
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "没有登录，开始复活");
            } else if (mSocket != null && !mSocket.connected()) {
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "连接断开，开始复活");
            } else if (!lastPingResp) {
                isConnectting = false;
                mSocket.disconnect();
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "连接没有收到心跳，开始复活");
            } else {
                lastPingResp = false;
                mSocket.emit("checkPing", null, new Ack() {

                    @Override
                    public void call(Object... objects) {
                        LogUtil.log(Log.ERROR, TAG, "收到心跳包回复");
                        lastPingResp = true;
                        if (checkConnScheduler != null && !checkConnScheduler.isCancelled()) {
                            checkConnScheduler.cancel(true);
                        }
                    }
                });
            }
        }
    };

    /**
     * Creates the socket and registers its listeners only when mSocket is null, then starts a
     * connection unless one is live or in progress. Synchronized with login() because intents,
     * receivers and the scheduler can all call it. Exceptions from creating or connecting the
     * socket are only logged.
     */
    private synchronized void connect() {
        try {

            if (mSocket == null) {
                LogUtil.log(Log.ERROR, TAG, "==============================初始化Socket");
                isLogin = false;
                IO.Options opts = new IO.Options();
                // forceNew gives this service its own connection manager instead of a cached one
                // for the same URL. The 5000 ms timeout bounds each connect attempt and raises
                // EVENT_CONNECT_TIMEOUT when it runs out.
                opts.forceNew = true;
                opts.timeout = 5000;
                mSocket = IO.socket("http://" + CHAT_HOST + ":" + CHAT_PORT, opts);
                mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        // Every connect or reconnect logs in again unless already logged in, and
                        // EVENT_DISCONNECT clears isLogin, so a reconnect normally triggers a
                        // fresh login.
                        isConnectting = false;
                        LogUtil.log(Log.ERROR, TAG, "EVENT_CONNECT");
                        if (!isLogin) {
                            login();
                        }
                    }
                }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        isConnectting = false;
                        LogUtil.log(Log.ERROR, TAG, "EVENT_ERROR");
                    }
                }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        isConnectting = false;
                        LogUtil.log(Log.ERROR, TAG, "EVENT_CONNECT_TIMEOUT");
                    }
                }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        isConnectting = false;
                        LogUtil.log(Log.ERROR, TAG, "EVENT_DISCONNECT");
                        isLogin = false;
                    }
                }).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        isConnectting = true;
                        LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECTING");
                    }
                }).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        isConnectting = false;
                        LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECT");
                    }
                }).on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        isConnectting = false;
                        LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECT_ERROR");
                    }
                }).on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        isConnectting = false;
                        LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECT_FAILED");
                    }
                }).on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        isConnectting = false;
                        LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECT_ATTEMPT");
                    }
                }).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        isConnectting = true;
                        LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECTING");
                    }
                }).on("privateMsg", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        LogUtil.log(Log.ERROR, TAG, args[0].toString());
                        if (args[0] instanceof JSONObject) {
                            JSONObject result = (JSONObject) args[0];
                            try {
                                ChatMessage message = new ChatMessage();
                                User fromUser = new User();
                                fromUser.setId(result.getInt("fromid"));
                                fromUser.setNickname(result.getString("from"));

                                User user = DaoFactory.getUserDao(ChatService.this).getUserByUserId(fromUser.getId());
                                if (user != null) {
                                    fromUser.setAvatar(user.getAvatar());
                                }

                                message.setFromUser(fromUser);
                                message.setToUser(mUser);
                                message.setType(0);
                                message.setText(result.getString("message"));
                                message.setCreatedTime(result.getLong("time"));
                                message.setStatus(1);
                                saveMessage(message);
                                LogUtil.log(Log.DEBUG, TAG, "当前用户id:" + mUser.getId());
                                LogUtil.log(Log.DEBUG, TAG, "发来消息的人的id:" + message.getFromUser().getId());
                                if (AppUtil.isTopRun(ChatService.this)) {
                                    sendBroadcastMessage(message);
                                } else {
                                    showNotificationMessage(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.log(Log.DEBUG, TAG, "error:" + e.getMessage());
                            }
                        } else {
                            LogUtil.log(Log.DEBUG, TAG, "error:" + args[0].toString());
                        }

                        // The ack runs whether or not parsing succeeded, so the server counts the
                        // message as delivered either way.
                        if (args[1] instanceof Ack) {
                            Ack ack = (Ack) args[1];
                            ack.call(MSG_OK);
                        }
                    }
                }).on("cmd", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        disconnect();
                        Preference.signOut(ChatService.this);
                        sendBroadcastLoginNew();
                        stopSelf();
                    }
                }).on("file", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        if (args[0] instanceof JSONObject) {
                            JSONObject result = (JSONObject) args[0];
                            LogUtil.log(Log.DEBUG, TAG, result.toString());
                            try {
                                ChatMessage message = new ChatMessage();
                                User fromUser = new User();
                                fromUser.setId(result.getInt("fromid"));
                                fromUser.setNickname(result.getString("from"));

                                User user = DaoFactory.getUserDao(ChatService.this).getUserByUserId(fromUser.getId());
                                if (user != null) {
                                    fromUser.setAvatar(user.getAvatar());
                                }

                                message.setFromUser(fromUser);
                                message.setToUser(mUser);
                                message.setStatus(1);
                                message.setCreatedTime(result.getLong("time"));

                                String type = result.getString("type");
                                String ext = result.getString("ext");
                                String bufferStr = result.getString("buffer");
                                byte[] buffer = Base64.decode(bufferStr, Base64.DEFAULT);
                                File file = writeFile(buffer, ext);
                                if (file == null) {
                                    throw new JSONException("received file not saved");
                                }
                                if (type.equals("image")) {
                                    Photo photo = new Photo();
                                    photo.setThumbPath(file.getAbsolutePath());
                                    // Dimensions come from the payload when present. Otherwise the
                                    // saved file is decoded with inJustDecodeBounds, which reads
                                    // only the header to fill outWidth and outHeight without
                                    // loading any pixels.
                                    try {
                                        photo.setWidth(result.getInt("width"));
                                        photo.setHeight(result.getInt("height"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        try {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                            photo.setWidth(options.outWidth);
                                            photo.setHeight(options.outHeight);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    message.setType(2);
                                    message.setPhoto(photo);
                                } else if (type.equals("audio")) {
                                    Audio audio = new Audio();
                                    audio.setDuration(result.getInt("duration"));
                                    audio.setPath(file.getAbsolutePath());
                                    message.setType(1);
                                    message.setAudio(audio);
                                }

                                saveMessage(message);
                                LogUtil.log(Log.DEBUG, TAG, "ChatMessageId:" + message.getId());
                                if (AppUtil.isTopRun(ChatService.this)) {
                                    sendBroadcastMessage(message);
                                } else {
                                    showNotificationMessage(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtil.log(Log.DEBUG, TAG, "error:" + e.getMessage());
                            }

                            // Here the ack runs only when args[0] was a JSON object, including
                            // after a parse or write failure.
                            if (args[1] instanceof Ack) {
                                Ack ack = (Ack) args[1];
                                ack.call(MSG_OK);
                            }
                        } else {
                            LogUtil.log(Log.DEBUG, TAG, "error:" + args[0].toString());
                        }
                    }
                });
            }

            LogUtil.log(Log.ERROR, TAG, "聊天连接状态" + mSocket.connected());
            LogUtil.log(Log.ERROR, TAG, "聊天连接中状态" + isConnectting);
            // isConnectting is set before connect() so a second call that arrives before any
            // socket event skips connecting; socket events clear it again.
            if (!mSocket.connected() && !isConnectting) {
                LogUtil.log(Log.ERROR, TAG, "开始连接聊天服务器中");
                isConnectting = true;
                mSocket.connect();
            } else {
                LogUtil.log(Log.ERROR, TAG, "服务器在连接或者在连接中，过滤掉");
            }
        } catch (Exception e) {
            LogUtil.log(Log.DEBUG, TAG, "socket io conn fail");
        }
    }

    /**
     * Writes the bytes to a file named by the current epoch milliseconds followed by ext; for
     * example, ts 1000 and ext ".jpg" give "1000.jpg" in getFilesDir(). ext comes from the server
     * payload, so the joined name is checked to resolve inside that directory. Returns null when
     * opening or writing fails.
     */
    private File writeFile(byte[] bytes, String ext) {
        File dir = getFilesDir();
        long ts = System.currentTimeMillis();
        File file = new File(dir, ts + ext);
        if (!isInsideDir(dir, file)) {
            return new File(dir, String.valueOf(ts));
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
        } catch (Exception e) {
            LogUtil.log(Log.ERROR, TAG, "write file fail " + e.getMessage());
            return null;
        } finally {
            // closeQuietly runs on both success and failure; the null return from the catch block
            // still passes through this finally.
            FileUtils.closeQuietly(fos);
        }
        return file;
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links, and requires the
     * file's path to start with the directory path plus a separator. That separator also rules out
     * a sibling such as "files2" matching "files". For example, ext "/../../x" resolves above the
     * directory and returns false. An IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cancels the heartbeat, disconnects and drops the socket, so the next connect() builds a new
     * socket with fresh listeners.
     */
    private void disconnect() {
        LogUtil.log(Log.ERROR, TAG, "==============================进入断开");
        if (mSocket != null) {
            if (checkConnScheduler != null && !checkConnScheduler.isCancelled()) {
                checkConnScheduler.cancel(true);
            }
            mSocket.disconnect();
            mSocket = null;
            LogUtil.log(Log.ERROR, TAG, "==============================断开完成");
        } else {
            LogUtil.log(Log.ERROR, TAG, "==============================已经断开");
        }
    }

    /**
     * Emits login with the user id, nickname and devicetype 0, but only when the socket is
     * connected and the id is positive. The ack's first value is the result: 1 marks the session
     * logged in and re-sends pending messages; any other code leaves isLogin false.
     */
    private synchronized void login() {
        if (mSocket == null || !mSocket.connected() || mUser == null || mUser.getId() <= 0) {
            LogUtil.log(Log.DEBUG, TAG, "login socket io not connect");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("userid", mUser.getId());
            json.put("username", mUser.getNickname());
            json.put("devicetype", 0);
            LogUtil.log(Log.ERROR, TAG, json.toString());
            mSocket.emit("login", json, new Ack() {
                @Override
                public void call(Object... objects) {
                    LogUtil.log(Log.ERROR, TAG, objects.length + "");
                    if (objects.length >= 1) {
                        int code = (Integer) objects[0];
                        switch (code) {
                            case 0:
                            default:
                                isLogin = false;
                                break;
                            case 1:
                                isLogin = true;
                                if (!isRegister) {
                                    isRegister = true;
                                    registerNetWorkStatusReceiver();
                                    // On the first success only, any old timers are cancelled
                                    // before the 30-second scan is scheduled, so a single scan
                                    // schedule exists. lastPingResp is primed so a later heartbeat
                                    // starts by pinging.
                                    if (timerScheduler != null && !timerScheduler.isCancelled()) {
                                        timerScheduler.cancel(true);
                                    }
                                    if (checkConnScheduler != null && !checkConnScheduler.isCancelled()) {
                                        checkConnScheduler.cancel(true);
                                    }
                                    lastPingResp = true;
                                    timerScheduler = getTimeoutScheduler().scheduleAtFixedRate(timerTask
                                            , 10000, 30000, TimeUnit.MILLISECONDS); // 10000 毫秒延时，30000毫秒间隔
                                }
                                sendTimeroutMsg();
                                break;
                        }
                    }
                }
            });
            LogUtil.log(Log.DEBUG, TAG, "login send");
        } catch (Exception e) {
            LogUtil.log(Log.DEBUG, TAG, "login json fail");
        }
    }


    private void loginOut(int uid) {
        IxsazaAPI api = IxsazaAPIHttpImpl.getInstance();
        api.loginOut(uid, new IxsazaResultListner() {
            @Override
            public void callBack(IxsazaResult<?> result) {

            }

            @Override
            public void exception(Exception e) {

            }
        });
    }

    /**
     * When connected, waits for the server's logout ack before clearing isLogin, dropping the
     * socket and stopping. Otherwise it stops at once. onDestroy then releases the receivers,
     * timers and wake lock.
     */
    private void logout() {
        if (mSocket != null && mSocket.connected()) {
            mSocket.emit("logout", null, new Ack() {
                @Override
                public void call(Object... objects) {
                    isLogin = false;
                    disconnect();
                    stopSelf();
                }
            });
            LogUtil.log(Log.DEBUG, TAG, "logout send");
        } else {
            stopSelf();
            LogUtil.log(Log.DEBUG, TAG, "logout socket io not connect");
        }
    }

    /**
     * 发送消息
     *
     * @param message
     */
    private void sendMessage(ChatMessage message) {
        // Each message is recorded as pending before any send attempt, including one rejected at
        // once because the link is down. Until an ack arrives it is either failed by the 60-second
        // scan or re-sent after the next login. Type 0 goes out as text, types 1 and 2 as files;
        // any other type stays in the map unsent.
        sendingMsgMap.put(message.getId(), message);
        switch (message.getType()) {
            case 0:
                sendTxtMessage(message);
                break;
            case 1:
            case 2:
                sendFileMessage(message);
                break;
            default:

                break;
        }
    }

    /**
     * 发送文本消息
     *
     * @param message
     */
    private void sendTxtMessage(final ChatMessage message) {
        LogUtil.log(Log.ERROR, TAG, "Send Txt Message Start");
        // Without a logged-in, connected socket, the message is marked failed (-1) right away and
        // a reconnect starts. It stays in sendingMsgMap, so the re-send after login can still
        // deliver it.
        if (!isLogin || mSocket == null || !mSocket.connected()) {
            updateMessageStatus(message, -1);
            LogUtil.log(Log.ERROR, TAG, "发送消息失败，状态 isLogin = " + isLogin + " socketConn = " + (mSocket == null ? false : mSocket.connected()));
            if (!isLogin && mSocket != null) {
                mSocket.disconnect();
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "客户端主动断开连接,开始复活");
            } else if (mSocket != null && !mSocket.connected()) {
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "客户端主动断开连接,开始复活");
            }
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("fromid", mUser.getId());
            json.put("from", mUser.getNickname());
            json.put("to", message.getToUser().getNickname());
            json.put("toid", message.getToUser().getId());
            json.put("message", message.getText());
            // Ack codes 1 and -1 both mark the text as sent (status 1); the log treats -1 as the
            // recipient being offline. Any other code marks it failed. The entry leaves the
            // pending map only when the ack carries at least one value.
            mSocket.emit("privateMsg", json, new Ack() {
                @Override
                public void call(Object... objects) {
                    LogUtil.log(Log.ERROR, TAG, "privateMsg ack " + objects.length);
                    if (objects.length >= 1) {
                        if (((Integer) objects[0]) == 1) {
                            updateMessageStatus(message, 1);
                            LogUtil.log(Log.ERROR, TAG, "消息发送成功");
                        } else if (((Integer) objects[0]) == -1) {
                            updateMessageStatus(message, 1);
                            LogUtil.log(Log.ERROR, TAG, "对方不在线，发送离线文字");
                        } else {
                            updateMessageStatus(message, -1);
                            LogUtil.log(Log.ERROR, TAG, "服务器返回，消息发送失败");
                        }
                        sendingMsgMap.remove(message.getId());
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.log(Log.ERROR, TAG, "消息发送失败,异常信息" + e.getMessage());
            updateMessageStatus(message, -1);
            LogUtil.log(Log.DEBUG, TAG, "privateMsg json fail");
        }
    }

    /**
     * 发送文件消息
     *
     * @param message
     */
    private void sendFileMessage(final ChatMessage message) {
        // Builds a file payload. Audio sends the recorded file with its duration. An image without
        // a thumbnail path is first compressed from its original into a new .jpg under the files
        // directory, and that path becomes the thumbnail. The file is then base64-encoded whole
        // and sent with its extension and size.
        if (!isLogin || mSocket == null || !mSocket.connected()) {
            updateMessageStatus(message, -1);
            LogUtil.log(Log.ERROR, TAG, "发送消息失败，状态 isLogin = " + isLogin + " socketConn = " + (mSocket == null ? false : mSocket.connected()));
            if (!isLogin && mSocket != null) {
                mSocket.disconnect();
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "客户端主动断开连接,开始复活");
            } else if (mSocket != null && !mSocket.connected()) {
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "客户端主动断开连接,开始复活");
            }
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("fromid", mUser.getId());
            json.put("from", mUser.getNickname());
            json.put("to", message.getToUser().getNickname());
            json.put("toid", message.getToUser().getId());
            String type = "image";
            String filePath = null;
            int msgType = message.getType();
            switch (msgType) {
                case 1:
                    type = "audio";
                    json.put("duration", message.getAudio().getDuration());
                    filePath = message.getAudio().getPath();
                    break;
                case 2:
                    type = "image";
                    if (message.getPhoto().getThumbPath() == null) {
                        String photoPath = getFilesDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                        File f = ImageUtil.getCompressImage(message.getPhoto().getOriginalPath(), photoPath, ChatService.this);
                        // A compressed file that is missing or empty is deleted and filePath stays
                        // null, so the message is marked failed below.
                        if (f.exists() && f.length() > 0) {
                            filePath = f.getAbsolutePath();
                        } else {
                            try {
                                f.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        filePath = message.getPhoto().getThumbPath();
                    }
                    break;
                default:

                    break;
            }
            if (filePath != null) {
                File sendFile = new File(filePath);
                if (msgType == 2) {
                    message.getPhoto().setThumbPath(filePath);
                    // Width and height come from the file header; the finally block puts them into
                    // the JSON even when decoding throws, falling back to whatever the Photo
                    // already held.
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);
                        message.getPhoto().setWidth(options.outWidth);
                        message.getPhoto().setHeight(options.outHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        json.put("width", message.getPhoto().getWidth());
                        json.put("height", message.getPhoto().getHeight());
                    }
                }

                // The whole file is read into memory, and base64 adds about a third (3 bytes
                // become 4 characters). Base64.DEFAULT also breaks lines every 76 characters,
                // which Base64.decode on the receiving side accepts.
                byte[] buffer = FileUtils.readFile(sendFile);

                String bufferStr = Base64.encodeToString(buffer, 0, buffer.length, Base64.DEFAULT);
                json.put("type", type);
                json.put("buffer", bufferStr);
                json.put("ext", FileUtils.getExtension(filePath));
                json.put("size", sendFile.length());
                // Unlike text, an ack of -1 marks a file message failed; only 1 marks it sent.
                mSocket.emit("file", json, new Ack() {
                    @Override
                    public void call(Object... objects) {
                        LogUtil.log(Log.DEBUG, TAG, "file ack " + objects.length);
                        if (objects.length >= 1) {
                            if (((Integer) objects[0]) == 1) {
                                updateMessageStatus(message, 1);
                            } else if (((Integer) objects[0]) == -1) {
                                updateMessageStatus(message, -1);
                                LogUtil.log(Log.DEBUG, TAG, "对方不在线，无法发送图片或语音");
                            } else {
                                updateMessageStatus(message, -1);
                            }
                            sendingMsgMap.remove(message.getId());
                        }
                    }
                });
            } else {
                updateMessageStatus(message, -1);
                LogUtil.log(Log.DEBUG, TAG, "message file not exist");
            }
        } catch (Exception e) {
            updateMessageStatus(message, -1);
            LogUtil.log(Log.DEBUG, TAG, "privateMsg json fail");
        }

    }

    /**
     * 保存消息
     *
     * @param chatMessage
     */
    private long saveMessage(ChatMessage chatMessage) {
        // Inserts into the chat message table under the current user, stores the returned row id
        // in the message, then records it in the message list table, so the second insert sees the
        // new id.
        long id = DaoFactory.getChatMessageDao(this).insertMessage(chatMessage, mUser.getId());
        chatMessage.setId(id);
        DaoFactory.getMessageDao(this).insertChatMessage(chatMessage, mUser.getId());
        return id;
    }

    /**
     * 修改消息状态
     */
    private void updateMessageStatus(ChatMessage chatMessage, int status) {
        // Updates both tables, then broadcasts the new status. In this service, status 1 marks a
        // message as sent or received and -1 as failed.
        DaoFactory.getChatMessageDao(this).updateMessageStatus(chatMessage, status);
        DaoFactory.getMessageDao(this).updateChatMessageStatus(chatMessage, status);
        sendBroadcastMessageStatus(chatMessage, status);
    }

    /**
     * 发送广播消息
     *
     * @param chatMessage
     */
    private void sendBroadcastMessage(ChatMessage chatMessage) {
        // Only receivers holding BROADCAST_PERMISSION get this broadcast.
        Intent intent = new Intent(BROADCAST_ACTION_NEW_MESSAGE);
        intent.putExtra("chat_message", chatMessage);
        sendBroadcast(intent, BROADCAST_PERMISSION);
    }

    /**
     * 发送消息状态广播
     *
     * @param chatMessage
     * @param status
     */
    private void sendBroadcastMessageStatus(ChatMessage chatMessage, int status) {
        Intent intent = new Intent(BROADCAST_ACTION_MESSAGE_SEND_STATUS);
        intent.putExtra("chat_message", chatMessage);
        intent.putExtra("status", status);
        sendBroadcast(intent, BROADCAST_PERMISSION);
    }

    /**
     * 发送其它地点登录广播
     */
    private void sendBroadcastLoginNew() {
        Intent intent = new Intent(ACTION_NEW_LOGIN);
        sendBroadcast(intent, BROADCAST_PERMISSION);
    }

    /**
     * Convert byte[] to hex
     * string.这里我们可以将byte转换成int，然后利用Integer.toHexString(int)来转换成16进制字符串。
     *
     * @param src byte[] data
     * @return hex string
     */
    public static String bytesToHexString(byte[] src) {
        // Produces two lowercase hex digits per byte, padding a single digit with a leading 0;
        // {0x0A, 0xFF} gives "0aff". Null or zero-length input returns null.
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString gives
            // "ff" instead of "ffffffff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    private void showNotificationUpload() {
    }

    /**
     * 接收到新消息时显示消息通知
     *
     * @param message
     */
    private void showNotificationMessage(ChatMessage message) {
        // The sender's id serves as both the notification id and the PendingIntent request code.
        // New messages from one sender replace that sender's notification, and FLAG_UPDATE_CURRENT
        // refreshes its extras; different senders get separate notifications. Tapping one opens
        // ChatActivity with the sender as the "user" extra.
        LogUtil.log(Log.ERROR, TAG, "showNotificationMessage");
        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chatIntent.putExtra("user", message.getFromUser());
        PendingIntent chatPendIntent = PendingIntent.getActivity(this, message.getFromUser().getId(), chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String messageText = "";
        switch (message.getType()) {
            case 0:
                messageText = message.getText();
                break;
            case 1:
                messageText = getString(R.string.message_audio);
                break;
            case 2:
                messageText = getString(R.string.message_photo);
                break;
            default:

                break;
        }
        // When more than one message is unread, the count is prefixed; 3 unread gives "[3条]"
        // before "nickname:text".
        int unreadCount = DaoFactory.getMessageDao(this).getUnreadCountForUser(mUser.getId(), message.getFromUser().getId());

        String notifyMessage;
        if (unreadCount > 1) {
            notifyMessage = "[" + unreadCount + "条]" + message.getFromUser().getNickname() + ":" + messageText;
        } else {
            notifyMessage = message.getFromUser().getNickname() + ":" + messageText;
        }

        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(message.getFromUser().getNickname())
                .setContentText(notifyMessage)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(chatPendIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);
        Notification notification = mNotificationBuilder.build();
        mNotificationManager.notify(message.getFromUser().getId(), notification);
    }

    /**
     * Posts a notification under the fixed id 100011, so each call replaces the previous one.
     */
    private void showNotificationEvent(String event) {
        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setTicker(event)
                .setContentTitle("ChatService Socket Event")
                .setContentText(event)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        Notification notification = mNotificationBuilder.build();
        mNotificationManager.notify(100011, notification);
    }

    private NetWorkStatusBroadCastReceiver mNetWorkStatusReceiver;

    /**
     * Registered after the first successful login; both airplane-mode and connectivity changes are
     * routed to NetWorkStatusBroadCastReceiver.
     */
    private void registerNetWorkStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetWorkStatusReceiver = new NetWorkStatusBroadCastReceiver();
        registerReceiver(mNetWorkStatusReceiver, intentFilter);
    }


    private void unRegisterNetWorkStatusReceiver() {
        if (mNetWorkStatusReceiver != null) {
            unregisterReceiver(mNetWorkStatusReceiver);
        }
    }


    private LoginNewBroadCastReceiver mLoginNewReceiver;

    /**
     * Registered with BROADCAST_PERMISSION, so only senders holding that permission can deliver
     * ACTION_NEW_LOGIN here.
     */
    private void registerLoginNewReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NEW_LOGIN);
        mLoginNewReceiver = new LoginNewBroadCastReceiver();
        registerReceiver(mLoginNewReceiver, intentFilter, BROADCAST_PERMISSION, null);
    }


    private void unRegisterLoginNewReceiver() {
        if (mLoginNewReceiver != null) {
            unregisterReceiver(mLoginNewReceiver);
        }
    }

    private class NetWorkStatusBroadCastReceiver extends BroadcastReceiver {
        /**
         * With an active, connected network it tries to connect; connect() skips if a connection
         * is already up or in progress. With no active network the socket is disconnected but
         * kept, so a later connect() reuses it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                LogUtil.log(Log.ERROR, TAG, "有网络连接");
                if (networkInfo.isConnected()) {
                    startConnChatSrv();
                } else {
                    LogUtil.log(Log.ERROR, TAG, "===有网络连接====");
                }
            } else {
                LogUtil.log(Log.ERROR, TAG, "无网络连接");
                if (mSocket != null) {
                    LogUtil.log(Log.ERROR, TAG, "客户端主动断开连接");
                    mSocket.disconnect();
                }
            }
        }

    }

    private class LoginNewBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the service and shows a long toast telling the user the account signed in on
            // another device.
            if (intent.getAction().equals(ACTION_NEW_LOGIN)) {
                ChatService.this.stopSelf();
                Toast.makeText(ChatService.this, "你的账号在另一个设备上登录，你被迫退出登录!", Toast.LENGTH_LONG).show();
            }

        }
    }
}
