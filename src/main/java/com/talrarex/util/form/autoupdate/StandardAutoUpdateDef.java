package com.talrarex.util.form.autoupdate;

import java.util.List;

/**
 * Interfejs konfiguracyjny do auto-aktualizacji
 */
public interface StandardAutoUpdateDef {

    /**
     * @return Lista ID'ków konfiguracyjnych.
     */
    public List<String> getIds();

    /**
     * @param id name id's.
     * @param un user login.
     * @return Definicja konfiguracji pola o przekazanym ID'ku.
     */
    public Definition getDef(String id, String un);

    /**
     * @param id ID pozycji (ID pola, ID wiersza grida).
     * @param un login użytkownika.
     * @return Lista źródeł danych dla przekazanego ID.
     */
    public List<DataSource> getDataSources(String id, String un);

    /**
     * @param id ID pozycji (ID pola, ID wiersza grida).
     * @param un login użytkownika.
     * @return Lista pól, w które należy wstawić wyliczoną wartość.
     */
    public List<Destination> getDestinations(String id, String un);

}
