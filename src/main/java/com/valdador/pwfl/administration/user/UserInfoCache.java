package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.SpringContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The {@link UserInfo} of each user name, read once from the user service and kept until a change
 * of the user clears it.
 */
@Component
public class UserInfoCache {

	private final Map<String, UserInfo> infos = new ConcurrentHashMap<String, UserInfo>();

	@Autowired
	private UserService userService;

	public static UserInfoCache get() {
		return SpringContext.getBean(UserInfoCache.class);
	}

	/** The user's info, or null when no such user exists. */
	public UserInfo get(String username) {
		if (username == null) {
			return null;
		}
		UserInfo info = infos.get(username);
		if (info == null) {
			synchronized (this) {
				User user = userService.getUser(username);
				if (user == null) {
					return null;
				}
				info = new UserInfo(user);
				infos.put(username, info);
			}
		}
		return info;
	}

	public synchronized void clear(String username) {
		infos.remove(username);
	}
}
