/*
 * Inherits the SQL Server 2005 behaviour unchanged, adding no overrides.
 */
package com.talrarex.database.dbspecific;

public class MicrosoftSQLServer2008 extends MicrosoftSQLServer2005 {
	
}
