package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.Locale;
import java.util.Map;

/**
 * Per-user settings stored as name/value pairs. The program's implementation is
 * {@code UserSettingsServiceImpl} (bean "userSettingsService").
 */
public interface UserSettingsService {

	/** The settings the program itself reads, by their stored names. */
	enum UserSetting {
		LANGUAGE("language"),
		PAGE_SIZE("pageSize"),
		DEFAULT_VIEW("defaultView"),
		NOTIFICATIONS("notifications"),
		EMAILS("emails"),
		TEMPLATE("template"),
		/** Same setting as {@link #TEMPLATE}, under the spelling some views use. */
		TEMPlATE("template"),
		COMPACT_TEMPLATE("compactTemplate"),
		TASK_AVATAR("taskAvatar"),
		VIEW_AVATAR("viewAvatar"),
		TEMP("temp");

		private final String name;

		UserSetting(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	String getSetting(String username, UserSetting setting);

	String getSetting(String username, String settingName);

	Map<String, String> getSettings(String username);

	void setUserSetting(String username, UserSetting setting, String value) throws UserNotFoundException;

	void setUserSetting(String username, String settingName, String value) throws UserNotFoundException;

	void setUserSetting(String username, Map<String, String> settings) throws UserNotFoundException;

	void setUserSetting(User user, String settingName, String value);

	void deleteUserSetting(String username, UserSetting setting);

	void deleteUserSetting(String username, String settingName);

	void deleteUserSettings(String username);

	/** The user's chosen language, or null when none (or "default") is set. */
	Locale getUserLocale(String username);
}
