package com.ixsaza.app.model.dao.biz;

import com.ixsaza.app.model.ChatMessage;
import com.ixsaza.app.model.Message;
import com.ixsaza.app.model.SysMessage;
import com.ixsaza.app.model.User;

import java.util.ArrayList;

/**
 * Implemented by MessageDaoImpl; DaoFactory hands it out.
 */
public interface IMessageDao {
	void insertChatMessage(ChatMessage message, int userId);
	void insertSysMessage(SysMessage message, int userId);
	int updateMessage(Message message);
	int updateMessageUserInfo(User user);
	int updateUserMessagesAllRead(int fromUserId, int userId);
	int updateSysMessagesAllRead(int userId);
	int updateChatMessageStatus(ChatMessage cm, int status);
	int deleteMessage(Message message);
	int deleteMessageForUser(int fromUserId, int userId);
	int deleteSysMessage(int userId);
	ArrayList<Message> getMessagesForUser(int userId);
	int getUnreadMessagesCountForUser(int userId);
	int getUnreadCountForUser(int userId, int fromUserId);
	ArrayList<Integer> getMessageNoFaceUsersId();
	boolean isMessageExist(Message message);
	int clearMessagesForUser(int userId);
}
