package com.ixsaza.app.model.dao.biz;

import com.ixsaza.app.model.User;

/**
 * Implemented by UserDaoImpl; DaoFactory hands it out.
 */
public interface IUserDao {
	long insertUser(User user);
	int updateUser(User user);
	int deleteUser(User user);
	User getUserByUserId(int userId);
	boolean isUserExist(User user);
	int clearUser();
}
