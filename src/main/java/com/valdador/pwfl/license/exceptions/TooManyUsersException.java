package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Thrown when the licence does not allow another (active) user.
 */
public class TooManyUsersException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public TooManyUsersException() {
        super("Licencja nie pozwala na kolejnego użytkownika.");
    }

    @Override
    public String getMessageTranslated() {
        return MessageHelper.getMessage("Licencja_nie_pozwala_na_kolejnego_uzytkownika") + ".";
    }
}
