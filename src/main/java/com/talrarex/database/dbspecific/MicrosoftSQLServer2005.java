/*
 * Inherits all SQL Server statement building unchanged from its parent.
 */
package com.talrarex.database.dbspecific;

public class MicrosoftSQLServer2005 extends MicrosoftSQLServer {
	
	

}
