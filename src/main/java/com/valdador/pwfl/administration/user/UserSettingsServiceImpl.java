/*
 * Stores per-user settings as UserData name/value rows, keyed by login and setting name. It reads
 * them singly, as a map or as a Locale, writes them as upserts and deletes them singly or all at
 * once. Writes first resolve the user through UserService so that a new row can be linked to its
 * User. Every public method runs in a Spring transaction declared at class level.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("userSettingsService")
@Transactional
public class UserSettingsServiceImpl implements UserSettingsService {

	private UserDataDao dao;
	private UserService userService;
	
	@Autowired
	public void setDao(UserDataDao dao) {
		this.dao = dao;
	}
	
	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	
	@Override
	public String getSetting(String username, UserSetting setting) {
		return getSetting(username, setting.getName());
	}
	
	@Override
	public String getSetting(String username, String settingName) {
		// Spring's Assert.hasText throws IllegalArgumentException for null, empty or
		// whitespace-only values.
		Assert.hasText(settingName);
		Assert.hasText(username);
		UserData setting = dao.get(username, settingName);
		// A missing row yields null, so callers cannot tell an absent setting from one stored with
		// a null value.
		if (setting == null)
			return null;
		return setting.getFieldValue();
	}

	@Override
	public Map<String, String> getSettings(String username) {
		Assert.hasText(username);
		List<UserData> settings = dao.get(username);
		Map<String, String> result = new HashMap<String, String>(settings.size());
		for (UserData ud : settings) {
			// If several rows have the same field name, the last one returned overwrites the
			// earlier ones.
			result.put(ud.getFieldName(), ud.getFieldValue());
		}
		return result;
	}

	public void setUserSetting(String username, UserSetting setting,
			String value) throws UserNotFoundException {
		setUserSetting(username, setting.getName(), value);
	}
	
	@Override
	public void setUserSetting(String username, String settingName,
			String value) throws UserNotFoundException {
		Assert.hasText(username);
		// An unknown login ends with UserNotFoundException before any setting is written.
		User user = userService.getUser(username);
		if (user == null) {
			throw new UserNotFoundException("User [" + username + "] not found");
		}
		setUserSetting(user, settingName, value);
	}

	@Override
	public void setUserSetting(String username, Map<String, String> settings)
			throws UserNotFoundException {
		User user = userService.getUser(username);
		if (user == null) {
			throw new UserNotFoundException("User [" + username + "] not found");
		}
		// Each entry is upserted separately within the single class-level transaction.
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			setUserSetting(user, setting.getKey(), setting.getValue());
		}
	}

	public void setUserSetting(User user, String settingName, String value) {
		Assert.notNull(user);
		Assert.hasText(settingName);
		// Upsert: an existing row has its value updated; otherwise a new UserData linked to the
		// user is saved.
		UserData setting = dao.get(user.getUserName(), settingName);
		if (setting != null) {
			setting.setFieldValue(value);
			dao.update(setting);
		} else {
			setting = new UserData(user, settingName, value);
			dao.save(setting);
		}
	}

	public void deleteUserSetting(String username, UserSetting setting) {
		deleteUserSetting(username, setting.getName());
	}
	
	public void deleteUserSetting(String username, String settingName) {
		Assert.hasText(username);
		Assert.hasText(settingName);
		UserData setting = dao.get(username, settingName);
		// Deleting a setting that does not exist is a silent no-op.
		if (setting != null)
			dao.delete(setting);
	}

	@Override
	public void deleteUserSettings(String username) {
		Assert.hasText(username);
		dao.delete(username);
	}
	
	@Override
	public Locale getUserLocale(String username) {
		String language = getSetting(username, UserSetting.LANGUAGE);
		// A missing setting or the literal "default" gives null; otherwise the value is used as
		// the language code, so "pl" becomes new Locale("pl").
		if (language != null && !"default".equals(language)) {
			return new Locale(language);
		}
		return null;
	}
}
