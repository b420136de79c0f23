/*
 * Exception for a missing or invalid license file, holding a fixed Polish message for the
 * superclass and a translated one that getMessageTranslated returns.
 */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Wyjatek zglaszany gdy brak zaladowanego pliku licencyjnego lub ten jest
 * niepoprawny.
 */
public class LicenseInvalidException extends LicenseException {

    private static final long serialVersionUID = 1L;
    /**
     * Looked up through MessageHelper once per new instance, with a period added to match the
     * fixed message.
     */
    private String message = MessageHelper.getMessage("Brak_zaladowanego_pliku_licencyjnego_lub_jest_on_niepoprawny") + ".";

    public LicenseInvalidException() {
        super("Brak załadowanego pliku licencyjnego lub jest on niepoprawny.");
    }

    @Override
    public String getMessageTranslated() {
        return this.message;
    }
}
