/*
 * Refuses another user session, with a fixed Polish log message and a translated text for the
 * user.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Thrown when the licence does not allow another user session.
 */
public class NextSessionNotAllowedException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public NextSessionNotAllowedException() {
        super("Licencja nie pozwala na kolejną sesję użytkownika.");
    }

    @Override
    public String getMessageTranslated() {
        // The text is in the request's language; a missing key shows the key itself, and the
        // period is always appended.
        return MessageHelper.getMessage("Licencja_nie_pozwala_na_kolejna_sesje_uzytkownika") + ".";
    }
}
