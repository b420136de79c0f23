package com.valdador.pwfl.web.security.exception;

/**
 * Thrown at login when the user must first solve a captcha (after failed attempts) and did not.
 */
public class CaptchaRequiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CaptchaRequiredException(String message) {
		super(message);
	}
}
