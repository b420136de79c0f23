/*
 * Reports an expired licence, with a fixed Polish log message and a user-facing text.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Thrown when the licence's expiry date has passed.
 */
public class DateExpiredException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public DateExpiredException() {
        super("Licencja wygasła.");
    }

    @Override
    public String getMessageTranslated() {
        // A missing key yields the key itself, and the period is appended either way.
        return MessageHelper.getMessage("Licencja_wygasla") + ".";
    }
}
