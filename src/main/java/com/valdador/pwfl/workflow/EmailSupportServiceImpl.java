package com.valdador.pwfl.workflow;

import com.valdador.pwfl.administration.user.User;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * What the program's e-mail features need to know about a user's address.
 */
@Service
public class EmailSupportServiceImpl {

	/** Whether mail can be sent to the user: the user has a non-blank e-mail address. */
	public boolean hasEmailAddress(User user) {
		return user != null && StringUtils.isNotBlank(user.getEmail());
	}
}
