package com.ixsaza.app.model.dao.biz;

import com.ixsaza.app.model.SysMessage;

import java.util.ArrayList;

/**
 * Implemented by SysMessageDaoImpl; DaoFactory hands it out.
 */
public interface ISysMessageDao {
	long insertMessage(SysMessage sysMessage, int userId);
	boolean insertMessages(ArrayList<SysMessage> sysMessage, int userId);
	int updateMessage(SysMessage sysMessage);
	int updateMessagesToRead(int userId);
	int deleteMessage(SysMessage sysMessage);
	int deleteMessagesForUser(int userId);
	ArrayList<SysMessage> getMessagesForUser(int userId);
	boolean isMessageExist(SysMessage sysMessage);
	int clearMessagesForUser(int userId);
}
