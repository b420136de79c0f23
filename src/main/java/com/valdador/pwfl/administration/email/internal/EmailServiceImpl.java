/*
 * Sends an EmailMessage through MailClient, using either the default server from
 * EmailConfigurationService or a given EmailConfiguration. Each send builds a new MailClient, tags
 * it with the message's EmailInfo when there is one, and sends a single message to all recipients.
 */
package com.valdador.pwfl.administration.email.internal;

import com.talrarex.email.MailClient;
import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends each mail as one message to all its recipients through MailClient.
 */
@Service
public class EmailServiceImpl implements EmailService {

	@Autowired
	private EmailConfigurationService configurationService;

	@Override
	public void send(EmailMessage message) throws MessagingException {
		// The default settings are read again on every send.
		send(message, configurationService.getDefaultConfiguration());
	}

	@Override
	public void send(EmailMessage message, EmailConfiguration c) throws MessagingException {
		// The check runs before any client is built. Because the builder drops blank addresses, a
		// message given only blank recipients fails here.
		if (message.getRecipients().isEmpty()) {
			throw new MessagingException("The mail has no recipient");
		}
		// The auth, SSL and STARTTLS flags are passed as the strings "true" or "false".
		MailClient client = new MailClient(null, c.getSmtpUser(), c.getPassword(), null, c.getHost(), c.getPort(),
				String.valueOf(c.isSmtpAuth()), false, c.getMailUser(), String.valueOf(c.isSsl()),
				String.valueOf(c.isStartTls()));
		EmailInfo info = message.getEmailInfo();
		if (info != null) {
			client.setScheduledTaskName(info.getScheduledTaskName());
			client.setProcessId(info.getProcessId());
			client.setActivityId(info.getActivityId());
		}
		try {
			client.sendMessage(message.getRecipients().toArray(new String[0]), null, null, message.getSubject(),
					message.getContent(), message.isHtml());
		} catch (UnsupportedEncodingException e) {
			// Wraps the encoding error so that callers deal with a single exception type.
			throw new MessagingException(e.getMessage(), e);
		}
	}
}
