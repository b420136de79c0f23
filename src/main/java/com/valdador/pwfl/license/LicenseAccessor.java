package com.valdador.pwfl.license;

/**
 * Obiekt klasy zwraca instancje licencji
 */
public class LicenseAccessor {

    private static LicenseData ld;

    /**
     * @return obiekt klasy
     */
    public static LicenseData getInstance() {
        if (ld == null) {
            ld = new LicenseData();
        }
        return ld;
    }

    public static void setLdToNull() {
        ld = null;
    }
}
