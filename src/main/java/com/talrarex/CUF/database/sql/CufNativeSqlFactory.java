/*
 * Picks the CufNativeSql implementation from the vendor reported by HibernateUtil: the three
 * Microsoft SQL Server vendors get MicrosoftNativeSQL, and every other vendor falls to
 * PostgresNativeSQL, with a new instance per call.
 */
package com.talrarex.CUF.database.sql;

import com.talrarex.database.hibernate.HibernateUtil;

public class CufNativeSqlFactory {
	
	/**
	 * Tworzy odpowiednia klasę w zależności od wykrytego dyalektu BD
	 */
	public static CufNativeSql getNativeSql() {
		switch(HibernateUtil.getDatabaseVendor())
    	{
    		case MicrosoftSQLServer:
    			return new MicrosoftNativeSQL();
    			
	    	case MicrosoftSQLServer2005:
	    		return new MicrosoftNativeSQL();

	    	case MicrosoftSQLServer2008:
	    		return new MicrosoftNativeSQL();
	    		
    		default:
    			return new PostgresNativeSQL();
    	}
	}
	
	
}
