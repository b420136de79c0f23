/*
 * Opens a JDBC connection to an external database whose driver, URL and credentials come from a
 * named configuration held by ExternalDBConfManager.
 */
package com.talrarex.CUF.util.form.querydatachooser;

import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConfManager;

import java.sql.Connection;
import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Implementacja interfejsu QueryDataChooser
 * 
 */
public class ExternalDBIntegration implements QueryDataChooser
{
    private final static Logger log = LoggerFactory.getLogger(ExternalDBIntegration.class);
    
    public Connection GetExternalDBConnection(String pExternalDBConfName)
    {
        try
        {
            // Only the first configuration found for the name is used; an empty result throws and
            // ends in the catch below.
            ExternalDBConf externalDBConf = (ExternalDBConf)ExternalDBConfManager.getExternalDBConfForName(pExternalDBConfName).get(0);
            // Loads the driver class so DriverManager can find it before connecting.
            Class.forName(externalDBConf.getDriver());
            return DriverManager.getConnection(externalDBConf.getUrl(), externalDBConf.getLogin(), externalDBConf.getPassword());
        }
        catch(Exception e)
        {
            // Any failure is logged and turned into a null return, so callers must check for null.
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
