/*
 * Keeps one process-wide Socket.IO client for private chat. connect must come first: it builds the
 * socket, registers listeners and starts connecting. The connect listener sets isConnOk and
 * replays login with the last uid and username, so a user logged in once is signed in again after
 * each reconnect. login and privateMsg emit only while isConnOk is set and otherwise just log;
 * incoming privateMsg events go to the Handler from setHandler.
 */
package com.ixsaza.app.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.ixsaza.app.IxsazaApplication;
import com.ixsaza.app.util.LogUtil;

import org.json.JSONObject;

public class OolaChatAPISocketIoImpl implements OolaChatAPI {
	private Context mContext;
	private String host;
	private int port;
	private Socket socket;
	private Handler mHandler;
	/**
	 * Written from socket callbacks and read by callers on other threads, so volatile makes each
	 * write visible.
	 */
	private volatile boolean isConnOk = false;
	private volatile boolean isLogin = false;

	/**
	 * -1 means no user stored; the connect listener replays login only when uid is not -1 and
	 * username is non-null.
	 */
	private int uid = -1;
	private String username;

	private OolaChatAPISocketIoImpl() {
		mContext = IxsazaApplication.getAppContext();
	}

	private static OolaChatAPISocketIoImpl instance;

	public static OolaChatAPISocketIoImpl getInstance() {
		if (instance == null) {
			synchronized (OolaChatAPISocketIoImpl.class) {
				if (instance == null) {
					instance = new OolaChatAPISocketIoImpl();
				}
			}
		}
		return instance;
	}

	@Override
	public void connect(String host, int port) {
		this.host = host;
		this.port = port;
		try {
			socket = IO.socket("http://" + this.host + ":" + this.port);
			socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					isConnOk = true;
					// log back in after a (re)connect if a user was set before
					if (uid != -1 && username != null) {
						login(uid, username);
					}
				}
			}).on("error", new Emitter.Listener() {

				@Override
				public void call(final Object... args) {
					isConnOk = false;
				}
			}).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					isConnOk = false;
				}
			}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					isConnOk = false;
					isLogin = false;
				}
			}).on("privateMsg", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					if (mHandler != null) {
						Message message = mHandler.obtainMessage();
						message.obj = args[0];
						message.sendToTarget();
					}
				}
			});
			// Connecting is asynchronous: isConnOk stays false until the connect listener runs, so
			// login or privateMsg called right afterwards only log.
			socket.connect();
		} catch (Exception e) {
			// Reached when IO.socket rejects the URL; socket keeps its earlier value and isConnOk
			// is unchanged.
			LogUtil.log(3, "OolaChatAPISocketIoImpl",
					"socket io conn fail");
		}
	}

	@Override
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public void disConnect() {
		// The disconnect call is skipped when not connected, but isConnOk is cleared either way;
		// isLogin is cleared only by the disconnect listener.
		if (isConnOk && socket != null) {
			socket.disconnect();
		}
		isConnOk = false;
	}

	@Override
	public void login(int uid, String username) {
		// Stored before the connection check, so a call made while offline still takes effect when
		// the connect listener replays it.
		this.uid = uid;
		this.username = username;
		if (isConnOk && socket != null) {
			JSONObject param = new JSONObject();
			try {
				// Both fields carry username; uid is not sent.
				param.put("userid", username);
				param.put("username", username);
			} catch (Exception e) {
				LogUtil.log(3, "OolaChatAPISocketIoImpl",
						"login json fail");
			}
			socket.emit("login", param, new Ack() {

				@Override
				public void call(Object... args) {
					// the server acks 1 for a signed-in user
					isLogin = args.length > 0 && Integer.valueOf(1).equals(args[0]);
				}
			});
		} else {
			LogUtil.log(3, "OolaChatAPISocketIoImpl",
					"login socket io not connect");
		}
	}

	@Override
	public void privateMsg(int uid, String from, String to, String msg,
			String deviceToken, int deviceType) {
		if (isConnOk && socket != null) {
			JSONObject param = new JSONObject();
			try {
				param.put("userid", from);
				param.put("from", from);
				param.put("to", to);
				param.put("message", msg);
				param.put("devicetoken", deviceToken);
				param.put("devicetype", deviceType);
			} catch (Exception e) {
				LogUtil.log(3, "OolaChatAPISocketIoImpl",
						"privateMsg json fail");
			}
			socket.emit("privateMsg", param);
		} else {
			LogUtil.log(3, "OolaChatAPISocketIoImpl",
					"privateMsg socket io not connect");
		}
	}

	@Override
	public boolean isLogin() {
		return isLogin;
	}

	@Override
	public boolean isConnected() {
		return isConnOk;
	}

}
