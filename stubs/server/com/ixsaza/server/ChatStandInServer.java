// Stand-in for the app's chat server (socket.io, ChatService's HOST:PORT), for tests. Hands on to
// netty-socketio for socket.io. Loopback only.
package com.ixsaza.server;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Events: "login" {userid, username} (ack 1; an earlier socket of the same user gets "cmd", the
 * new-login kick), "privateMsg" {fromid, from, toid|to, message} and "file" {fromid, from, toid|to,
 * type, ext, buffer (Base64), width, height, duration}: handed to the signed-in recipient with an
 * ack request, the sender's ack 1; to a recipient not signed in the sender's ack is -1 and only a
 * text is kept (the app leaves a photo or voice unsent). "checkPing" and "logout" are acked.
 * Kept messages leave through {@link #takeOfflineMessages(int)}, shaped as the sign-in answer's
 * "message" list.
 */
public class ChatStandInServer {

    private static final String KEY = ChatStandInServer.class.getName();

    private static SocketIOServer server;

    /** signed-in sockets by user key (the userid the client logged in with) */
    private static final Map<String, SocketIOClient> online = new ConcurrentHashMap<>();
    /**
     * Kept messages by recipient key. Held in the system properties, as the started flag is, so
     * that every class loader (Robolectric's sandboxes, StandInServer's sign-in) sees the same.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<Map<String, Object>>> offline() {
        synchronized (System.getProperties()) {
            Object o = System.getProperties().get(KEY + ".offline");
            if (o == null) {
                o = new ConcurrentHashMap<String, List<Map<String, Object>>>();
                System.getProperties().put(KEY + ".offline", o);
            }
            return (Map<String, List<Map<String, Object>>>) o;
        }
    }

    /** Starts the server once per JVM, on 127.0.0.1 (port ixsaza.chat.port, else 1688). */
    public static void start() throws Exception {
        // putIfAbsent is atomic without holding the properties' lock, which netty's threads may need
        if (System.getProperties().putIfAbsent(KEY, "started") == null) {
            serve();
        }
    }

    private static void serve() throws Exception {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(Integer.getInteger("ixsaza.chat.port", 1688));
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("login", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                String key = String.valueOf(data.get("userid"));
                SocketIOClient old = online.put(key, client);
                if (old != null && !old.getSessionId().equals(client.getSessionId())) {
                    old.sendEvent("cmd", "login");
                }
                client.set("user", key);
                answer(ack, 1);
            }
        });
        server.addEventListener("privateMsg", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                Map<String, Object> msg = new LinkedHashMap<>();
                msg.put("fromid", data.get("fromid"));
                msg.put("from", data.get("from"));
                msg.put("message", data.get("message"));
                deliver(data, "privateMsg", msg, ack);
            }
        });
        server.addEventListener("file", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                Map<String, Object> msg = new LinkedHashMap<>(data);
                deliver(data, "file", msg, ack);
            }
        });
        server.addEventListener("checkPing", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                answer(ack, 1);
            }
        });
        server.addEventListener("logout", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                signOff(client);
                answer(ack, 1);
            }
        });
        server.addDisconnectListener(ChatStandInServer::signOff);
        server.start();
    }

    private static void signOff(SocketIOClient client) {
        String key = client.get("user");
        if (key != null) {
            online.remove(key, client);
        }
    }

    private static void deliver(Map data, String event, Map<String, Object> msg, AckRequest ack) {
        Object toid = data.get("toid");
        String to = String.valueOf(toid != null ? toid : data.get("to"));
        msg.put("time", System.currentTimeMillis() / 1000);
        SocketIOClient target = online.get(to);
        if (target != null) {
            target.sendEvent(event, new AckCallback<Object>(Object.class) {
                @Override
                public void onSuccess(Object result) {
                }
            }, msg);
            answer(ack, 1);
        } else {
            if ("privateMsg".equals(event)) {
                offline().computeIfAbsent(to, k -> new ArrayList<>()).add(keep(msg));
            }
            answer(ack, -1);
        }
    }

    private static void answer(AckRequest ack, int code) {
        if (ack.isAckRequested()) {
            ack.sendAckData(code);
        }
    }

    /** A text for a recipient not signed in, as one entry of OfflineMsg's msg list. */
    private static Map<String, Object> keep(Map<String, Object> msg) {
        Map<String, Object> kept = new LinkedHashMap<>();
        kept.put("fromid", msg.get("fromid"));
        kept.put("from", msg.get("from"));
        kept.put("type", "text");
        kept.put("time", msg.get("time"));
        kept.put("message", msg.get("message"));
        return kept;
    }

    /**
     * Takes the messages kept for a user, grouped by sender as the sign-in answer's "message"
     * list: [{uid, nickname, msg: [{type, message, time}]}].
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> takeOfflineMessages(int uid) {
        List<Map<String, Object>> kept = offline().remove(String.valueOf(uid));
        Map<Object, Map<String, Object>> bySender = new LinkedHashMap<>();
        if (kept != null) {
            for (Map<String, Object> m : kept) {
                Map<String, Object> sender = bySender.get(m.get("fromid"));
                if (sender == null) {
                    sender = new LinkedHashMap<>();
                    sender.put("uid", m.get("fromid"));
                    sender.put("nickname", m.get("from"));
                    sender.put("msg", new ArrayList<Map<String, Object>>());
                    bySender.put(m.get("fromid"), sender);
                }
                Map<String, Object> entry = new LinkedHashMap<>(m);
                entry.remove("fromid");
                entry.remove("from");
                ((List<Map<String, Object>>) sender.get("msg")).add(entry);
            }
        }
        return new ArrayList<>(bySender.values());
    }
}
