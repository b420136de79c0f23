package com.valdador.pwfl.license.exceptions;

/**
 * Base of the licence check failures. The message is the Polish text of the log;
 * {@link #getMessageTranslated()} gives the text in the user's language.
 */
public abstract class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }

    public abstract String getMessageTranslated();
}
