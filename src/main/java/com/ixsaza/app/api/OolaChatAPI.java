/*
 * Chat connection contract: connect to host and port, log in, send private messages, report state,
 * disconnect and set a Handler.
 */
package com.ixsaza.app.api;

import android.os.Handler;

public interface OolaChatAPI {

	public void connect(String host, int port);

	public boolean isLogin();

	public boolean isConnected();

	public void login(int uid, String username);

	public void privateMsg(int uid, String from, String to, String msg,
			String deviceToken, int deviceType);

	public void disConnect();

	public void setHandler(Handler handler);

}
