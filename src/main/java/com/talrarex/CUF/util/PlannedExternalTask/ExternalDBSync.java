/*
 * Copies rows from one or more external JDBC databases into a table of the internal database and
 * keeps that table in step with them, as scheduled tasks; two more tasks empty or drop that table.
 * Sync looks up connection settings by name and a stored query, then runs the query on each source
 * through executeQuery and getTypes. It lowercases the column keys with lowerCase and creates the
 * internal table, or adds missing columns, through the dialect helper. addResults then inserts or
 * updates every row stamped with one check time and the connection name, and deleteResults removes
 * that name's rows with an older stamp. The public tasks catch failures and log them to both the
 * class logger and the task log rather than rethrowing them.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConfManager;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.database.sql.CufNativeSql;
import com.talrarex.CUF.database.sql.CufNativeSqlFactory;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ExternalDBSync extends AbstractAdvancedTask
{
	/**
	 * Class-wide log4j logger. Failures are also written to taskLog, inherited from
	 * AbstractAdvancedTask, so they show in the task's own log as well.
	 */
	public static Logger log = Logger.getLogger(ExternalDBSync.class);
	/**
	 * Static, so one value is shared by all instances. The one-argument ClearInternalTable sets it
	 * to false before delegating, and the two-argument overload sets it back to true in its
	 * finally block.
	 */
	private static boolean hasOwnConnection = true;
	/**
	 * Dialect-specific SQL helper. It builds the statements that create the synchronized table,
	 * add columns, clear and drop tables, and it binds typed parameters in addResults.
	 */
	private CufNativeSql nativeSql;

	public ExternalDBSync()
	{
		// Obtained once per task instance, so every task run on this object uses the same dialect.
		this.nativeSql = CufNativeSqlFactory.getNativeSql();
	}

	/**
	 * Method used to synchronize data from external database. In sNames you can give multiple identificators
	 * separated with comma character.
	 * 
	 * @param sNames	- comma separated identificators of connections
	 * @param sQueryName - query identificator
	 * @param sTableName	- internal table used to store synchronized data
	 * @param sCriteria		- columns used to identify record (can be more than one, separated with comma)
	 */
	@AdvancedTask(name = "ExternalDBSync", description = "ExternalDBSync_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void Sync(
			@TaskParam(name = "advancedTask.paramName.configurationName", description = "advancedTask.paramDesc.configurationNameEDBS") String sNames,
			@TaskParam(name = "advancedTask.paramName.queryName", description = "advancedTask.paramDesc.queryName") String sQueryName,
			@TaskParam(name = "tablename", description = "advancedTask.paramDesc.tableNameEDBS") String sTableName,
			@TaskParam(name = "advancedTask.paramName.criteria", description = "advancedTask.paramDesc.criteria") String sCriteria)
	{
		log.info("************************ Sync(sNames=" + sNames + ", sQueryName=" + sQueryName + 
				", sTableName=" + sTableName + ", sCriteria=" + sCriteria + ") *************************" );
		// Start time for the duration line logged when the task ends.
		long startTime = new Date().getTime();
		
		Connection con = null;
		Connection internalCon = null;
		
		ArrayList<HashMap<String, String>> results = null;
		ArrayList<HashMap<String, String>> types = null;
		
		List<ExternalDBConf> conParamsList = null;
		
		boolean deleteNeeded = false;
		
		try
		{
			// Lowercased to match the keys that lowerCase produces. The lowercased table name is
			// also the pattern passed to getTables below.
			sTableName = sTableName.toLowerCase();
			sCriteria = sCriteria.toLowerCase();
			
			// Split on commas without trimming, so "a, b" looks up "a" and " b".
			String[] namesTable = sNames.split(",");
			for (String name : namesTable)
			{
				log.info("Pobieranie parametrow polaczenia z zewnetrzna baza danych dla identyfikatora: " + name);
				// One name may return several configurations. Each is synchronized in turn into
				// the same table under the same connection name.
				conParamsList = ExternalDBConfManager.getExternalDBConfForName(name);
				// Holds the check time of the first addResults call for this name that succeeds.
				// It is reset for each name, so the deletion window never spans two names.
				long firstTime = -1;
				
				if(conParamsList != null && conParamsList.size() > 0)
				{
					for(int i=0; i<conParamsList.size(); i++)
					{
						// Fresh lists for each configuration, so a failure on one source carries
						// no rows over from the previous one.
						results = new ArrayList<HashMap<String, String>>();
						types = new ArrayList<HashMap<String, String>>();

						String url = conParamsList.get(i).getUrl();
						String driver = conParamsList.get(i).getDriver();
						String login = conParamsList.get(i).getLogin();
						String password = conParamsList.get(i).getPassword();
						
						try
						{
							// A null driver skips explicit loading. A failure to load is only
							// logged, and the connection attempt below still runs.
							if (driver != null)
							{
								Class.forName(driver);
							}
						}
						catch (Exception e)
						{
							taskLog.error(e.getMessage());
							log.info("Niepoprawny sterownik");
							log.error(e.getMessage(), e);
						}
						
						try
						{
							con = DriverManager.getConnection(url, login, password);

							if (con != null)
							{
								log.info("Uzyskano polaczenie z " + url);

								// pobieranie zapytania dla identyfikatora
								log.info("Pobieranie zapytania dla identyfikatora: " + sQueryName);
								// Only the first entry returned for the query name is used.
								List<QueryDataChooser> sQueries = QueryDataChooserManager.getQueryDataChooserForName(sQueryName);
												
								if(sQueries != null && sQueries.size() > 0)
								{
									String sQuery = sQueries.get(0).getQuery();	

									// The query runs twice on the external source: here for the
									// values, and again in getTypes for the column type names.
									results = executeQuery(con, sQuery);
									results = lowerCase(results);

									types = getTypes(con, sQuery);
									types = lowerCase(types);

									if (results != null && results.size() > 0 &&
											types != null && types.size() > 0)
									{
										// Column names come from the first row's key set.
										// columnNames and columnTypes share indices, and this
										// HashMap order also fixes the column order of the INSERT
										// and UPDATE statements in addResults.
										String[] columnNames = new String[results.get(0).size()];
										String[] columnTypes = new String[results.get(0).size()];

										Iterator namesIterator = results.get(0).keySet().iterator();
										int counter = 0;

										while (namesIterator.hasNext())
										{
											String next = (String) namesIterator.next();
											columnNames[counter] = next;
											// getTypes returns one identical map per row, so the
											// first map gives the type of every column.
											columnTypes[counter] = types.get(0).get(columnNames[counter]);
											log.info("Pole: " + columnNames[counter] + ", typ: " + columnTypes[counter]);
											counter++;
										}
										
										internalCon = DBUtils.connectToDB();
										
										if (internalCon != null)
										{
											DatabaseMetaData databaseMetaData = internalCon.getMetaData();
											
											// Dirty reads are enabled on the internal connection
											// only when the database reports support for them.
											if ( databaseMetaData.supportsTransactionIsolationLevel(
													Connection.TRANSACTION_READ_UNCOMMITTED ))
											{
												internalCon.setTransactionIsolation(
														Connection.TRANSACTION_READ_UNCOMMITTED);
											}
											
											ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null);
											
											Statement statement = null;
											
											// A match decides between extending an existing table
											// and creating a new one.
											if (tables.next())
											{
												log.info("Tabela " + sTableName + " istnieje w wewnetrznej bazie danych");
												log.info("Sprawdzanie zgodnosci ilosci kolumn");

												// Stale rows are deleted only from a table that
												// already existed. A table created in this run holds
												// only this run's rows.
												deleteNeeded = true;

												statement = internalCon.createStatement();
												
												ResultSet allFromTable = statement.executeQuery(
														"SELECT * FROM " + sTableName);
												ResultSetMetaData checkColumnsData = allFromTable.getMetaData();

												boolean columnExists;
												
												// Columns are matched by name, ignoring case.
												// Missing columns are added. Existing columns are
												// never altered or dropped, even when their type
												// differs from the source.
												for (int i1=0; i1<columnNames.length; i1++)
												{
													columnExists = false;
													for (int i2=1; i2<checkColumnsData.getColumnCount()+1; i2++)
													{
														if (checkColumnsData.getColumnName(i2).compareToIgnoreCase(
																columnNames[i1]) == 0)
														{
															columnExists = true;
															break;
														}
													}
													if (!columnExists)
													{
														log.info("Dodawanie nowej kolumny " + columnNames[i1] +
																" typu " + columnTypes[i1] + " do tabeli " + sTableName);
														
														List<String> createColumnQueries =
																nativeSql.getCreateColumnQuery(
																sTableName,
																columnNames[i1],
																columnTypes[i1]);

														for (String query : createColumnQueries )
														{
															log.info("Query: " + query);
															statement.addBatch(query);
														}

													}
												}
												// Runs even when no column was added, in which case
												// the batch is empty.
												statement.executeBatch();
											}
											else
											{
												log.info("Tabela " + sTableName +
														" nie istnieje w wewnetrznej bazie danych");
												log.info("Tworzenie tabeli " + sTableName);
												
												deleteNeeded = false;

												try
												{
													statement = internalCon.createStatement();
													List<String> batchQueries = getCreateIndicesTableQueries(
															sTableName,
															columnNames,
															columnTypes);
													
													// Several create statements go through one batch,
													// while a single statement is run directly with
													// executeUpdate.
													if (batchQueries.size() > 1)
													{
														for (String createQuery : batchQueries)
														{
															statement.addBatch(createQuery);
															log.info("Query: " + createQuery);
														}
														statement.executeBatch();
													}
													else
													{
														log.info("Query: " + batchQueries.get(0));
														statement.executeUpdate(batchQueries.get(0));
													}

													
												}
												catch (SQLException sqle)
												{
													taskLog.error(sqle.getMessage());
													log.error(sqle.getMessage(), sqle);
												}
											}
											
											// Example: configurations A and B share one name. A's
											// rows get stamp 1000, and B's rows get 1500.
											// firstTime stays 1000, so each deletion removes only
											// rows of this name stamped before 1000, and rows
											// written by both A and B survive.
											long time = addResults(internalCon, results, columnNames,
													columnTypes, sTableName, sCriteria, name);
											if (firstTime == -1) firstTime = time;
											
											if (deleteNeeded)
											{
												boolean state = false;
												// When addResults returned -1, nothing is deleted.
												// This means rows the failed run never reached are
												// not removed as stale.
												if(time != -1)
												{
													log.info("Usuwanie nieautualnych rekordow");
													state = deleteResults(internalCon, sTableName, name, firstTime);
												}
												else
												{
													log.info("Rekordy nie beda usuwane, gdyz wystapil blad w funkcji " + 
															"dodawania rekordow (funkcja addResults)");
												}
												
												if (state)
												{
													log.info("Proces usuwania nieaktualnych rekordow zakonczony powodzeniem");
												}
												else
												{
													log.info("Proces usuwania nieaktualnych rekordow zakonczony niepowodzeniem. " + 
															"Mozliwosc wystepowania niepoprawnych danych w tabeli " + sTableName);
												}
											}
											
											if (statement != null) statement.close();
											
										}
										else
										{
											log.info("Brak polaczenia z wewnetrzna baza danych");
										}
										
										// closing internal connection
										try
										{
											// The internal connection is closed for each
											// configuration. The finally block below repeats the
											// check, and the isClosed test prevents a second
											// close.
											if (internalCon != null && !internalCon.isClosed())
											{
												internalCon.close();
											} 
										}
										catch(Exception e)
										{
											taskLog.error(e.getMessage());
											log.error(e.getMessage(), e);
										}
									}
									else
									{
										if (results == null || results.size() == 0)
										{
											log.info("Brak wynikow zapytania");
										}
										if (types == null || types.size() == 0)
										{
											log.info("Blad w uzyskaniu typow kolumn");
										}
									}
								}
								else
								{
									log.warn("Brak zapytania dla identyfikatora: " + sQueryName);
								}
							}
							else
							{
								log.warn("Brak polaczenia z zewnetrzna baza danych");
							}
						}
						catch (Exception e)
						{
							taskLog.error(e.getMessage());
							log.error(e.getMessage(), e);
						}
						finally
						{
							try
							{
								// Covers the paths where an exception skipped the close above.
								if (internalCon != null && !internalCon.isClosed())
								{
									internalCon.close();
								}
							}
							catch(Exception e)
							{
								taskLog.error(e.getMessage());
								log.error(e.getMessage(), e);
							}
							try
							{
								// The external connection is closed for each configuration. The
								// outer finally repeats this check for the last connection opened.
								if (con != null && !con.isClosed())
								{
									con.close();
								}
							}
							catch(Exception e)
							{
								taskLog.error(e.getMessage());
								log.error(e.getMessage(), e);
							}
						}
					}
				}
				else
				{
					log.warn("Brak konfiguracji polaczenia o nazwie: " + name);
				}
			}
		}
		catch (Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		finally
		{
			// closing external connection
			try
			{
				if (con != null && !con.isClosed())
				{
					con.close();
				} 
			}
			catch(Exception e)
			{
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}
		}
		// Elapsed milliseconds are formatted by CUFTools for the closing log line.
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego Sync: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}

	/**
	 * Method clears content of internal table
	 * 
	 * @param sTableName	- internal table used to store synchronized data
	 */
	@AdvancedTask(name = "ClearInternalTable", description = "ClearInternalTable_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ClearInternalTable(
			@TaskParam(name = "tablename", description = "advancedTask.paramDesc.tableNameEDBS") String sTableName)
	{
		// Marks that the connection used below is opened here and handed to the overload. The
		// overload restores the flag.
		hasOwnConnection = false;
		// The overload reads only the isolation level of this connection and opens its own
		// connection for the work.
		Connection con = DBUtils.connectToDB();
		try
		{
			ClearInternalTable(sTableName, con);
		}
		finally
		{
			try
			{
				if (con != null && !con.isClosed())
				{
					con.close();
				}
			}
			catch(Exception e)
			{
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Method clears content of internal table
	 * 
	 * @param sTableName	- internal table used to store synchronized data
	 * @param con	- database connection
	 */
	@AdvancedTask(name = "ClearInternalTable", description = "ClearInternalTable_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ClearInternalTable(
			@TaskParam(name = "tablename", description = "advancedTask.paramDesc.tableNameEDBS") String sTableName,
			@TaskParam(name = "advancedTask.paramName.connection", description = "advancedTask.paramDesc.connection") Connection con)
	{
		log.info("************************ ClearInternalTable(sTableName=" + sTableName + ") *************************" );
		long startTime = new Date().getTime();
		
		Connection internalCon = null;
		Statement statement = null;
		try
		{
			// All statements run on this new connection. The passed con is only read for its
			// current isolation level.
			internalCon = DBUtils.connectToDB();
			if (internalCon != null)
			{
				DatabaseMetaData databaseMetaData = internalCon.getMetaData();
				if (databaseMetaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
				{
					// READ_UNCOMMITTED is set on internalCon only when the database supports it
					// and the passed con is not already at that level.
					if (con.getTransactionIsolation() != Connection.TRANSACTION_READ_UNCOMMITTED )
					{
						internalCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
					}
				}
				ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null);

				if (tables.next())
				{
					statement = internalCon.createStatement();

					// The dialect may need several statements to clear a table, so they run as one
					// batch.
					List<String> clearQueries = nativeSql.getClearTableQueries(sTableName);
					
					for (String query : clearQueries)
					{
						log.info(query);
						statement.addBatch(query);
					}
					
					statement.executeBatch();
					
					log.info("Tabela " + sTableName + " zostala wyczyszczona");
				}
				else
				{
					log.warn("Tabela " + sTableName + " nie istnieje w wewnetrznej bazie danych." +
								" Sprawdz parametr zadania");
				}
			}
			else
			{
				log.warn("Brak polaczenia z wewnetrzna baza danych");
			}
		}
		catch (Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		finally
		{
			// closing connection
			try
			{
				// The identity check keeps this method from closing a connection that the caller
				// passed in and owns.
				if (internalCon != con)
				{
					if (internalCon != null && !internalCon.isClosed())
					{
						internalCon.close();
					} 
				}
			}
			catch(Exception e)
			{
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}

			try
			{
				if (statement != null) statement.close();
			}
			catch(Exception e)
			{
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}
			// Reset in finally, so the flag ends up true whichever path was taken.
			hasOwnConnection = true;
		}
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ClearInternalTable: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}

	/**
	 * Method drops internal table
	 * 
	 * @param sTableName	- internal table used to store synchronized data
	 */
	@AdvancedTask(name = "DeleteInternalTable", description = "DeleteInternalTable_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void DeleteInternalTable(
			@TaskParam(name = "tablename", description = "advancedTask.paramDesc.tableNameEDBS") String sTableName)
	{
		log.info("************************ DeleteInternalTable(sTableName=" + sTableName + ") *************************" );
		long startTime = new Date().getTime();
		
		Connection internalCon = null;
		Statement statement = null;
		try
		{
			internalCon = DBUtils.connectToDB();
			if (internalCon != null)
			{
				DatabaseMetaData databaseMetaData = internalCon.getMetaData();
				if (databaseMetaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
				{
					internalCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				}
				// The table name is used as given here, without the lowercasing that Sync applies.
				ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null);

				if (tables.next())
				{
					statement = internalCon.createStatement();
					// The drop may take several dialect statements, so they are executed as one
					// batch.
					List<String> queries = nativeSql.getDropTableQueries(sTableName);
					
					for (String query : queries)
					{
						log.info(query);
						statement.addBatch(query);
					}
					statement.executeBatch();
					log.info("Tabela " + sTableName + " zostala usunieta z wewnetrznej bazy danych");
				}
				else
				{
					log.warn("Tabela " + sTableName + " nie istnieje w wewnetrznej bazie danych." +
								" Sprawdz parametr zadania");
				}
			}
			else
			{
				log.warn("Brak polaczenia z wewnetrzna baza danych");
			}
		}
		catch (Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		finally
		{
			// closing connection
			try
			{
				if (internalCon != null && !internalCon.isClosed())
				{
					internalCon.close();
				} 
			}
			catch(Exception e)
			{
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}

			try
			{
				if (statement != null) statement.close();
			}
			catch (Exception e)
			{
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}
		}
		
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego DeleteInternalTable: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}

	/**
	 * Check types of columns in result set
	 */
	private ArrayList<HashMap<String, String>> getTypes(Connection con, String query) throws Exception
	{
		log.trace("************************* getTypes(Connection, query=" + query + ") ********************");
		ArrayList<HashMap<String, String>> results = null;
		
		Statement stmt = null;
		ResultSet rset = null;
		
		try
		{
			// Returns one map per result row, each mapping a column name to its database type
			// name, and the maps are identical across rows. A query with no rows gives an empty
			// list, which Sync reports as a failure to obtain column types.
			results = new ArrayList<HashMap<String, String>>();

			DatabaseMetaData metaData = con.getMetaData();
			if (metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
			{
				// Sets dirty reads on the external connection when supported, matching what
				// executeQuery does.
				con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}
			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			ResultSetMetaData rsmd = rset.getMetaData();
			int numColumns = rsmd.getColumnCount();

			while (rset.next())
			{
				HashMap<String, String> oneRow = new HashMap<String, String>();
				for (int i = 1; i < numColumns + 1; i++)
				{
					String columnName = rsmd.getColumnName(i);
					String type = rsmd.getColumnTypeName(i);
					oneRow.put(columnName, type);
				}
				results.add(oneRow);
			}
			return results;
		}
		catch (Exception e)
		{
			// Rethrown so that Sync's per-configuration catch logs it and moves on to the next
			// configuration.
			throw e;
		}
		finally
		{
			try
			{
				// Only the statement is closed; under JDBC, closing a Statement also closes its
				// ResultSet.
				if (stmt != null) stmt.close();
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Get list of queries
	 */
	private List<String> getCreateIndicesTableQueries (String tableName, String[] columnNames, String[] columnTypes)
			throws IllegalArgumentException
	{
		log.trace("************************* getCreateIndicesTableQueries(tableName=" + tableName +
				", String[], String[]) ********************");
		
		// The dialect pairs names and types by index, so arrays of unequal length are rejected
		// before any SQL is built.
		if (columnNames.length != columnTypes.length)
		{
			throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny niż " +
					"rozmiar tablicy z typami.");
		}
		// May return one or several statements. Sync chooses between batch and single execution by
		// the count.
		return nativeSql.getCreateSynchronizedTableQuery(tableName, columnNames, columnTypes);
	}

	/**
	 * Add results to internal table
	 */
	private long addResults(Connection con,ArrayList<HashMap<String, String>> newResults,
			String[] columnNames, String[] columnTypes, String sTableName, String sCriteria, String connectionName)
					throws SQLException
	{
		log.trace("************************* addResults(Connection, ArrayList<HashMap<String, String>>, String[], String[], " +
				"sTableName=" + sTableName + ", sCriteria=" + sCriteria + ", connectionName=" + connectionName + ") ********************");
		
		PreparedStatement statement = null;
		
		ArrayList<HashMap<String, String>> oldResults = null;
		
		// Activation moment of all records saved to internal database
		Date date = new Date();
		// One timestamp is taken per call and written to every inserted or updated row. It is
		// returned on success and replaced by -1 on any failure, and Sync relies on that value to
		// decide whether to delete stale rows.
		long time = date.getTime();
		PreparedStatement insertStatement = null;
		PreparedStatement updateStatement = null;

		try
		{
			log.info("Dodawanie i uaktualnianie rekordow");
			
			// String builder for INSERT query
			StringBuilder insertQuery = new StringBuilder();
			
			insertQuery.append("INSERT INTO ");
			insertQuery.append(sTableName);
			insertQuery.append(" (");
			
			// The column count comes from the first new row, before connectionname is added below.
			// Example: columns id and name give INSERT INTO t (id, name, criteria,
			// dateofrecordcheck, connectionname).
			for (int i=0; i<newResults.get(0).size() + 1; i++)
			{
				if (i != newResults.get(0).size())
				{
					insertQuery.append(columnNames[i] + ", ");
				}
				else
				{
					insertQuery.append("criteria, dateofrecordcheck, connectionname)");
				}
			}

			insertQuery.append(" VALUES (");
			
			// Writes one placeholder per data column plus three for the bookkeeping columns, so
			// two columns give five question marks.
			for (int i=0; i<newResults.get(0).size() + 1; i++)
			{
				if (i != newResults.get(0).size())
				{
					insertQuery.append("?, ");
				}
				else
				{
					insertQuery.append("?, ?, ?)");
				}
			}
			
			String sqlInsert = insertQuery.toString();
			
			log.info("INSERT query: " + sqlInsert);
			
			// String builder for UPDATE query
			StringBuilder updateQuery = new StringBuilder();
			
			updateQuery.append("UPDATE ");
			updateQuery.append(sTableName);
			updateQuery.append(" SET ");
			
			// Example: columns id and name with criteria "id, code" give UPDATE t SET id=?,
			// name=?, criteria=?, dateofrecordcheck=?, connectionname=? WHERE id=? AND code=?.
			for (int i=0; i<newResults.get(0).size() + 1; i++)
			{
				if (i != newResults.get(0).size())
				{
					updateQuery.append(columnNames[i] + "=?, ");
				}
				else
				{
					updateQuery.append("criteria=?, dateofrecordcheck=?" +
							", connectionname=?");
				}
			}
			
			updateQuery.append(" WHERE ");
			
			// Blank criteria end the call before any database work and return -1, so Sync skips
			// deletion.
			if (StringUtils.isBlank(sCriteria) || sCriteria.compareToIgnoreCase(" ") == 0)
			{
				log.warn("Blad w definicji kryteriow wyszukiwania");

				return -1;
			}

			// Criteria names are trimmed, so "id, code" yields id and code.
			String[] criteriaSplit = StringUtils.stripAll(sCriteria.split(","));
			
			for (int i=0; i<criteriaSplit.length; i++)
			{
				updateQuery.append(criteriaSplit[i]);
				
				if (i != criteriaSplit.length - 1)
				{
					updateQuery.append("=? AND ");
				}
				else
				{
					updateQuery.append("=?");
				}
			}

			String sqlUpdate = updateQuery.toString();
			
			log.info("UPDATE query: " + sqlUpdate);
			
			// SELECT query for the current content of internal table
			String oldQuery = "SELECT * FROM " + sTableName;
			
			// get old results from internal table
			oldResults = executeQuery(con, oldQuery);
			// The snapshot of existing rows is taken once. Rows inserted later in this call are
			// not in it, so two new rows with equal criteria values both go through INSERT.
			oldResults = lowerCase(oldResults);

			// The insert statement is the default target. The update statement is prepared lazily,
			// on the first match.
			insertStatement = con.prepareStatement(sqlInsert);
			statement = insertStatement;

			for (int i=0; i<newResults.size(); i++)
			{
				// Adding connectionname makes each row one entry larger than the column count.
				// fieldCount below relies on this to reach the bookkeeping branch.
				newResults.get(i).put("connectionname", connectionName);
			}
			
			for (int i=0; i<newResults.size(); i++)
			{
				int recordExistsCounter = 0;
				int fieldCount = newResults.get(i).size();
				
				if (oldResults != null && oldResults.size() > 0)
				{
					// For each new row, the old rows are scanned. The counter counts criteria
					// columns whose values are equal ignoring case, and a full match stops the
					// scan. Example with criteria id and code: old (1, "A") against new (1, "a")
					// gives 2 of 2, so the row is updated.
					for (int j=0; j<oldResults.size(); j++)
					{
						recordExistsCounter = 0;
						
						for (int k=0; k<criteriaSplit.length; k++)
						{
							if (oldResults.get(j).get(criteriaSplit[k]).compareToIgnoreCase(newResults.get(i).get(criteriaSplit[k])) == 0)
							{
								recordExistsCounter++;
							}
						}
						
						if (recordExistsCounter == criteriaSplit.length)
						{
							break;
						}
					}

					// With no old rows the counter stays 0, and the statement stays the insert
					// statement.
					if ( recordExistsCounter == criteriaSplit.length)
					{
						if (updateStatement == null) updateStatement = con.prepareStatement(sqlUpdate);
						statement = updateStatement;
					}
					else
					{
						statement = insertStatement;
					}
				}
				
				// Parameter layout for n data columns: 1 to n hold values bound by column type,
				// n+1 the criteria string, n+2 the timestamp, n+3 the connection name, and, for an
				// update, n+4 onward the criteria values in criteria order. With n=2 and two
				// criteria, an update binds seven parameters.
				for (int j=0; j<fieldCount; j++)
				{
					if (j < newResults.get(i).size() - 1)
					{
						nativeSql.setStatementParameter(statement, columnTypes[j],
								newResults.get(i).get(columnNames[j]), j+1);
					}
					else
					{
						// Stores the criteria list as received, which Sync has lowercased, so each
						// row records the key that identifies it.
						statement.setString(j+1, sCriteria);
						statement.setTimestamp(j+2, new Timestamp(time));
						statement.setString(j+3, connectionName);
						// Only an update has WHERE placeholders. Each criteria value is bound with
						// the type of the column of the same name, and a criteria name matching no
						// column gets an empty type string.
						if (recordExistsCounter == criteriaSplit.length)
						{
							for (int k=0; k<criteriaSplit.length; k++)
							{
								String criteriaType = "";
								
								for (int l=0; l<columnNames.length; l++)
								{
									if (criteriaSplit[k].compareToIgnoreCase(columnNames[l]) == 0)
									{
										criteriaType = columnTypes[l];
										break;
									}
								}
								
								nativeSql.setStatementParameter(statement, criteriaType,
										newResults.get(i).get(criteriaSplit[k]), j+4+k);
							}
						}
					}
				}
				// Each row is executed on its own. Any failure ends the loop, and the call returns
				// -1.
				statement.execute();
				statement.clearParameters();
			}
		}
		catch (Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			time = -1;
		}
		finally
		{
			try
			{
				if (insertStatement != null) insertStatement.close();
				if (updateStatement != null) updateStatement.close();
			}
			catch (Exception e)
			{
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}
		}
		return time;
	}

	/**
	 * Method drops all the records saved into internal database earlier than time
	 */
	private boolean deleteResults(Connection con, String sTableName, String connectionName, Long time)
	{
		log.trace("************************* deleteResults(Connection, sTableName=" + sTableName + ", connectionName=" +
				connectionName + ", time=" + time + ") ********************");
		
		boolean state = false;
		PreparedStatement statement = null;

		try
		{
			// The Long is unboxed into the Timestamp's millisecond value.
			Timestamp timestamp = new Timestamp(time);
			
			StringBuilder deleteQuery = new StringBuilder();
			
			deleteQuery.append("DELETE FROM ");
			deleteQuery.append(sTableName);
			// Only rows of this connection name last checked strictly before the time are removed.
			// For example, with time 1000 a row stamped 900 is deleted and one stamped 1000 is
			// kept. Rows of other names are untouched.
			deleteQuery.append(" WHERE dateofrecordcheck<? AND connectionname=?");
			
			String sqlDelete = deleteQuery.toString();
			
			log.info(sqlDelete);
			
			statement = con.prepareStatement(sqlDelete);
			statement.setTimestamp(1, timestamp);
			statement.setString(2, connectionName);
			statement.execute();

			// Set to true only when the delete ran without an exception.
			state = true;
		}
		catch (Exception e)
		{
			taskLog.error(e.getMessage());
			state = false;
			log.error(e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (statement != null) statement.close();
			}
			catch (Exception e)
			{
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}
		}
		return state;
	}
	
	/**
	 * Convert all keys to lower case
	 * 
	 * @param list list to convert
	 * @return new converted list
	 */
	private ArrayList<HashMap<String, String>> lowerCase(ArrayList<HashMap<String, String>> list)
	{
		log.trace("************ lowerCase(ArrayList<HashMap<String, String>>) ************");
		// Builds new maps in which only the keys are lowercased and the values are kept. If two
		// keys differ only by case, the one iterated last wins. A null list fails inside the try,
		// is logged, and yields an empty list.
		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
		
		try
		{
			for (int i = 0; i < list.size(); i++)
			{
				HashMap<String, String> oneHashMap = list.get(i);
				HashMap<String, String> oneRow = new HashMap<String, String>();
				Iterator<String> keyIterator = oneHashMap.keySet().iterator();
							
				while (keyIterator.hasNext())
				{
					String key = keyIterator.next();
					String value = oneHashMap.get(key);
					key = key.toLowerCase();
					oneRow.put(key, value);
				}
	
				results.add(oneRow);
			}
		}
		catch (Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}

		return results;
	}

	/**
	 * Query execution
	 */
	private ArrayList<HashMap<String, String>> executeQuery(Connection con, String query) throws Exception
	{
		log.trace("************************* executeQuery(Connection, query=" + query + ") ********************");
		ArrayList<HashMap<String, String>> results = null;
		
		Statement stmt = null;
		ResultSet rset = null;
		
		try
		{
			results = new ArrayList<HashMap<String, String>>();

			//Measure time of querying
			Date dtStart = new Date();
						
			log.info("Wykonanie zapytania: " + query);

			DatabaseMetaData metaData = con.getMetaData();
			
			// The level is changed only when it is supported and not already set.
			if (metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
			{
				if (con.getTransactionIsolation() != Connection.TRANSACTION_READ_UNCOMMITTED )
				{
					con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				}
			}

			stmt = con.createStatement();
			rset = stmt.executeQuery(query);
			ResultSetMetaData rsmd = rset.getMetaData();
			int numColumns = rsmd.getColumnCount();

			while (rset.next())
			{
				HashMap<String, String> oneRow = new HashMap<String, String>();
				for (int i = 1; i < numColumns + 1; i++)
				{
					String columnName = rsmd.getColumnName(i);
					// Values are read by column name, and SQL NULL becomes an empty string. This
					// means the criteria comparisons in addResults get non-null values for the
					// rows read here.
					String value = rset.getString(columnName);
					if (value == null) value = "";
					oneRow.put(columnName, value);
				}
				results.add(oneRow);
			}
			
			log.info("Ilosc zwroconych wynikow: " + results.size());
			
			Date dtEnd = new Date();

			// Elapsed milliseconds between the start of the query and the end of row collection.
			log.info("Przyblizony czas wykonania zapytania: " + (dtEnd.getTime() - dtStart.getTime()));
			return results;
		}
		catch (Exception e)
		{
			taskLog.error(e.getMessage());
			// Written to the task log, then rethrown for the caller's catch.
			throw e;
		}
		finally
		{
			// This close is not wrapped in a try, so an exception from it leaves the method like
			// any other exception.
			if (stmt != null) stmt.close();
		}
	}
}
