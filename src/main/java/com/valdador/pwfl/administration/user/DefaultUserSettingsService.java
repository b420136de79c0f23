package com.valdador.pwfl.administration.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;

/** The settings that the administrator gives every user who has not chosen his own, by setting name. */
@Service
@Transactional
public class DefaultUserSettingsService {

	/** Every default setting, name to value; the map is the caller's to change. */
	public Map<String, String> getDefaultSettings() {
		@SuppressWarnings("unchecked")
		List<DefaultUserSetting> rows = HibernateUtil.getSession().createCriteria(DefaultUserSetting.class).list();
		Map<String, String> settings = new HashMap<>();
		for (DefaultUserSetting row : rows) {
			settings.put(row.getName(), row.getValue());
		}
		return settings;
	}

	/** Stores these defaults (an existing one is replaced); the settings not given keep their defaults. */
	public void saveDefaultSettings(Map<UserSetting, String> settings) {
		for (Map.Entry<UserSetting, String> setting : settings.entrySet()) {
			DefaultUserSetting row = (DefaultUserSetting) HibernateUtil.getSession().get(DefaultUserSetting.class, setting.getKey().getName());
			if (row == null) {
				HibernateUtil.getSession().save(new DefaultUserSetting(setting.getKey().getName(), setting.getValue()));
			} else {
				row.setValue(setting.getValue());
			}
		}
	}
}
