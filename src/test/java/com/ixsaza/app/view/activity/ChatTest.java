package com.ixsaza.app.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ixsaza.app.view.SocialTesting.signUp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixsaza.app.R;
import com.ixsaza.app.api.IxsazaAPIHttpImpl;
import com.ixsaza.app.api.IxsazaResult;
import com.ixsaza.app.api.IxsazaResultListner;
import com.ixsaza.app.api.OolaChatAPI;
import com.ixsaza.app.api.OolaChatAPISocketIoImpl;
import com.ixsaza.app.model.Audio;
import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.constant.Preference;
import com.ixsaza.app.model.dao.DaoFactory;
import com.ixsaza.app.service.ChatService;
import com.ixsaza.server.ChatStandInServer;
import com.ixsaza.server.StandInServer;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Chat through ChatService and the chat stand-in, the conversation list, and system messages from push. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<ChatService>> services = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServer.start();
        ChatStandInServer.start();
    }

    @After
    public void stopServices() {
        for (ServiceController<ChatService> s : services) s.destroy();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static User user(int id, String nickname) {
        User user = new User();
        user.setId(id);
        user.setNickname(nickname);
        user.setAvatar("/Uploads/face/" + id + ".png");
        return user;
    }

    /** ChatService started for a user as the sign-in starts it, once it has logged in to the chat server. */
    private ChatService chatFor(User user) throws Exception {
        Intent start = new Intent(app, ChatService.class).setAction(ChatService.ACTION_START).putExtra("user", user);
        final ServiceController<ChatService> s = Robolectric.buildService(ChatService.class, start).create().startCommand(0, 1);
        services.add(s);
        final Field isLogin = ChatService.class.getDeclaredField("isLogin");
        isLogin.setAccessible(true);
        waitFor("chat login", () -> isLogin.getBoolean(s.get()));
        return s.get();
    }

    interface Call {
        void send(IxsazaResultListner listener);
    }

    /** The server's answer to an API call; tried again when a kept-alive connection was closed under it. */
    private static IxsazaResult<?> answer(Call call) throws Exception {
        for (int tries = 0; ; tries++) {
            final Object[] box = new Object[1];
            call.send(new IxsazaResultListner() {
                @Override
                public void callBack(IxsazaResult<?> result) {
                    box[0] = result;
                }

                @Override
                public void exception(Exception e) {
                    box[0] = e;
                }
            });
            waitFor("an answer", () -> box[0] != null);
            if (box[0] instanceof IxsazaResult || tries == 2) return (IxsazaResult<?>) box[0];
        }
    }

    private int chatCount(int other, int me) {
        return DaoFactory.getChatMessageDao(app).getMessagesForUser(0, other, me).size();
    }

    @Test
    public void twoUsersExchangeMessages() throws Exception {
        User a = user(1, "游戏达人"), b = user(2, "酷跑少女");
        ChatService chatA = chatFor(a), chatB = chatFor(b);
        Preference.saveUser(app, 0, a);

        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("user", b)).setup().get();
        ((EditText) chat.findViewById(R.id.chat_text_et)).setText("你好");
        chat.findViewById(R.id.chat_send_tv).performClick();
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.ACTION_SEND_MESSAGE, send.getAction());
        chatA.onStartCommand(send, 0, 2);

        waitFor("b to receive", () -> chatCount(1, 2) == 1);
        assertEquals("你好", DaoFactory.getChatMessageDao(app).getMessagesForUser(0, 1, 2).get(0).getText());
        waitFor("a's message marked sent", () -> DaoFactory.getChatMessageDao(app).getMessagesForUser(0, 2, 1).get(0).getStatus() == 1);

        ChatMessage reply = new ChatMessage();
        reply.setFromUser(b);
        reply.setToUser(a);
        reply.setText("收到");
        reply.setCreatedTime(System.currentTimeMillis() / 1000);
        chatB.onStartCommand(new Intent(ChatService.ACTION_SEND_MESSAGE).putExtra("chat_message", reply), 0, 2);
        waitFor("a to receive the reply, unread", () -> chatCount(2, 1) == 2
                && DaoFactory.getMessageDao(app).getUnreadCountForUser(1, 2) == 1);
    }

    @Test
    public void offlineMessagesArriveAtSignInAndShowUnreadInTheConversationList() throws Exception {
        IxsazaResult<?> registered = answer(l -> IxsazaAPIHttpImpl.getInstance().userRegister("phone", "13900001301", "abc123", 1, l));
        int newId = Integer.parseInt(String.valueOf(registered.getBody()));

        User sender = user(3, "建造大师");
        ChatService chat = chatFor(sender);
        for (String text : new String[]{"在吗", "上线回我"}) {
            ChatMessage m = new ChatMessage();
            m.setFromUser(sender);
            m.setToUser(user(newId, "新人"));
            m.setText(text);
            m.setId(DaoFactory.getChatMessageDao(app).insertMessage(m, 3));
            chat.onStartCommand(new Intent(ChatService.ACTION_SEND_MESSAGE).putExtra("chat_message", m), 0, 2);
        }
        // kept by the server for the offline user: sent, not left "sending"
        waitFor("offline messages kept", () -> {
            List<ChatMessage> sent = DaoFactory.getChatMessageDao(app).getMessagesForUser(0, newId, 3);
            return sent.size() == 2 && sent.get(0).getStatus() == 1 && sent.get(1).getStatus() == 1;
        });

        // signed in as SignInActivity does it (its progress bar can't be inflated under Robolectric yet)
        User me = (User) answer(l -> IxsazaAPIHttpImpl.getInstance().userLogin("13900001301", "abc123", 1, l)).getBody();
        Preference.saveUser(app, 0, me);
        SplashActivity.offLineMsg(me.getMessage(), app);
        waitFor("offline messages stored at sign-in", () -> chatCount(3, newId) == 2);

        final MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        final ListView list = (ListView) messages.findViewById(R.id.messages_lv);
        waitFor("the conversation listed", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("建造大师", ((TextView) row.findViewById(R.id.list_item_message_from_user_nickname_tv)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.list_item_message_unread_count_tv)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(messages).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, ((User) open.getParcelableExtra("user")).getId());
        // reading the conversation clears its unread count; the texts, sent in the same second, show in the order sent
        ChatActivity read = Robolectric.buildActivity(ChatActivity.class, open).setup().pause().get();
        assertEquals(0, DaoFactory.getMessageDao(app).getUnreadCountForUser(newId, 3));
        final ListView shown = ((PullToRefreshListView) read.findViewById(R.id.chat_messages_ptrlv)).getRefreshableView();
        waitFor("the conversation's messages shown", () -> shown.getAdapter().getCount() == 3); // with the list's footer
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            texts.add(((TextView) shown.getAdapter().getView(i, null, shown).findViewById(R.id.list_item_chat_text_other_tv)).getText().toString());
        assertEquals("[在吗, 上线回我]", texts.toString());
    }

    @Test
    public void aVoiceToAUserNotSignedInIsMarkedUnsent() throws Exception {
        User sender = user(5, "语音达人");
        ChatService chat = chatFor(sender);
        File voice = new File(app.getFilesDir(), "voice.amr");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write(new byte[]{35, 33, 65, 77, 82, 10});
        }
        ChatMessage m = new ChatMessage();
        m.setFromUser(sender);
        m.setToUser(user(6, "离线"));
        m.setType(1);
        m.setAudio(new Audio());
        m.getAudio().setPath(voice.getAbsolutePath());
        m.getAudio().setDuration(2);
        m.setCreatedTime(System.currentTimeMillis() / 1000);
        m.setId(DaoFactory.getChatMessageDao(app).insertMessage(m, 5));
        chat.onStartCommand(new Intent(ChatService.ACTION_SEND_MESSAGE).putExtra("chat_message", m), 0, 2);
        waitFor("the voice marked unsent", () -> DaoFactory.getChatMessageDao(app).getMessagesForUser(0, 6, 5).get(0).getStatus() == -1);
    }

    @Test
    public void eachSendersNotificationOpensThatSendersChat() throws Exception {
        User a = user(1, "游戏达人"), b = user(2, "酷跑少女"), c = user(3, "建造大师");
        chatFor(b);
        for (User sender : new User[]{a, c}) {
            ChatMessage m = new ChatMessage();
            m.setFromUser(sender);
            m.setToUser(b);
            m.setText("来玩");
            m.setCreatedTime(System.currentTimeMillis() / 1000);
            m.setId(DaoFactory.getChatMessageDao(app).insertMessage(m, sender.getId()));
            chatFor(sender).onStartCommand(new Intent(ChatService.ACTION_SEND_MESSAGE).putExtra("chat_message", m), 0, 2);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("both notified", () -> shadowOf(notifications).getNotification(1) != null && shadowOf(notifications).getNotification(3) != null);
        for (User sender : new User[]{a, c}) {
            Intent open = shadowOf(shadowOf(notifications).getNotification(sender.getId()).contentIntent).getSavedIntent();
            assertEquals(sender.getId(), ((User) open.getParcelableExtra("user")).getId());
        }
    }

    @Test
    public void theSocketIoChatApiReportsItsLogin() throws Exception {
        final OolaChatAPI api = OolaChatAPISocketIoImpl.getInstance();
        api.connect("127.0.0.1", Integer.getInteger("ixsaza.chat.port", 1688));
        waitFor("the connection", api::isConnected);
        api.login(7, "u7");
        waitFor("the login", api::isLogin);
        api.disConnect();
        waitFor("the logout", () -> !api.isLogin());
    }

    @Test
    public void chatFromAUserPageAppearsInTheConversationList() throws Exception {
        User me = signUp(app), other = user(2, "酷跑少女");
        ChatService chatMe = chatFor(me);
        chatFor(other);

        UserActivity page = Robolectric.buildActivity(UserActivity.class,
                new Intent(app, UserActivity.class).putExtra("user", other)).setup().get();
        page.findViewById(R.id.user_chat_tv).performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ((EditText) chat.findViewById(R.id.chat_text_et)).setText("一起开黑");
        chat.findViewById(R.id.chat_send_tv).performClick();
        chatMe.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        waitFor("the other user to receive", () -> chatCount(me.getId(), 2) == 1);

        shadowOf(page).clickMenuItem(R.id.action_message);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        final ListView list = (ListView) Robolectric.buildActivity(MessagesActivity.class, open).setup().get().findViewById(R.id.messages_lv);
        waitFor("the conversation listed", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("酷跑少女", ((TextView) row.findViewById(R.id.list_item_message_from_user_nickname_tv)).getText().toString());
    }

    private void push(String json) {
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra("content", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void systemMessageFromPushShowsAndRaisesTheStatusDot() throws Exception {
        Preference.saveUser(app, 0, user(1, "游戏达人"));
        push("{\"type\":3,\"uid\":2,\"nickname\":\"酷跑少女\",\"userface\":\"/Uploads/face/2.png\",\"vid\":7,\"title\":\"神操作\"}");
        push("{\"type\":0,\"notice_id\":4}"); // a system notice has no sender

        SystemMessagesActivity sys = Robolectric.buildActivity(SystemMessagesActivity.class).setup().get();
        final ListView list = (ListView) sys.findViewById(R.id.system_messages_lv);
        waitFor("the system messages listed", () -> list.getAdapter().getCount() == 2);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_system_message_text_tv)).getText().toString());
        assertTrue(texts.toString(), texts.contains("评论了你的视频【神操作】") && texts.contains("系统公告"));

        // type 5 raises the status tab's red dot (MainActivity shows it from this flag)
        push("{\"type\":5,\"uid\":2,\"did\":9}");
        assertTrue(Preference.getUserHasNewStatus(app));
    }
}
