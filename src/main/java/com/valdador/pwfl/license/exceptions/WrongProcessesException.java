package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Thrown when the licence does not allow the processes of a package.
 */
public class WrongProcessesException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public WrongProcessesException() {
        super("Licencja systemu nie pozwala na procesy, które chcesz załadować.");
    }

    @Override
    public String getMessageTranslated() {
        return MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_procesy_ktore_chcesz_zaladowac") + ".";
    }

    /** The message shown when a package is refused for this reason. */
    public String getPackageMessageTranslated() {
        return MessageHelper.getMessage("Pakiet_nie_moze_zostac_zaladowany_licencja_nie_pozwala_na_procesy_z_pakietu") + ".";
    }
}
