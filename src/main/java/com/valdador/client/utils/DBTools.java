/*
 * Static helpers that read data in three ways: one constant looked up by field name through
 * SQLFinder, named query definitions from QueryDataChooserManager run over JDBC with positional
 * parameters, and two JSON helpers that copy the values of keys marked "value". GetDataFromDB
 * takes each definition in turn. It opens an internal connection, or an external one obtained by
 * reflection, binds parameters through SetParameterForStatement, and appends every row as a map of
 * lowercased column name to string. The logger is the only shared state. GetCriteriaFromJSON
 * returns the criteria map type that GetDataFromDB takes, and GetResultsFromJSON reads the list
 * type that GetDataFromDB returns.
 */
package com.valdador.client.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class DBTools
{
    public static Logger log = Logger.getLogger(DBTools.class);
    
    /**
     * Returns the value column of the first row whose field matches, or "" when no row matches.
     * The field is bound as the named parameter :field rather than joined into the SQL text, and
     * addScalar declares value as the string column to read.
     */
    public static String GetConstatntFromDB (String field)
    {
        String result = "";
        SQLFinder finder = FinderFactory.getSQLFinder();
        SQLBuilder builder = new SQLBuilder();
        
        builder.setQuery(
                "select * from pm_cust_process_constatns " +
                "where field=:field");
                            
        builder.addScalar("value", StandardBasicTypes.STRING);
        
        builder.setParameter("field", field);
        
        List<Map<String, Object>> data = finder.find( builder );                
                    
        // Only the first matching row is read, and any further rows with the same field are
        // ignored.
        Iterator iterator = data.iterator();
        if(iterator.hasNext())
        {
            Map<String, Object> map = (Map<String, Object>) iterator.next();
            result = (String) map.get("value");
        }
                            
        return result;
    }
    
	/**
	 * Funkcja wykonuje zapytanie o zapisane informacje do bazy danych 
	 * @param queryId - identyfikator zapytania 
	 * @param criteria - kryteria zapytania
	 * @return - lista z wynikami
	 * @throws Exception 
	 */
	public static List<Map<String, String>> GetDataFromDB (String queryId, Map<String, String> criteria) throws Exception
	{	
		// allResults collects rows from every usable definition in list order. results holds only
		// the rows of the definition being processed.
		List<Map<String, String>> allResults = new ArrayList<Map<String, String>>();
		ArrayList<HashMap<String,String>> results = null;			
		Connection conn = null;
	    ResultSet rs = null;	
	    ResultSet rsCount = null;
	    PreparedStatement pstmQuery = null;
	    PreparedStatement pstmCountQuery = null;
		try
		{	
			// Each definition returned for the id is run in order on its own connection. A null or
			// empty list gives an empty result, not null.
			List<QueryDataChooser> listOfQueries = QueryDataChooserManager.getQueryDataChooserForName(queryId);
			if ( listOfQueries != null && listOfQueries.size() > 0)
			{
				HashMap<String,String> row = null;
				for (int queryIndex = 0; queryIndex < listOfQueries.size(); queryIndex++)
			    {
					String parameters = listOfQueries.get(queryIndex).getParameters();
					String query = listOfQueries.get(queryIndex).getQuery();
					String countQuery = listOfQueries.get(queryIndex).getCountQuery();
					// A definition is skipped with a warning, not an error, unless both the query
					// and the count query have non-blank text.
					if ( StringUtils.isNotBlank(query) &&
						 StringUtils.isNotBlank(countQuery) && 
						 query.compareToIgnoreCase(" ") != 0 &&
						 countQuery.compareToIgnoreCase(" ") != 0 )
					{	                   
						// Zasoby poprzedniej definicji sa zamykane przed uzyskaniem nowego polaczenia
						if (rsCount != null)
						{
							rsCount.close();
						}
						if (rs != null)
						{
							rs.close();
						}
						if (pstmCountQuery != null)
						{
							pstmCountQuery.close();
						}
						if (pstmQuery != null)
						{
							pstmQuery.close();
						}
						if (conn != null && !conn.isClosed())
						{
							conn.close();
						}
						String externaldb = listOfQueries.get(queryIndex).getExternalDB();
		                // The flag is compared case-insensitively with TRUE. Null or any other
		                // value sends the definition to the internal database.
		                if (externaldb != null && externaldb.compareToIgnoreCase("TRUE") == 0)
		                {
		                    // Zapytanie wykonywane na zewnetrznej bazie danych
		                    String externalDBConfName = listOfQueries.get(queryIndex).getExternalDBConfName();        
		                    log.debug("Nazwa konfiguracji polaczenia z zewnetrzna baza danych: " + externalDBConfName);
		                    String sClassFullName = listOfQueries.get(queryIndex).getFullClassName();
		                    log.debug("Pelna sciezka klasy do obslugi polaczenia z zewnetrzna baza danych: " + sClassFullName);
		                    // A missing configuration name or class name throws CUFException. The
		                    // catch at the end of the method turns that into a null return, which
		                    // also drops rows already collected from earlier definitions.
		                    if (StringUtils.isNotBlank(query) && StringUtils.isNotBlank(externalDBConfName) && StringUtils.isNotBlank(sClassFullName))
		                    {   
		                    	log.info("Zapytanie wykonywane na zewnetrznej bazie danych");                       
		                        PlusClassLoader plusClassLoader = new PlusClassLoader();         
		                        Object[] oMethodArgs = new Object[1];
		                        oMethodArgs[0] = externalDBConfName;
		                        Class<?>[] cMethodArgs = new Class[1];
		                        cMethodArgs[0] = String.class;
		                        try
		                        {
		                        	log.info("Proba wywolania funkcji GetExternalDBConnection w celu uzyskania polaczenia z zewnetrzna baza danych");
		                            // The connection comes from calling
		                            // GetExternalDBConnection(String) with the configuration name
		                            // on the class named by getFullClassName, through
		                            // PlusClassLoader. The exception thrown just below is caught
		                            // by the surrounding catch, logged, and replaced by the more
		                            // general CUFException.
		                            conn = (Connection) plusClassLoader.executeClassMethod(sClassFullName, "GetExternalDBConnection", oMethodArgs, cMethodArgs);
						            if (conn == null || conn.isClosed()) 
						            {
						                throw new CUFException("Brak polaczania z zewnetrzna baza danych");
						            }  
		                        }
		                        catch (Exception e)
		                        {
		                            log.error(e.getMessage(), e);
		                            throw new CUFException("Blad w definicji klasy, metody lub brak definicji dla funkcji uzyskiwania polaczenia z zewnetrzna bazy danych");
		                        }		                              
		                     }
		                    else
		                    {
		                        throw new CUFException("Brak odpowiednich parametrow do uzyskania polaczenia z zewnetrzna baza danych. Sprawdz definicje: " + queryId + " w tabeli pm_querydatachooser"); 
		                    }
		                }
		                else
		                {
		                	// Zapytanie wykonywane na wewnetrznej bazie danych
		                	log.info("Zapytanie wykonywane na wewnetrznej bazie danych. Proba uzyskania polaczenia z wewnetrzna baza danych");
					        conn = InternalDataBase.connect();
					        if (conn == null || conn.isClosed()) 
					        {
					        	throw new CUFException("Brak polaczania z wewnetrzna baza danych");
					        }
		                }
		                
					    // A limit of -1 keeps trailing empty segments, so the segment count is
					    // always the placeholder count plus one, even when the text ends with '?'.
					    // For example, "select * from t where a=? and b=?" gives 3 segments and so
					    // 2 parameters. Any '?' inside quoted text is counted as well.
					    String[] queryTable = query.split("[?]",-1);
					    String[] queryCountTable = countQuery.split("[?]",-1);
					    pstmQuery = conn.prepareStatement(query);
					    pstmCountQuery = conn.prepareStatement(countQuery);
					    // Parameters are bound only when the main query has placeholders. In that
					    // case the same loop also binds the count query's placeholders.
					    if (queryTable.length > 1)
					    {
					    	if (StringUtils.isNotBlank(parameters) && parameters.compareToIgnoreCase("NULL") != 0)
					        {
					    		log.debug("Parameters: " + parameters);
					    		int indexForCountQuery = 1;
					    		// parameters holds one comma-separated entry per placeholder, in
					    		// order, each written as name or name:type, for example
					    		// DCKEY:string,status,10:int. A different number of entries than
					    		// placeholders throws CUFException.
					    		String[] parametersTableWithTypes = parameters.split(",");    
					    		if ( (queryTable.length - 1) != parametersTableWithTypes.length)
					        	{
					        		throw new CUFException("Niezgodnosc ilosci podanych parametrow z iloscia parametrow w zapytaniu lub blad w zapytaniu liczenia rezultatow");
					        	}
						    	for (int k = 1; k < queryTable.length; k++)// queryTable[0] to tekst zapytania przed pierwszym parametrem
						        {
						    		// When an entry does not split into exactly two parts, meaning
						    		// it has no colon or more than one, it is bound with type
						    		// string.
						    		String[] parametersTable = parametersTableWithTypes[k-1].split(":");
						    		// DCKEY is matched case-insensitively and takes its value from
						    		// the criteria key
						    		// GetDataChooserContentServlet_parameter_query. If that key is
						    		// absent, null is passed on, and for numeric, date and
						    		// timestamp types SetParameterForStatement turns null into 0
						    		// or the epoch.
						    		if (parametersTable[0].compareToIgnoreCase("DCKEY") == 0)
						    		{
						    			// Parametr pobierany z klucza zapytania DataChoosera
						    			log.debug("Parametr " + k + ": query key");
						    			String text = criteria.get("GetDataChooserContentServlet_parameter_query");
						    			if (parametersTable.length == 2)
						    			{
						    				pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], text);
						    				// indexForCountQuery is advanced together with k on
						    				// every pass, so it always equals k. The count
						    				// statement gets the same value at the same position,
						    				// but only while k does not exceed its segment count.
						    				if (k <= queryCountTable.length)
											{
						    					pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], text);
											}
						    			}
						    			else
						    			{
						    				// brak typu parametru - domyslnie string
						    				pstmQuery = SetParameterForStatement(pstmQuery, k, "string", text);
						    				if (k <= queryCountTable.length)
						    				{	
						    					pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", text);
						    				}
						    			}			    			
						    		}
						    		else
						    		{				    			
						    			// Jezeli to nie jest klucz DataChoosera, to parametr szukany jest w przekazanych kryteriach
						    			String text = criteria.get(parametersTable[0]);
						    			// A criteria entry is checked first, so a criteria key
						    			// named startItem, endItem or limit is bound like any
						    			// other.
						    			if (text != null) 
						    			{
						    				// Parametr znaleziony w przekazanej mapie
						    				log.debug("Parametr " + k + ": FormCriteria");
						    				if (parametersTable.length == 2)
							    			{
						    					pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], text);
						    					if (k <= queryCountTable.length)
						    					{
						    						pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], text);
						    					}
							    			}
						    				else
						    				{
						    					// brak typu parametru - domyslnie string
						    					pstmQuery = SetParameterForStatement(pstmQuery, k, "string", text);
						    					if (k <= queryCountTable.length)
						    					{
						    						pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", text);
						    					}
							    			}
						    			}						    			
						    			else if (parametersTable[0].equals("startItem"))
						    			{
						    				// Without a criteria entry, startItem, endItem and
						    				// limit are only logged, and this loop binds no value
						    				// to their placeholders.
						    				log.debug("Parametr " + k + ": startItem");
						    			}
						    			else if (parametersTable[0].equals("endItem"))
						    			{
						    				log.debug("Parametr " + k + ": endItem");
						    			}
						    			else if (parametersTable[0].equals("limit"))
						    			{
						    				log.debug("Parametr " + k + ": limit");
						    			}
						    			else
						    			{
						    				// Parametr nie znajduje nigdzie danej wartosci, czyli traktuje je jako stala wartosc
						    				log.debug("Parametr " + k + ": stala wartosc");
						    				// The entry's name is itself the value: 10:int binds
						    				// the integer 10, and ACTIVE binds the string
						    				// "ACTIVE".
						    				if (parametersTable.length == 2)
							    			{
						    					pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], parametersTable[0]);
						    					if (k <= queryCountTable.length)
						    					{
						    						pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], parametersTable[0]);
						    					}
							    			}
						    				else
						    				{
						    					// brak typu parametru - domyslnie string
						    					pstmQuery = SetParameterForStatement(pstmQuery, k, "string", parametersTable[0]);
						    					if (k <= queryCountTable.length)
						    					{
						    						pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", parametersTable[0]);
						    					}
							    			}
						    			}
						    		}
						    		indexForCountQuery++;
						        }			    		
					        }
					    	else
					    	{
					    		// Reached when the query has placeholders but parameters is blank
					    		// or the literal NULL. The exception makes the whole call return
					    		// null.
					    		throw new CUFException("Nie podano parameters w tabeli pm_querydatachooser");
					    	}
					    }			       				

					    log.debug("Query: " + query);
					    log.debug("CountQuery: " + countQuery);
						results = new ArrayList<HashMap<String, String>>();
						rs = pstmQuery.executeQuery();
						ResultSetMetaData rsmd = rs.getMetaData();
						int numColumns = rsmd.getColumnCount();
						// Laduje rezultaty zapytan do mapy
						while (rs.next()) 
						{   
			                HashMap<String,String> oneRow = new HashMap<String, String>();
			                for (int i=1; i < numColumns+1; i++) 
			                {              
			                    // The value is read by column name, and the key is lowercased
			                    // afterwards. Columns whose names repeat or differ only in case
			                    // therefore share one key, and later ones overwrite earlier ones.
			                    // SQL nulls are stored as "".
			                    String columnName = rsmd.getColumnName(i);				  
			                    String oneValue = rs.getString(columnName);			                    
			                    columnName = columnName.toLowerCase();
			                    
			                    if ( oneValue == null )
			                        oneValue = "";
			                    oneRow.put(columnName, oneValue);
			                }
			                results.add(oneRow);
			            } 					
						
						// pobranie ilosci rezultatow
						rsCount = pstmCountQuery.executeQuery();					
						// Each row is copied key by key using the first row's key set. All rows of
						// one definition come from the same metadata, so they share those keys.
						if (results != null && results.size() > 0)
						{
							Iterator<String> mappings = results.get(0).keySet().iterator();
			                String[] mappingsTable = new String[results.get(0).size()];
			                String oneMapping;
			                int nrOfMappings = 0;
			                while(mappings.hasNext())
			                {
			                    oneMapping = mappings.next();
			                    log.debug("Mapping: " + oneMapping);
			                    mappingsTable[nrOfMappings] = oneMapping;
			                    nrOfMappings++;
			                }
			                for (int j = 0; j < results.size(); j++)
			                {
			                    row = new HashMap<String, String>();
		                        for (int i = 0; i < nrOfMappings; i++)                                    
		                        {		                               
		                            row.put(mappingsTable[i], results.get(j).get(mappingsTable[i]));
		                        }
		                        allResults.add(row);
			                }					
						}
						else
						{
							log.info("Brak wynikow zapytania");
						}		
					}
					else
					{
						log.warn("Niepoprawnie zdefiniowane zapytania dla identyfikatora " + queryId);	
					}
				}	
			}
			else
			{
				log.warn("Brak zapytan dla identyfikatora " + queryId);
			}
			
			// The list can be empty when there are no definitions, every definition is skipped, or
			// no rows are returned. null is returned only when an exception occurs.
			return allResults;
		}
		catch (CUFException e)
        {    
        	// For CUFException only the message is logged, while other exceptions are logged with
        	// their stack trace. Both end the call with null.
        	log.error(e.getMessage());
            return null;
        }
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
		finally
	    {
	        // Closes the resources of the last definition processed, result sets before statements
	        // before connection. A SQLException here is only logged and does not change the value
	        // already returned.
	        try
	        {	            
		    	if(rsCount != null) 
		        { 
		    		rsCount.close(); 
		        }
	            if(rs != null) 
	            { 
	            	rs.close(); 
	            }
	            if (pstmCountQuery != null)
	            {
	            	pstmCountQuery.close();
	            }
	            if (pstmQuery != null)
	            {
	            	pstmQuery.close();
	            }
	            if (conn != null && !conn.isClosed() )
	            {
	        		conn.close();
	        	}
	        }
	        catch(SQLException e)
	        {
	        	log.error(e.getMessage(), e);
	        }
	    }
	}
	
	/**
     * Funkcja uzupelnia parametr dla zapytania do bazy danych
     * @param pstm - zapytanie
     * @param index - indeks parametra w zapytaniu
     * @param sType - typ parametra
     * @param sValue - wartosc parametra
     * @return - zmodyfikowane zapytanie do bazy danych
     * @throws SQLException
     */
    private static PreparedStatement  SetParameterForStatement(PreparedStatement pstm, int index, String sType, String sValue) throws SQLException
    {
    	// Unknown types bind nothing. Parse errors, such as 12.5 for int or a date not in
    	// yyyy-mm-dd form, are logged and thrown as SQLException. The
    	// same statement object is returned.
    	log.debug("************ SetParameterForStatement(index=" + String.valueOf(index) + ", sType=" + sType + ", sValue=" + sValue + ") ************");
    	try
    	{   
	        // Type names are matched case-insensitively: int, int8 and integer use setInt, float
	        // and float8 use setFloat, and double and double8 use setDouble. A blank value binds 0
	        // instead of a null.
	        if (sType.compareToIgnoreCase("string") == 0 )
	  	    {
	        	pstm.setString(index, sValue);
	  	    }
	  	    else if (sType.compareToIgnoreCase("int") == 0 || sType.compareToIgnoreCase("int8") == 0 || sType.compareToIgnoreCase("integer") == 0)
	  	    {
	  	    	if (StringUtils.isNotBlank(sValue))
	  	        {
		  	    	pstm.setInt(index, Integer.valueOf(sValue));
	  	        }
	  	        else
	  	        {
	  	        	pstm.setInt(index, 0);
	  	        }
	  	    }
	  	    else if (sType.compareToIgnoreCase("float") == 0 || sType.compareToIgnoreCase("float8") == 0)
	  	    {
	  	        if (StringUtils.isNotBlank(sValue))
	  	        {
		  	    	pstm.setFloat(index, Float.valueOf(sValue));
	  	        }
	  	        else
	  	        {
	  	        	pstm.setFloat(index, 0);
	  	        }
	  	    }
	  	    else if (sType.compareToIgnoreCase("double") == 0 || sType.compareToIgnoreCase("double8") == 0)
	  	    {
	  	    	if (StringUtils.isNotBlank(sValue))
	  	        {
		  	    	pstm.setDouble(index, Double.valueOf(sValue));
	  	        }
	  	        else
	  	        {
	  	        	pstm.setDouble(index, 0);
	  	        }
	  	    }
	  	    else if (sType.compareToIgnoreCase("timestamp") == 0)
	  	    {
	  	    	if (StringUtils.isNotBlank(sValue))
	  	        {
	  	    		// Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss with optional fractions, so a
	  	    		// date with no time part fails and is rethrown as SQLException.
	  	    		pstm.setTimestamp(index, Timestamp.valueOf(sValue));
	  	        }
	  	        else
	  	        {
	  	        	// A blank value binds the epoch instant, Timestamp(0), instead of a null.
	  	        	pstm.setTimestamp(index, new Timestamp(0)); 
	  	        }
	  	    }
	  	    else if (sType.compareToIgnoreCase("date") == 0)
	  	    {
		  	    if (StringUtils.isNotBlank(sValue))
	  	        {
	  	    		pstm.setDate(index, Date.valueOf(sValue));
	  	        }
	  	        else
	  	        {
	  	        	// A blank value binds Date(0), the epoch date, instead of a null.
	  	        	pstm.setDate(index, new Date(0)); 
	  	        }		  	     
	  	    }
    	}
    	catch (Exception e)
    	{
    		log.debug(e.getMessage(), e);
    		throw new SQLException(e.getMessage(), e);
    	}    	
    	return pstm;
  }
	
	/**
	 * Funkcja pomocnicza do konwersji parametrow wejsciowych w formacie JSON na mape kryteriow
	 * @param sJSON - parametry wejsciowe
	 * @param processContext - wartosci parametrow procesu w formacie mapy	
	 * @return - mapa kryteriow	
	 * @throws Exception 
	 */
	public static Map<String, String> GetCriteriaFromJSON(String sJSON, Map<String, Object> processContext) throws Exception
	{
		JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
		Map<String, String> criteria = new HashMap<String, String>();
		
		// The JSON must be an object. Each value is cast to String below, so a number or nested
		// value throws ClassCastException, which leaves the method as the declared Exception.
		HashMap<String, Object> inputParams = mapper.readValue(sJSON, new TypeReference<HashMap<String,Object>>(){});
		for (String key : inputParams.keySet()) 
         {
			 String value = (String) inputParams.get(key);
			 if (StringUtils.isNotBlank(value))
			 {
				 // Only values exactly equal to "value" (case-sensitive) are used, and any other
				 // non-blank value is ignored. For example, {"status":"value","x":"y"} with a
				 // process context where status is 5 gives {status="5"}. A key missing from the
				 // context is stored with null.
				 if (value.compareTo("value") == 0)
				 {
					 Object processObject = processContext.get(key);
					 String processValue = processObject != null ? processObject.toString() : null;
					 criteria.put(key, processValue);
				 }
			 }			
         }
		return criteria;
	}
	
	/**
	 * Reads the same JSON shape as GetCriteriaFromJSON. For each key whose value is exactly
	 * "value", the method copies that key's entry from the first result row. GetDataFromDB
	 * lowercases its column names, so such keys must be lowercase to match. An absent column
	 * stores null, and an empty list returns an empty map.
	 */
	public static Map<String, Object> GetResultsFromJSON(String sJSON, List<Map<String, String>> lResult) throws Exception
	{
		JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
		Map<String, Object> hmResults = new HashMap<String, Object>();
		String value;
		
		HashMap<String, Object> hmParams = mapper.readValue(sJSON, new TypeReference<HashMap<String,Object>>(){});
		 
		// Wartosci brane tylko z pierwszego wiersza wynikow
		Iterator iterator = lResult.iterator();
		if (iterator.hasNext())
		{
			 Map<String, String> mapResult = (Map<String, String>) iterator.next();
			 for (String key : hmParams.keySet()) 
	         {
				 value = (String) hmParams.get(key);
				 if (StringUtils.isNotBlank(value))
				 {
					 if (value.compareTo("value") == 0)
					 {
						 String processValue = mapResult.get(key);
						 hmResults.put(key, processValue);
					 }
				 }			
	         }			 
		}
		
		return hmResults;
	}
}
