package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Thrown when the licence does not allow that many process definitions.
 */
public class TooManyProcessesException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public TooManyProcessesException() {
        super("Licencja systemu nie pozwala na taką ilość definicji procesów w systemie.");
    }

    @Override
    public String getMessageTranslated() {
        return MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_taka_ilosc_definicji_procesow_w_systemie") + ".";
    }

    /** The message shown when a package is refused for this reason. */
    public String getPackageMessageTranslated() {
        return MessageHelper.getMessage("Pakiet_nie_moze_zostac_zaladowany_licencja_nie_pozwala_na_taka_ilosc_definicji_procesow") + ".";
    }
}
