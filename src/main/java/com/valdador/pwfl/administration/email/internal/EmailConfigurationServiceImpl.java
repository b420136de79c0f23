package com.valdador.pwfl.administration.email.internal;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;

import org.springframework.stereotype.Service;

/**
 * The default mail server from the system parameters of the default mail handler, read on each
 * call so that changes apply at once. The sender is the source address when one is set, else
 * the handler's e-mail address.
 */
@Service
public class EmailConfigurationServiceImpl implements EmailConfigurationService {

	@Override
	public EmailConfiguration getDefaultConfiguration() {
		EmailConfiguration c = new EmailConfiguration();
		c.setHost(SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER));
		Long port = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO);
		c.setPort(port == null ? null : port.toString());
		String source = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS);
		c.setMailUser(source != null && !source.trim().isEmpty() ? source
				: SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL));
		c.setSmtpUser(SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER));
		c.setPassword(SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD));
		c.setSmtpAuth(Boolean.TRUE.equals(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH)));
		c.setSsl(Boolean.TRUE.equals(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL)));
		c.setStartTls(Boolean.TRUE.equals(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS)));
		return c;
	}
}
