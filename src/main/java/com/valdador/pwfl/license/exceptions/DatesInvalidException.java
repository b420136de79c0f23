package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Thrown when the system clock has been moved back since the licence was last checked.
 */
public class DatesInvalidException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public DatesInvalidException() {
        super("Data systemowa została cofnięta.");
    }

    @Override
    public String getMessageTranslated() {
        return MessageHelper.getMessage("Data_systemowa_zostala_cofnieta") + ".";
    }
}
