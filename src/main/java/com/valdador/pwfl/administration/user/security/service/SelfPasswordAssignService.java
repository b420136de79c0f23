package com.valdador.pwfl.administration.user.security.service;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.exception.PasswordAlreadyAssignedException;
import com.valdador.pwfl.administration.user.security.exception.SelfAssignPasswordLinkExpiredException;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A new user sets his own password through a link: its token ("userId;expires", encrypted with the
 * program's cipher) is valid for three days, and only while the user has no password yet.
 */
@Service
public class SelfPasswordAssignService {

	static final long LINK_VALIDITY_MILLIS = TimeUnit.DAYS.toMillis(3);

	@Autowired
	private UserService userService;

	/** The token of a new link for the user. */
	public String createSelfAssignPasswordToken(User user) throws Exception {
		return TextCipher.encrypt(user.getId() + ";" + (System.currentTimeMillis() + LINK_VALIDITY_MILLIS));
	}

	public PasswordAssignToken decryptSelfAssignPasswordToken(String token) throws Exception {
		String[] parts = TextCipher.decrypt(token).split(";");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Not a password assignment token");
		}
		return new PasswordAssignToken(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
	}

	/** Sets the password of the token's user. */
	public void assignPasswordForUser(PasswordAssignToken token, String password)
			throws SelfAssignPasswordLinkExpiredException, PasswordAlreadyAssignedException {
		if (token.getExpires() < System.currentTimeMillis()) {
			throw new SelfAssignPasswordLinkExpiredException("The link of user " + token.getUserId() + " has expired");
		}
		User user = userService.getUser(token.getUserId());
		if (user == null) {
			throw new IllegalArgumentException("No user " + token.getUserId());
		}
		if (StringUtils.isNotEmpty(user.getPassword())) {
			throw new PasswordAlreadyAssignedException("User " + user.getUserName() + " has set his password already");
		}
		userService.changeUserPassword(user.getUserName(), password);
	}
}
