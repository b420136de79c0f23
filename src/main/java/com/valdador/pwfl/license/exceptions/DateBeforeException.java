package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Thrown when the system date lies before the licence's issue date.
 */
public class DateBeforeException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public DateBeforeException() {
        super("Data systemowa jest wcześniejsza niż data wystawienia licencji.");
    }

    @Override
    public String getMessageTranslated() {
        return MessageHelper.getMessage("Data_systemowa_jest_wczesniejsza_niz_data_wystawienia_licencji") + ".";
    }
}
