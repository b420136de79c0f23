/*
 * Static JDBC helpers for the workflow database. connectToDB takes a connection from the shared
 * DataSource and on SQL Server sets the session date order, and closeConnection releases it. Both
 * report failure by returning null or false instead of throwing. createIndecesTable builds a
 * per-process table from the process's data fields, using vendor-specific DDL from NativeDatabase.
 * The two CreatWhereStatement methods append " and ..." filter clauses to a query string, turning
 * '*' and '?' wildcards into LIKE patterns and doubling single quotes.
 */
package com.valdador.pwfl.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class DBUtils {

    public static Logger log = Logger.getLogger(DBUtils.class);
    /**
     * Static and unsynchronised, so it is shared by every caller in the JVM; it is read before the
     * date order is set.
     */
    public static boolean bSetMSSQLDate = false;
    
    /**
     * @return False - w przypadku wystąpienia jakiegokolwiek błędu. True - Gdy w powodzeniem zamknie polączenie.
     */
    public static boolean closeConnection(Connection connection){
    	
    	// Returns false for a null or already closed connection and for any exception from close,
    	// so true means this call did the closing.
    	log.debug("Probuje zamknac polaczenie z baza danych...");
    	if(connection == null){
    		log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
    		return false;
    	}
    	
    	try{
    		if(connection.isClosed()){
    			log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
    			return false;
    		}
    	
    		connection.close();
    		
    		return true;
    		
    	}catch(Exception e){
    		log.error(e.getMessage(), e);
    		return false;
    	}
    	
    	
    }
    
    /**
     * Returns null on any failure, including a connection that is already closed, so callers must
     * check for null before use.
     */
    public static Connection connectToDB() {
		log.debug("Próbuję uzyskać połączenie do bazy danych...");

		Connection con = null;
		
		try {

			DataSource ds = DataSourceFactory.getDataSource();
			con = ds.getConnection();
			
			if(con.isClosed()){
				throw new Exception("Uzyskane połączenie jest zamknięte.");
			}
			
			// Only the three SQL Server vendors get the date order statement; every other vendor
			// returns the connection unchanged.
			switch (HibernateUtil.getDatabaseVendor()) {
			
			case MicrosoftSQLServer:
			case MicrosoftSQLServer2005:
			case MicrosoftSQLServer2008:
				//Ustawia date w formacie rrrr-mm-dd na bazach MS 
				if(!bSetMSSQLDate){
					setDateFormat(con);
				}
			
				log.debug("Pomyślnie połączono z bazą: Microsoft SQL Server");
				return con;
				
			default:
				log.debug("Pomyślnie połączono z bazą: " + HibernateUtil.getDatabaseVendor());
				return con;
			}
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
    
  //Ustawia date w formacie rrrr-mm-dd na bazach MS 
    public static boolean setDateFormat(Connection con) {
		// The setting applies only to the session of the given connection, so a connection handed
		// out later by the pool may not carry it. Errors are logged and reported as false.
		String sQuerry = "set dateformat ymd";
		Statement st = null;

		try {
			st = con.createStatement();   
			log.debug("Querry: " + sQuerry);

			st.execute(sQuerry);

			bSetMSSQLDate = false;
			return true;
			
		}catch(Exception e){
			log.error(e.getMessage(), e);
			return false;
			
		}finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException sqle) {
				log.error(sqle.getMessage(), sqle);
			}
		}
	}
    
    
    /**
     * Reads each data field of the process definition as a column name and basic type, and asks
     * the native database layer for the create-table and index statements. Returns false when the
     * names fail the check, when no connection is available, or on an SQLException.
     */
    public static boolean createIndecesTable(org.enhydra.shark.xpdl.elements.Package pack, String processDefId, String sIndecesTable) {
		log.trace("********* CreateIndecesTable **********");
		WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
		DataFields dataFields = wp.getDataFields();
		String columnNames[] = new String[dataFields.size()];
		BasicType columnTypes[] = new BasicType[dataFields.size()];
		for (int i = 0; i < dataFields.size(); i++) {
			DataField dataField = (DataField) dataFields.get(i);
			// A null field leaves a null column name, which the join below turns into an empty
			// name that fails the pattern.
			if (dataField != null) {
				columnNames[i] = dataField.getId();
				columnTypes[i] = dataField.getDataType().getDataTypes().getBasicType();
			}
		}
		// the names go into the DDL as they stand, so only plain identifiers are let through
		String names = sIndecesTable + (columnNames.length == 0 ? "" : "," + StringUtils.join(columnNames, ","));
		// For example, "IDX_P1,amount,client" passes, while "my-table" or a name that starts with
		// a digit is rejected before any connection is opened.
		if (!names.matches("[A-Za-z_][A-Za-z0-9_]*(,[A-Za-z_][A-Za-z0-9_]*)*")) {
			log.error("Not a table or column name in: " + names);
			return false;
		}

		Connection con = null;
		Statement st = null;
		String[] querry;

		boolean result=false;
		
		try {
			con = connectToDB();
			if (con == null) {
				return false;
			}
			st = con.createStatement();
			querry = NativeDatabase.getImplementation().getCreateIndicesTableQueries(sIndecesTable, columnNames, columnTypes);
			String[] indexQuerry = NativeDatabase.getImplementation().createIndexes(sIndecesTable, NativeDatabase.getImplementation().getColumnsToIndexForCreateIdxTable());
			
			// Index statements run only on this batched path; when a single create statement is
			// returned, it runs alone and no indexes are created.
			if(querry.length > 1) {
				for(String query : querry){
					st.addBatch(query);
					log.info("Query: " + query);
				}
				for(String query : indexQuerry){
					st.addBatch(query);
					log.info("IndexQuery " + query);
				}
				st.executeBatch();
				
			}
			else {
				log.info("Query: " + querry[0]);
				st.executeUpdate(querry[0]);
			}
			
			result=true;

		} catch (SQLException sqle) {
			log.error(sqle.getMessage(), sqle);
			result=false;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException sqle) {
				log.error(sqle.getMessage(), sqle);
			}
			// Runs after the statement is closed, even when the create fails.
			closeConnection(con);
		}
		
		return result;
	}
    
    
    /**
     * Returns sQuerry unchanged for a null or empty value. Otherwise it appends one AND clause:
     * '=' for a plain value, LIKE when it holds '*', '%' or '?' ('*' becomes '%' and '?' becomes
     * '_'), and ORed groups for values separated by ';'.
     */
    public static String CreatWhereStatement(String sQuerry, String sFieldName, String sValue, boolean bUpperCase) {
		if (sValue == null) {
			sValue = "";
		}
		// Doubling quotes keeps the value inside its SQL literal, for example O'Brien becomes
		// 'O''Brien'.
		sValue = escapeQuotes(sValue);
		if (sValue.compareToIgnoreCase("") != 0) {
			if(sValue.contains(";")){
				// Each part is checked for wildcards on its own, so one group can use LIKE while
				// the next uses '='.
				String[] asValues = sValue.split(";");
				StringBuilder sbOrQuery = new StringBuilder();
				
				for(int i=0; i<asValues.length; i++){
					boolean bLikeQuerry = false;
					if (asValues[i].indexOf("*") != -1 || asValues[i].indexOf("%") != -1 || asValues[i].indexOf("?") != -1) {
						// Backslashes are doubled only in wildcard values, for example a\b*
						// becomes a\\b%.
						if(asValues[i].matches(".*\\\\.*")){
							asValues[i] = asValues[i].replaceAll("\\\\", "\\\\\\\\");
						}
						bLikeQuerry = true;
						asValues[i] = asValues[i].replace('*', '%');						
						asValues[i] = asValues[i].replace('?', '_');					
					}
					
					if (sbOrQuery.length() > 0) {
						sbOrQuery.append(" OR ");
					}
					
					// For an empty field name or processdefinitions.processdefinitionid, the
					// case-insensitive wrapper is never applied, even when bUpperCase is set.
					if(!StringUtils.isEmpty(sFieldName) && sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0){
						sbOrQuery.append(" ( ");
						if(bUpperCase){
							sbOrQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName));
						}else{
							sbOrQuery.append(sFieldName);
						}
						if(bLikeQuerry){
							sbOrQuery.append(" LIKE ");
						}else{
							sbOrQuery.append(" = ");
						}
						if(bUpperCase){
							sbOrQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'"+asValues[i]+"'"));
						}else{
							sbOrQuery.append("'"+asValues[i]+"'");
						}
						sbOrQuery.append(" ) ");
					}else{
						sbOrQuery.append(" ( ");
						sbOrQuery.append(sFieldName);
						if(bLikeQuerry){
							sbOrQuery.append(" LIKE ");
						}else{
							sbOrQuery.append(" = ");
						}
						sbOrQuery.append("'"+asValues[i]+"'");
						sbOrQuery.append(" ) ");						
					}					
				}
				// For example, field name, value ab*;c and no upper-casing give roughly " and ( (
				// name LIKE 'ab%' ) OR ( name = 'c' ) ) ".
				sQuerry += " and ( " + sbOrQuery.toString() + " ) ";
				
			}else if (sValue.indexOf("*") == -1 && sValue.indexOf("%") == -1 && sValue.indexOf("?") == -1) {
				if(!StringUtils.isEmpty(sFieldName) && sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid")!= 0){
					if(bUpperCase){
						sQuerry = sQuerry + " and " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) + " = " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("\'" + sValue + "\'");						
					}else{
						sQuerry += " and " + sFieldName + " = " +"\'" + sValue + "\'";
					}
				}else{
					// Here the plain value is still compared with LIKE, so a literal '_' in it
					// acts as a one-character wildcard.
					sQuerry += " and " + sFieldName + " LIKE " + "\'" + sValue + "\'";
				}
			} else {
				if(sValue.matches(".*\\\\.*")){
					sValue = sValue.replaceAll("\\\\", "\\\\\\\\");
				}
				sValue = sValue.replace('*', '%');
				sValue = sValue.replace('?', '_');
				if(!StringUtils.isEmpty(sFieldName) && sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid")!= 0){
					if(bUpperCase){
						sQuerry = sQuerry + " and " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) + " LIKE "	+ NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("\'" + sValue + "\'");
					}else{
						sQuerry += " and " + sFieldName + " LIKE " +"\'" + sValue + "\'";
					}
				}else{
					sQuerry += " and " + sFieldName + " LIKE " + "\'" + sValue + "\'";
				}
			}
		}
		return sQuerry;
	}
	
    
    /**
     * Applies one value to two columns joined by OR. When bUpperCase is set, the value is
     * upper-cased here and both columns go through the case-insensitive wrapper.
     */
    public static String CreatWhereStatementOR(String sQuerry, String sFieldName, String sFieldName2, String sValue, boolean bUpperCase) {
		if (sValue == null) {
			sValue = "";
		}
		sValue = escapeQuotes(sValue);
		if (sValue.compareToIgnoreCase("") != 0) {
			if (bUpperCase) {
				sValue = sValue.toUpperCase();
			}
			
			// Only '*' switches to LIKE here; '?' is not translated, and '%' alone keeps the '='
			// comparison.
			if (sValue.indexOf("*") != -1) {
				sValue = sValue.replace('*', '%');
				if(bUpperCase){
					sQuerry = sQuerry + " and ( " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) + " LIKE" + " '" + sValue + "'"  + " OR "	 + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName2)  + " LIKE"  + " '" + sValue + "' )";					
				}else{
					sQuerry = sQuerry + " and ( " + sFieldName + " LIKE" + " '" + sValue + "'"  + " OR "	+ sFieldName2  + " LIKE"  + " '" + sValue + "' )";									
				}
			} else {
				if(bUpperCase){					
					sQuerry = sQuerry + " and ( " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) + " = " + "'" + sValue + "'"  + " OR " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName2) + " = "  + "'" + sValue + "' )";									
				}else{
					sQuerry = sQuerry + " and ( " + sFieldName + " = " + "'" + sValue + "'"  + " OR " + sFieldName2 + " = "  + "'" + sValue + "' )";									
				}
			}
		}
		return sQuerry;
	}

    /**
     * Used by both builders before the value is placed between single quotes.
     */
    private static String escapeQuotes(String sValue) {
		return sValue.replace("'", "''");
	}
	
}
