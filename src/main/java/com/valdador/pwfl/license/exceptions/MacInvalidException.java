package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Thrown when the licence's MAC address is not one of this machine.
 */
public class MacInvalidException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public MacInvalidException() {
        super("Licencja nie jest przeznaczona dla tego komputera (niezgodny adres MAC).");
    }

    @Override
    public String getMessageTranslated() {
        return MessageHelper.getMessage("Licencja_nie_jest_przeznaczona_dla_tego_komputera") + ".";
    }
}
