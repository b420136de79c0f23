package com.valdador.client.utils;

import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConfManager;
import com.talrarex.CUF.util.form.querydatachooser.QueryDataChooser;

import java.sql.Connection;
import java.sql.DriverManager;

public class ExternalDBIntegration  implements QueryDataChooser
{
    /**
     * Tworzy polaczenie z zewnetrzna baza danych
     * @param externalDBConfName - nazwa konfiguracji polaczenia
     * @return - polaczenie z baza danych lub null w przypadku bledu
     */
    public Connection GetExternalDBConnection (String externalDBConfName)
    {    
        // DBTools calls this by reflection under this exact name with one String argument, so
        // renaming it breaks external queries.
        Connection con = null;
  
        try
        {
        	// The first configuration of that name is used. No match, a missing driver class or a
        	// refused connection all return null.
        	ExternalDBConf dbConfs = ExternalDBConfManager.getExternalDBConfForName(externalDBConfName).get(0);
        	Class.forName(dbConfs.getDriver());
        	con = DriverManager.getConnection(dbConfs.getUrl(), dbConfs.getLogin(), dbConfs.getPassword());      	
        	
            return con;
        }
        catch (Exception e)
        {
            return null;
        }
    }  
}
