/*
 * Runs named SQL query definitions and returns their rows as string maps keyed by lowercase column
 * names, for a data chooser. The NameForQuery custom key lists names separated by semicolons, and
 * QueryDataChooserManager turns each name into definitions. Each usable definition opens an
 * internal or external connection and binds one parameter specification to both its main and count
 * statements through SetParameterForStatement; its rows are converted with getResult and its count
 * is added to the per-thread size. Rows from all definitions are joined, then paged either by the
 * SQL itself or in memory, and getDataChooserResultSize is called afterwards on the same thread.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.util.DataChoosers.defs.ExecuteQueryDataChooserDef;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.Tools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.form.datachooser.StandardDataChooser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@StandardDataChooser(conf=ExecuteQueryDataChooserDef.class)
public class ExecuteQueryDataChooser implements DataChooser {
	
	public static Logger log = Logger.getLogger(ExecuteQueryDataChooser.class);
	
	/**
	 * Kept per thread, as a request calls getDataChooserResult and then getDataChooserResultSize in its
	 * own thread. It holds the count total from this thread's latest getDataChooserResult call, and
	 * getDataChooserResultSize only reads it back.
	 */
	private static final ThreadLocal<Integer> size = ThreadLocal.withInitial(() -> 0); 

	/**
	 * Any CUFException or other exception makes the whole call return null and drops the rows
	 * gathered so far, while the finally block still closes the last statements and connection.
	 * size keeps whatever counts were added before the failure.
	 */
	public List<Map<String, String>> getDataChooserResult(int startItem,
			int limit, String orderProperty, String order,
			Map<String, String> criteria, Map<String, String> customKeys) {

		log.trace("************************* ExecuteQueryDataChooser ********************");
		
		List<Map<String, String>> allResults = new ArrayList<Map<String, String>>();
		
		ArrayList < HashMap <String, String> > results = null;
		
		Connection conn = null;
		
		ResultSet resultSet = null, rsCount = null;
		
		PreparedStatement pstmQuery = null, pstmCountQuery = null;
		
		// Reset first, so a later getDataChooserResultSize on this thread never reports counts
		// from an earlier call; if NameForQuery is missing, the size stays 0.
		size.set(0);
		// Set by the first startItem, endItem or limit entry bound in any definition, and from
		// then on it applies to the combined list of every definition.
		boolean pagedInSql = false;
		
		try
		{
			// A missing or empty value aborts the call with null. A value such as "a;b" runs every
			// definition of a, then every definition of b, and appends their rows in that order.
			String names = customKeys.get("NameForQuery");
						
			if(Tools.isNullOrEmpty(names))
				throw new CUFException("Brak pola NameForQuery w definicji Data Choosera na mapie");
			
			String[] namesTable = names.split(";");
	
			for(String name: namesTable)
			{
				log.info("Identyfikator zapytania name: " + name);
				
				// One name may yield several definitions. A null or empty list only logs a warning
				// and adds no rows.
				List<QueryDataChooser> listOfQueries = QueryDataChooserManager.getQueryDataChooserForName(name);
				
				if(listOfQueries != null && listOfQueries.size() > 0)
				{			
					HashMap <String, String> row = null;
					
					for(int queryIndex = 0; queryIndex < listOfQueries.size(); queryIndex++ )
					{
						String parameters = listOfQueries.get(queryIndex).getParameters();
						
						String query = listOfQueries.get(queryIndex).getQuery();
						
						String countQuery = listOfQueries.get(queryIndex).getCountQuery();
						
						// Both texts must be non-empty and must not be exactly one space, since
						// compareToIgnoreCase with " " gives 0 only for that string. Otherwise the
						// definition is skipped with a warning and the others still run.
						if(!Tools.isNullOrEmpty(query) && 
								!Tools.isNullOrEmpty(countQuery) &&
								query.compareToIgnoreCase(" ") != 0 &&
								countQuery.compareToIgnoreCase(" ") != 0)
						{
							// Zasoby poprzedniego zapytania sa zamykane przed uzyskaniem nowego polaczenia
							if(rsCount != null)
								rsCount.close();
							if(resultSet != null)
								resultSet.close();
							if(pstmCountQuery != null)
								pstmCountQuery.close();
							if(pstmQuery != null)
								pstmQuery.close();
							if( conn != null && ! conn.isClosed() )
								conn.close();
							// Only the value TRUE, in any case, selects the external path; null or
							// any other text uses InternalDataBase.
							String externaldb = listOfQueries.get(queryIndex).getExternalDB();
							
							if( externaldb != null && externaldb.compareToIgnoreCase("TRUE") == 0 )// zapytanie wykonywane na zewnetrznej bazie danych
							{
								String externalDBConfName = listOfQueries.get(queryIndex).getExternalDBConfName();
								
								log.debug("Nazwa konfiguracji polaczenia z zewnetrzna baza danych: " + externalDBConfName);
								
								String sClassFullName = listOfQueries.get(queryIndex).getFullClassName();
								
								log.debug("Pelna sciezka klasy do obslugi polaczenia z zewnetrzna baza danych: " + sClassFullName);
								
								// A missing configuration name or class name aborts the whole
								// call, not only this definition.
								if(Tools.isNullOrEmpty(query) || Tools.isNullOrEmpty(externalDBConfName) || Tools.isNullOrEmpty(sClassFullName) )
									throw new CUFException("Brak odpowiednich parametrow do uzyskania polaczenia z zewnetrzna baza danych. Sprawdz definicje: " + name + " w tabeli pm_querydatachooser");
								else
								{
									log.info("Zapytanie wykonywane na zewnetrznej bazie danych");
									
									// The class named by getFullClassName is loaded and its
									// GetExternalDBConnection method is called with the
									// configuration name as its one String argument; the result
									// must be an open Connection.
									PlusClassLoader plusClassLoader = new PlusClassLoader();
									Object[] oMethodArgs = new Object[1];
									oMethodArgs[0] = externalDBConfName;
									Class<?>[] cMethodArgs = new Class[1];
									cMethodArgs[0] = String.class;
									try
									{
										log.info("Proba wywolania funkcji GetExternalDBConnection w celu uzyskania polaczenia z zewnetrzna baza danych");
										conn = (Connection) plusClassLoader.executeClassMethod(sClassFullName, "GetExternalDBConnection", oMethodArgs, cMethodArgs);
										
										if( conn == null || conn.isClosed())
											throw new CUFException("Brak polaczania z zewnetrzna baza danych");
									}
									catch(Exception e)
									{
										// Every failure here, including the null-or-closed check
										// above, is replaced by one generic CUFException, so the
										// cause and its stack trace appear only in this log entry.
										log.error(e.getMessage(), e);
										throw new CUFException("Blad w definicji klasy, metody lub brak definicji dla funkcji uzyskiwania polaczenia z zewnetrzna bazy danych");
									}
								}
							}
							else // zapytanie wykonywane na wewnetrznej bazie danych
							{
								log.info("Zapytanie wykonywane na wewnetrznej bazie danych. Proba uzyskania polaczenia z wewnetrzna baza danych");
													
								conn = InternalDataBase.connect();
								
								if( conn == null || conn.isClosed())
									throw new CUFException("Brak polaczania z wewnetrzna baza danych");
							}
							
							// The limit -1 keeps trailing empty pieces, so the piece count is
							// always the number of question marks plus one: "a=? and b=?" gives
							// "a=", " and b=" and "", which is 3 pieces and 2 placeholders.
							String[] queryTable = query.split( "[?]", -1 );
							String[] queryCountTable = countQuery.split( "[?]", -1 );
							
							pstmQuery = conn.prepareStatement(query);
							
							pstmCountQuery = conn.prepareStatement(countQuery);
										
							// When the main query has no placeholders, the parameters column is
							// ignored and neither statement is bound.
							if(queryTable.length > 1) // istnieja parameters
							{
								if( Tools.isNullOrEmpty(parameters) || parameters.compareToIgnoreCase("NULL") == 0 )
									throw new CUFException("Nie podano parameters w tabeli pm_querydatachooser");
								else
									log.debug("Parameters: " + parameters);
								
								// Entries are comma separated and in placeholder order, each a key
								// with an optional colon and type, e.g.
								// "DCKEY:string,status,startItem,limit" for a main query with four
								// placeholders.
								String[] parametersTableWithTypes = parameters.split(",");
								
								// weryfikuje, czy ilosc podanych parametrow jest zgodna z iloscia zmiennych, ktora mozemy zastapic parameterami (bo kazde zapytanie ma czesc, ktora nigdy nie jest parameterem ale stala w zapytaniu)
								
								if( queryTable.length - 1 != parametersTableWithTypes.length )
									throw new CUFException("Niezgodnosc ilosci podanych parametrow z iloscia parametrow w zapytaniu lub blad w zapytaniu liczenia rezultatow");
								
								// The count statement's index is kept apart from k because paging
								// entries bind only the main query. Each paging entry decrements
								// it, so the increment at the loop end leaves it unchanged: for
								// "DCKEY,startItem,limit" the main query binds indexes 1, 2 and 3,
								// while the count statement binds only DCKEY at 1.
								int indexForCountQuery = 1;
								
								for(int k = 1; k < queryTable.length; k++)//indeks 0 to stala cz. zapytania
								{
									// Part 0 is the key. Part 1 names the type for
									// SetParameterForStatement only when there are exactly two
									// parts; any other number of parts binds as string.
									String[] parametersTable = parametersTableWithTypes[k-1].split(":");
										if( parametersTable[0].compareToIgnoreCase("DCKEY") == 0)//query
										{
											log.debug("Parametr " + k + ": query key");
											
											// The search text comes from the criteria entry
											// GetDataChooserContentServlet_parameter_query.
											String text = criteria.get("GetDataChooserContentServlet_parameter_query");
											
											if( parametersTable.length == 2) // type is given
											{
												pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], text);
												
												// The count statement is bound only while its index
												// is below its piece count, that is within its own
												// placeholders, so a count query with fewer
												// placeholders receives just the leading values.
												if(indexForCountQuery < queryCountTable.length) // count query length is ok
													pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], text);
											}
											else
											{
												pstmQuery = SetParameterForStatement(pstmQuery, k, "string", text);
												
												if(indexForCountQuery < queryCountTable.length) // count query length is ok
													pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", text);
											}
										}
										else
										{
											// Any other key is looked up in criteria first, so a
											// criteria value takes precedence over the paging
											// names and over use as a constant.
											String text = criteria.get(parametersTable[0]);
											
											if(text != null)//Wartosc aktualnie z filtra
											{
												log.debug("Parametr " + k + ": FormCriteria");
												
												if( parametersTable.length == 2) // type is given
												{
													pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], text);
													
													if(indexForCountQuery < queryCountTable.length) // count query length is ok
														pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], text);
												}
												else
												{
													pstmQuery = SetParameterForStatement(pstmQuery, k, "string", text);
													
													if(indexForCountQuery < queryCountTable.length) // count query length is ok
														pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", text);
												}
											}
											else if(parametersTable[0].equals("startItem"))
											{	
												// Paging values are bound with setInt whatever type
												// is written: startItem as given, endItem as
												// startItem + limit (20 + 10 gives 30), and limit as
												// given.
												log.debug("Parametr " + k + ": startItem");
												
												pagedInSql = true;
												pstmQuery.setInt(k, startItem);
												
												if(indexForCountQuery <= queryCountTable.length) // paging parameter is not set in the count query
													indexForCountQuery--;	
											}
											else if(parametersTable[0].equals("endItem"))
											{
												log.debug("Parametr " + k + ": endItem");
												
												pagedInSql = true;
												pstmQuery.setInt(k, startItem + limit);
												
												if(indexForCountQuery <= queryCountTable.length) // paging parameter is not set in the count query
													indexForCountQuery--;
											}
											else if(parametersTable[0].equals("limit"))
											{
												log.debug("Parametr " + k + ": limit");
												
												pagedInSql = true;
												pstmQuery.setInt(k, limit);
												
												if(indexForCountQuery <= queryCountTable.length) // paging parameter is not set in the count query
													indexForCountQuery--;
											}
											else//Stala w zapytaniu
											{
												log.debug("Parametr " + k + ": stala wartosc");
												
												// The key itself is the value: "5:int" binds the
												// integer 5 and "OPEN" binds the string OPEN, to
												// both statements.
												if( parametersTable.length == 2) // type is given
												{
													pstmQuery = SetParameterForStatement(pstmQuery, k, parametersTable[1], parametersTable[0]);
													
													if(indexForCountQuery < queryCountTable.length) // count query length is ok
														pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, parametersTable[1], parametersTable[0]);
												}
												else
												{
													pstmQuery = SetParameterForStatement(pstmQuery, k, "string", parametersTable[0]);
													
													if(indexForCountQuery < queryCountTable.length) // count query length is ok
														pstmCountQuery = SetParameterForStatement(pstmCountQuery, indexForCountQuery, "string", parametersTable[0]);
												}
											}
										}
									// Advances for every entry; a paging entry cancels this out
									// through its earlier decrement.
									indexForCountQuery++;			
								}
							}
							
							log.debug("Query: " + query);
							log.debug("CountQuery: " + countQuery);
							
							// A fresh list per definition, so only this definition's rows are
							// copied into allResults below.
							results = new ArrayList <HashMap <String, String>> ();
							
							resultSet = pstmQuery.executeQuery();
							
							ResultSetMetaData resultMeta = resultSet.getMetaData();
							
							int numColumns = resultMeta.getColumnCount();
							
				            while(resultSet.next())
				            {
			                	 HashMap<String, String> oneRow  = new HashMap<String, String>();

				            	 // Columns are keyed by their lowercased metadata name, so two
				            	 // columns with the same name collapse into one key and the later
				            	 // value wins; getResult turns each value into a string.
				            	 for (int i = 1; i < numColumns+1; i++) 
				                 {
				                	 String columnName = resultMeta.getColumnName(i).toLowerCase();
				                	 
				                	 String oneValue = getResult(resultSet, i);
				                     
				                	 oneRow.put(columnName, oneValue);                                
				                 }
				            	 
				            	 results.add(oneRow);
				            
				            }
				            
				            // Only the first column of the first count row is used, and it is
				            // summed across definitions: two definitions counting 40 and 7 give a
				            // size of 47. An empty count result adds nothing.
				            rsCount = pstmCountQuery.executeQuery();
							
					        if(rsCount.next())
					           size.set(size.get() + rsCount.getInt(1));
					        
				            if(results != null && results.size() > 0)
				            {
				            	// The keys of the first row serve as the column list for every
				            	// row, which holds because all rows come from one result set; each
				            	// row is copied into a new map and appended to allResults.
				            	Iterator<String> mappings = results.get(0).keySet().iterator();
				            	
				            	String[] mappingsTable = new String [results.get(0).size()];
				            	
					            int nrOfMappings = 0;
					            
					            while(mappings.hasNext())
				                {
					                	String oneMapping = mappings.next();
					                	
					                	log.debug("Mapping: " + oneMapping);
					                	
					                	mappingsTable[nrOfMappings] = oneMapping;
					                	
					                	nrOfMappings++;
					            }
				               
					            for (int j = 0; j < results.size() ; j++ )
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
				            	log.info("Brak wynikow zapytania");

						}
						else
							log.warn("Niepoprawnie zdefiniowane zapytania dla identyfikatora " + name);
				}
			}
			else
				log.warn("Brak zapytan dla identyfikatora " + name);
		}
		
			log.info("Calkowita liczba wynikow: " + size.get());
			
			// Rows paged by the query's own paging parameters are returned as they are.
			if(pagedInSql)
				return allResults;
			
			// Otherwise paging is applied in memory to the combined list. With 25 rows, startItem 20 and
			// limit 10 return rows 20 to 24. A startItem of 30 exceeds the clamped end of 25,
			// falls back to 0, and returns all 25.
			int nEndItem = startItem+limit;
			int nStartItem = startItem;
		
			if(nEndItem > allResults.size())
		        nEndItem = allResults.size();
		      
			if(nStartItem > nEndItem)
		        nStartItem = 0;
			
		      // subList returns a view backed by allResults, not a copy.
		      return allResults.subList(nStartItem, nEndItem);
		
		}
			
		catch(CUFException e)
		{
		    // CUFException messages are logged without a stack trace; the caller sees only null.
		    log.error(e.getMessage());
		    
		    return null;
		}
		catch(Exception e)
		{
		    log.error(e.getMessage(), e);
		    
		    return null;
		}
		
		finally 
		{
			try
			{
				if(rsCount != null)
					rsCount.close();
					
				if(resultSet != null)
					resultSet.close();

				if(pstmCountQuery != null)
					pstmCountQuery.close();

				if(pstmQuery != null)
					pstmQuery.close();

				if( conn != null && ! conn.isClosed() )
					conn.close();
			}
		    catch (SQLException e)
		    {
		    	log.error(e.getMessage(), e);
		    }
		}
	}

	/**
	 * Ignores its arguments and returns this thread's total, so it only has meaning after
	 * getDataChooserResult.
	 */
	public int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys) {
		
		log.trace("************************* getDataChooserResultSize ********************");
		
	    return size.get();
	  }
	
	/**
	 * Binds sValue at index according to the type name, matched in any case, and returns the same
	 * statement. Empty values bind 0 or the 1970 epoch. An unknown type leaves the placeholder
	 * unbound; a value that fails to parse is logged and thrown as SQLException.
	 */
	private static PreparedStatement SetParameterForStatement(PreparedStatement pstm, int index, String sType, String sValue) throws SQLException
	{
		log.debug("************ SetParameterForStatement(index=" + String.valueOf(index) + ", sType=" + sType + ", sValue=" + sValue + ") ************");
		
		try
    	{
    		// Type names are compared ignoring case, so "INT8" and "Integer" both reach setInt.
    		// int8 is bound as a 32-bit int, so a value such as 3000000000 fails to parse.
    		if(sType.compareToIgnoreCase("string") == 0)
    		{
    			pstm.setString(index, sValue);
    		}
    		else if(sType.compareToIgnoreCase("int") == 0 ||
    				sType.compareToIgnoreCase("int8") == 0 ||
    				sType.compareToIgnoreCase("integer") == 0)
    		{
    			if( ! Tools.isNullOrEmpty(sValue) )
    				pstm.setInt(index, Integer.valueOf(sValue));
    			else
    				pstm.setInt(index, 0); // domyslnie ustawiamy pole na 0
    		}
    		else if(sType.compareToIgnoreCase("float") == 0 ||
    				sType.compareToIgnoreCase("float8") == 0)
    		{
    			if( ! Tools.isNullOrEmpty(sValue) )
    				pstm.setFloat(index, Float.valueOf(sValue));
    			else
    				pstm.setFloat(index, (float) 0.0); // domyslnie ustawiamy pole na 0
    		}
    		else if(sType.compareToIgnoreCase("double") == 0 ||
    				sType.compareToIgnoreCase("double8") == 0)
    		{
    			if( ! Tools.isNullOrEmpty(sValue) )
    				pstm.setDouble(index, Double.valueOf(sValue));
    			else
    				pstm.setDouble(index, 0.0); // domyslnie ustawiamy pole na 0
    		}
    		else if(sType.compareToIgnoreCase("timestamp") == 0)
    		{
    			if( ! Tools.isNullOrEmpty(sValue) )
    				pstm.setTimestamp(index, Timestamp.valueOf(sValue));
    			else
    				pstm.setTimestamp(index, new Timestamp(0)); // domyslnie ustawiamy pole na 1970-1-1 00:00:00
    		}
    		else if(sType.compareToIgnoreCase("date") == 0)
    		{
    			if( ! Tools.isNullOrEmpty(sValue) )
    				pstm.setDate(index, java.sql.Date.valueOf(sValue));
    			else
    				pstm.setDate(index, new java.sql.Date(0)); // domyslnie ustawiamy pole na 1970-1-1
    		}	
    	}
    	
    	catch(Exception e)
    	{
    		log.debug(e.getMessage(), e);
    		// The cause stays inside the SQLException, which the caller's generic catch logs
    		// before it returns null.
    		throw new SQLException(e.getMessage(), e);
    	}
	
		return pstm;
	}
	
	/**
	 * Turns a column into text. SQL NULL becomes an empty string, and a DOUBLE column with a whole
	 * value loses its fraction (3.0 gives "3", 2.5 stays "2.5"). Every other type, FLOAT and
	 * DECIMAL included, uses getString.
	 */
	private String getResult( ResultSet resultSet, int i ) throws SQLException
	{
		// getObject is read first to detect SQL NULL, since a typed getter's primitive result
		// cannot tell NULL from zero.
		if( resultSet.getObject(i) == null) return "";
		
		Integer columnType = resultSet.getMetaData().getColumnType(i);
		if( columnType.equals(Types.DOUBLE) )
		{
			Double value = resultSet.getDouble(i);
			if( value.equals( Math.floor(value) ) )
			{
				return Long.valueOf(value.longValue()).toString();
			}
			return value.toString();
		}
		return resultSet.getString(i);
	}	

}
