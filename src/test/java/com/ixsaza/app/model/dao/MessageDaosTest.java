package com.ixsaza.app.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixsaza.app.model.Audio;
import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.Message;
import com.ixsaza.app.model.Photo;
import com.ixsaza.app.model.SysMessage;
import com.ixsaza.app.model.User;
import com.ixsaza.app.model.dao.biz.IChatMessageDao;
import com.ixsaza.app.model.dao.biz.IMessageDao;
import com.ixsaza.app.model.dao.biz.ISysMessageDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Chat messages, the conversation list with its unread counts, and system messages; the app user is 1. */
@RunWith(RobolectricTestRunner.class)
public class MessageDaosTest {

    private static final int ME = 1;
    private IChatMessageDao chats;
    private IMessageDao conversations;
    private ISysMessageDao sysMessages;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        chats = DaoFactory.getChatMessageDao(context);
        conversations = DaoFactory.getMessageDao(context);
        sysMessages = DaoFactory.getSysMessageDao(context);
        chats.clearMessagesForUser(ME);
        conversations.clearMessagesForUser(ME);
        sysMessages.clearMessagesForUser(ME);
    }

    private static User user(int id, String avatar) {
        User user = new User();
        user.setId(id);
        user.setNickname("u" + id);
        user.setAvatar(avatar);
        return user;
    }

    private static ChatMessage chat(int from, int to, long time, String text) {
        ChatMessage message = new ChatMessage();
        message.setFromUser(user(from, "a" + from));
        message.setToUser(user(to, "a" + to));
        message.setCreatedTime(time);
        message.setText(text);
        return message;
    }

    /** As the chat screen and ChatService save a message: chat row first, its id into the conversation. */
    private ChatMessage save(ChatMessage message) {
        message.setId(chats.insertMessage(message, ME));
        conversations.insertChatMessage(message, ME);
        return message;
    }

    private Message conversationWith(int partner) {
        for (Message message : conversations.getMessagesForUser(ME)) {
            if (message.getFromUser().getId() == partner) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void aConversationHoldsBothDirectionsNewestFirstInPagesOfTwenty() {
        save(chat(2, ME, 100, "hi"));
        ChatMessage photo = chat(ME, 2, 200, null);
        photo.setType(2);
        photo.setPhoto(new Photo());
        photo.getPhoto().setThumbPath("/t.jpg");
        photo.getPhoto().setWidth(64);
        save(photo);
        ChatMessage audio = chat(2, ME, 300, null);
        audio.setType(1);
        audio.setAudio(new Audio());
        audio.getAudio().setPath("/a.amr");
        audio.getAudio().setDuration(7);
        save(audio);
        save(chat(3, ME, 400, "other chat"));
        chats.insertMessage(chat(2, 9, 500, "another account's"), 9);

        ArrayList<ChatMessage> messages = chats.getMessagesForUser(0, 2, ME);
        assertEquals(3, messages.size());
        assertEquals("/a.amr", messages.get(0).getAudio().getPath());
        assertEquals(7, messages.get(0).getAudio().getDuration());
        assertEquals("/t.jpg", messages.get(1).getPhoto().getThumbPath());
        assertEquals(64, messages.get(1).getPhoto().getWidth());
        assertEquals(2, messages.get(1).getToUser().getId());
        assertEquals("hi", messages.get(2).getText());
        assertEquals(2, messages.get(2).getFromUser().getId());

        for (int i = 0; i < 20; i++) {
            chats.insertMessage(chat(2, ME, 1000 + i, "m" + i), ME);
        }
        assertEquals(20, chats.getMessagesForUser(0, 2, ME).size());
        assertEquals("hi", chats.getMessagesForUser(20, 2, ME).get(2).getText());

        assertEquals(23, chats.deleteMessagesForUser(2, ME));
        assertEquals(1, chats.getMessagesForUser(0, 3, ME).size());
    }

    @Test
    public void readFlagsStatusAndUserInfoChangeOnlyTheirMessages() {
        ChatMessage in = save(chat(2, ME, 1000, "in"));
        ChatMessage out = save(chat(ME, 2, 1001, "out"));
        save(chat(3, ME, 1002, "third"));

        chats.updateUserMessagesToRead(2, ME);
        ArrayList<ChatMessage> messages = chats.getMessagesForUser(0, 2, ME);
        assertEquals(0, messages.get(0).getRead());
        assertEquals(1, messages.get(1).getRead());
        assertEquals(0, chats.getMessagesForUser(0, 3, ME).get(0).getRead());

        // The sent time is taken over only when it differs by more than 30 seconds.
        out.setCreatedTime(1020);
        assertEquals(1, chats.updateMessageStatus(out, 1));
        assertEquals(1001, chats.getMessagesForUser(0, 2, ME).get(0).getCreatedTime());
        out.setCreatedTime(2000);
        chats.updateMessageStatus(out, 1);
        assertEquals(2000, chats.getMessagesForUser(0, 2, ME).get(0).getCreatedTime());
        assertEquals(1, chats.getMessagesForUser(0, 2, ME).get(0).getStatus());
        assertEquals(0, chats.getMessagesForUser(0, 2, ME).get(1).getStatus());
        assertEquals(1, conversations.updateChatMessageStatus(out, -1));
        assertEquals(-1, conversationWith(2).getLastMessageStatus());

        User renamed = user(2, "new-face");
        renamed.setNickname("renamed");
        chats.updateMessageUserInfo(renamed);
        conversations.updateMessageUserInfo(renamed);
        messages = chats.getMessagesForUser(0, 2, ME);
        assertEquals("renamed", messages.get(0).getToUser().getNickname());
        assertEquals("new-face", messages.get(1).getFromUser().getAvatar());
        assertEquals("renamed", conversationWith(2).getFromUser().getNickname());
        assertEquals("u3", conversationWith(3).getFromUser().getNickname());

        assertEquals(1, chats.deleteMessage(in));
        assertFalse(chats.isMessageExist(in));
        assertTrue(chats.isMessageExist(out));
    }

    @Test
    public void userInfoWithoutNicknameOrAvatarKeepsTheStoredOnes() {
        save(chat(2, ME, 1000, "in"));
        User bare = new User();
        bare.setId(2);
        chats.updateMessageUserInfo(bare);
        conversations.updateMessageUserInfo(bare);
        assertEquals("u2", chats.getMessagesForUser(0, 2, ME).get(0).getFromUser().getNickname());
        assertEquals("u2", conversationWith(2).getFromUser().getNickname());
    }

    @Test
    public void conversationsKeepOneRowPerPartnerAndCountUnreadMessages() {
        assertEquals(0, conversations.getUnreadMessagesCountForUser(ME));
        save(chat(2, ME, 100, "one"));
        save(chat(2, ME, 110, "two"));
        ChatMessage reply = save(chat(ME, 2, 120, "reply"));
        save(chat(3, ME, 130, "hello"));

        ArrayList<Message> list = conversations.getMessagesForUser(ME);
        assertEquals(2, list.size());
        assertEquals(3, list.get(0).getFromUser().getId());
        Message withTwo = list.get(1);
        assertEquals(2, withTwo.getFromUser().getId());
        assertEquals("reply", withTwo.getText());
        assertEquals(reply.getId(), withTwo.getLastMessageId());
        assertEquals(2, withTwo.getUnreadCount());
        assertEquals(2, conversations.getUnreadCountForUser(ME, 2));
        assertEquals(3, conversations.getUnreadMessagesCountForUser(ME));

        conversations.updateUserMessagesAllRead(2, ME);
        assertEquals(0, conversations.getUnreadCountForUser(ME, 2));
        assertEquals(1, conversations.getUnreadMessagesCountForUser(ME));

        assertEquals(1, conversations.deleteMessageForUser(3, ME));
        assertEquals(0, conversations.getUnreadMessagesCountForUser(ME));
    }

    @Test
    public void partnersWithoutAvatarAreListedOnce() {
        ChatMessage a = chat(2, ME, 100, "a");
        a.getFromUser().setAvatar(null);
        save(a);
        ChatMessage b = chat(3, ME, 110, "b");
        b.getFromUser().setAvatar("");
        save(b);
        save(chat(4, ME, 120, "c"));
        ChatMessage d = chat(2, 9, 130, "d");
        d.getFromUser().setAvatar(null);
        conversations.insertChatMessage(d, 9);
        ArrayList<Integer> ids = conversations.getMessageNoFaceUsersId();
        Collections.sort(ids);
        assertEquals(2, (int) ids.get(0));
        assertEquals(3, (int) ids.get(1));
        assertEquals(2, ids.size());
        conversations.clearMessagesForUser(9);
    }

    private SysMessage sys(long time, String text, int videoId) {
        SysMessage message = new SysMessage();
        message.setType(3);
        message.setText(text);
        message.setCreatedTime(time);
        message.setFromUser(user(7, "a7"));
        Map<String, Object> data = new HashMap<>();
        data.put("video_id", videoId);
        message.setData(data);
        return message;
    }

    /** As XgMessageReceiver stores a push: the system message, then its id into the conversation list. */
    @Test
    public void systemMessagesShareOneConversationAndAreReadTogether() {
        for (SysMessage message : new SysMessage[] {sys(100, "first", 5), sys(200, "second", 6)}) {
            message.setId(sysMessages.insertMessage(message, ME));
            conversations.insertSysMessage(message, ME);
        }
        sysMessages.insertMessage(sys(300, "someone else's", 8), 9);
        save(chat(2, ME, 150, "chat"));

        ArrayList<SysMessage> list = sysMessages.getMessagesForUser(ME);
        assertEquals(2, list.size());
        assertEquals("second", list.get(0).getText());
        assertEquals(6.0, list.get(0).getData().get("video_id"));
        assertEquals("u7", list.get(0).getFromUser().getNickname());
        assertEquals(0, list.get(0).getRead());

        Message row = conversations.getMessagesForUser(ME).get(0);
        assertEquals(1, row.getType());
        assertEquals(2, row.getUnreadCount());
        assertEquals(list.get(0).getId(), row.getLastMessageId());
        assertEquals(6.0, row.getLastMessageData().get("video_id"));
        assertEquals(3, conversations.getUnreadMessagesCountForUser(ME));

        // As SystemMessagesActivity opens.
        conversations.updateSysMessagesAllRead(ME);
        sysMessages.updateMessagesToRead(ME);
        assertEquals(1, conversations.getUnreadMessagesCountForUser(ME));
        assertEquals(1, sysMessages.getMessagesForUser(ME).get(1).getRead());
        assertEquals(0, sysMessages.getMessagesForUser(9).get(0).getRead());

        assertEquals(1, sysMessages.deleteMessage(list.get(1)));
        assertFalse(sysMessages.isMessageExist(list.get(1)));
        assertEquals(1, sysMessages.getMessagesForUser(ME).size());
        assertEquals(1, conversations.deleteSysMessage(ME));
        assertNull(conversationWith(7));
        sysMessages.clearMessagesForUser(9);
    }
}
