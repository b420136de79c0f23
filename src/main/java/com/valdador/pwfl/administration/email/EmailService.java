package com.valdador.pwfl.administration.email;

import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;

import javax.mail.MessagingException;

/**
 * Sends mail.
 */
public interface EmailService {

	/** Sends through the default mail server. */
	void send(EmailMessage message) throws MessagingException;

	/** Sends through the given mail server. */
	void send(EmailMessage message, EmailConfiguration configuration) throws MessagingException;
}
