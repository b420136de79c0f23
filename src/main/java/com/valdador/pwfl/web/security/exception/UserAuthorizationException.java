/*
 * Unchecked error for a failed login, with a localized message followed by a period.
 */
package com.valdador.pwfl.web.security.exception;

import com.valdador.pwfl.i18n.MessageHelper;

public class UserAuthorizationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UserAuthorizationException() {
		super(MessageHelper.getMessage("Autoryzacja_zakonczona_niepomyslnie") + ".");
	}

}
