package com.ixsaza.app.model.dao.biz;

import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.User;

import java.util.ArrayList;

/**
 * Implemented by ChatMessageDaoImpl; DaoFactory hands it out.
 */
public interface IChatMessageDao {
	long insertMessage(ChatMessage message, int userId);
	boolean insertMessages(ArrayList<ChatMessage> messages, int userId);
	int updateMessage(ChatMessage message);
	void updateMessageUserInfo(User user);
	int updateMessageStatus(ChatMessage message, int status);
	int updateUserMessagesToRead(int fromUserId, int userId);
	int deleteMessage(ChatMessage message);
	int deleteMessagesForUser(int fromUserId, int userId);
	ArrayList<ChatMessage> getMessagesForUser(int offset, int fromUserId, int userId);
	boolean isMessageExist(ChatMessage message);
	int clearMessagesForUser(int userId);
}
