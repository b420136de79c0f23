package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * Reads and writes the {@link UserData} settings rows of users, found by user name.
 */
public interface UserDataDao extends EditableDao<UserData, Long> {

	/** The user's setting of that name, or null. */
	UserData get(String username, String settingName);

	/** All settings of the user. */
	List<UserData> get(String username);

	/** Deletes all settings of the user. */
	void delete(String username);
}
