package com.valdador.pwfl.administration.email.configuration;

/**
 * Gives the mail server settings.
 */
public interface EmailConfigurationService {

	/** The settings of the system's default mail handler. */
	EmailConfiguration getDefaultConfiguration();
}
