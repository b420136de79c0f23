/*
 * Recovery codes are stored as PasswordRecoveryCode rows keyed by the code string, each with the
 * user name and an expiry time. createCode deletes the user's earlier rows before saving a new
 * one, so a user has one code at a time. findUserByCode only reads: a code stays usable until
 * invalidateCode deletes it or its time passes. sendPasswordRecoveryEmail creates the code and
 * mails it using mail settings read from SystemProperties.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.email.MailClient;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.domain.PasswordRecoveryCode;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Password recovery: a user who forgot his password gets a one-time code by e-mail (valid for a day), and
 * sets a new password with it.
 */
@Service
public class PasswordRecoveryService {

	/**
	 * One day is 86,400,000 milliseconds.
	 */
	static final long CODE_VALIDITY_MILLIS = TimeUnit.DAYS.toMillis(1);

	/** The user whose code it is, while it is valid. */
	@Transactional(readOnly = true)
	public Optional<String> findUserByCode(String code) {
		// The code string is the primary key, so a single get finds it.
		PasswordRecoveryCode stored = (PasswordRecoveryCode) HibernateUtil.getSession().get(PasswordRecoveryCode.class, code);
		// An expired code yields empty, but its row stays until createCode or invalidateCode
		// removes it. At the exact expiry millisecond, before is false, so the code still counts.
		if (stored == null || stored.getExpires().before(new Date())) {
			return Optional.empty();
		}
		return Optional.of(stored.getUserName());
	}

	/** Uses the code up. */
	@Transactional
	public void invalidateCode(String code) {
		PasswordRecoveryCode stored = (PasswordRecoveryCode) HibernateUtil.getSession().get(PasswordRecoveryCode.class, code);
		// An unknown or already used code is ignored without an error.
		if (stored != null) {
			HibernateUtil.getSession().delete(stored);
		}
	}

	/** Makes a new code for the user (his earlier codes no longer count) and returns it. */
	@Transactional
	public String createCode(User user) {
		// Every earlier row of the user, found by user name, is deleted, so the code returned
		// below is the only one left.
		for (Object earlier : HibernateUtil.getSession().createCriteria(PasswordRecoveryCode.class)
				.add(Restrictions.eq("userName", user.getUserName())).list()) {
			HibernateUtil.getSession().delete(earlier);
		}
		String code = UUID.randomUUID().toString();
		// For example, a code made at time t expires at t + 86,400,000 ms.
		HibernateUtil.getSession().save(new PasswordRecoveryCode(code, user.getUserName(), new Date(System.currentTimeMillis() + CODE_VALIDITY_MILLIS)));
		return code;
	}

	/** Sends the user a new code, to his address, through the program's mail settings. */
	@Transactional
	public void sendPasswordRecoveryEmail(User user) throws Exception {
		// The code is saved in this method's transaction. Spring rolls back by default only on
		// unchecked exceptions, so a checked exception from sending leaves the saved code in
		// place.
		String code = createCode(user);
		MailClient mailClient = new MailClient(SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USER),
				SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER),
				SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD),
				SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_MAILSERVER),
				SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER),
				String.valueOf(SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO)),
				String.valueOf(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH)), false,
				SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL),
				String.valueOf(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL)),
				String.valueOf(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS)));
		String sourceAddress = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS);
		// The sender address is set only when it is non-blank; otherwise it stays as MailClient
		// has it.
		if (StringUtils.isNotBlank(sourceAddress)) {
			mailClient.setSourceAddress(sourceAddress);
		}
		// defaultString turns a missing link into an empty string, so the message text never gets
		// null for it.
		String link = StringUtils.defaultString(SystemProperties.getString(DefinedSystemParameter.HTTPLINK));
		// The message gets the user name, the code and the link as arguments, and the code is
		// added again on its own line after the text.
		mailClient.sendMessage(user.getEmail(), MessageHelper.getMessage("Odzyskiwanie_hasla"),
				MessageHelper.getMessage("Kod_odzyskiwania_hasla", new Object[] { user.getUserName(), code, link }) + "\n" + code, false);
	}
}
