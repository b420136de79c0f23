package com.talrarex.CUF.util.form.querydatachooser;

import java.sql.Connection;

/**
 *
 * Interfejs zawiera metodę pobrania połączenia client'a do bazy docelowej.
 * 
 */
public interface QueryDataChooser 
{
    /**
     * Metoda zwracająca połączenie client'a do bazy docelowej.
     * 
     * @param pExternalDBConfName
     * @return 
     *         Obiekt typu java.sql.Connection
     */
    public Connection GetExternalDBConnection(String pExternalDBConfName);
}
