package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.dataFileSync.ListConf;
import com.talrarex.CUF.database.dataFileSync.ListConfManager;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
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
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Klasa udostępnia metody służące do synchronizowania pliku z lokalną bazą danych.
 * 
 */
public class DataFileSync extends AbstractAdvancedTask
{
	public static Logger log = Logger.getLogger(DataFileSync.class);
	
	// Set by the private Sync when a run ends in an error.
	private boolean syncFailed;
	
	/**
	 * 
	 * Metoda pobierająca dane ze wskazanego zewnętrznego źródła danych (za pomocą pliku csv lub xls).<br>
	 * Przeprowadzana jest dynamiczna struktura wewnętrznej bazy danych.<br>
	 * Przeprowadzana jest synchronizacja (dodawanie, edycja wierszy) pobranych danych z danymi znajdującymi się w lokalnej bazie danych.<br>
	 * Opcjonalnie tworzona jest klasa QueryDataChooser pozwalająca na wybieranie wartości z listy rozwijanej w formularzu.<br>
	 * Tworzenie listy rozwijanej znajdować ma zastosowanie w głównie w przypadku, gdy ilość dostępnych wartości w liście rozwijanej nie jest duża.
	 * @param sGetDataConfName - oznaczenie konfiguracji tabeli przechowującej dane z pliku
	 * @param sFilePath - ścieżka pliku z którego pobierane będą dane
	 * @param sSeparator - znak separacji
	 * @param checkLastModification - sprawdzanie daty ostatniej modyfikacji pliku
	 * 		 (Uwaga! W celu korzystania z opcji daty modyfikacji należy mieć uprawnienia do odczytywania właściwości plików z serwera)
	 * @throws Exception
	 */
	public void Sync(
		@TaskParam(name = "advancedTask.paramName.getDataConfName", description = "advancedTask.paramDesc.getDataConfName") String sGetDataConfName, 
		@TaskParam(name = "advancedTask.paramName.filePath", description = "advancedTask.paramDesc.filePath") String sFilePath, 
		@TaskParam(name = "advancedTask.paramName.separator", description = "advancedTask.paramDesc.separator") String sSeparator, 
		@TaskParam(name = "advancedTask.paramName.checkLastModification", description = "advancedTask.paramDesc.checkLastModification") boolean checkLastModification
		)
	{
		Sync(sGetDataConfName, sFilePath, sSeparator, checkLastModification, true, "UTF-8", "", "");
	}
	
	/**
	 * 
	 * Metoda pobierająca dane ze wskazanego zewnętrznego źródła danych (za pomocą pliku csv lub xls).<br>
	 * Przeprowadzana jest dynamiczna struktura wewnętrznej bazy danych.<br>
	 * Przeprowadzana jest synchronizacja (dodawanie, edycja wierszy) pobranych danych z danymi znajdującymi się w lokalnej bazie danych.<br>
	 * Opcjonalnie tworzona jest klasa QueryDataChooser pozwalająca na wybieranie wartości z listy rozwijanej w formularzu.<br>
	 * Tworzenie listy rozwijanej znajdować ma zastosowanie w głównie w przypadku, gdy ilość dostępnych wartości w liście rozwijanej nie jest duża.
	 * @param sGetDataConfName - oznaczenie konfiguracji tabeli przechowującej dane z pliku
	 * @param sFilePath - ścieżka pliku z którego pobierane będą dane
	 * @param sSeparator - znak separacji
	 * @param checkLastModification - sprawdzanie daty ostatniej modyfikacji pliku
	 * 		 (Uwaga! W celu korzystania z opcji daty modyfikacji należy mieć uprawnienia do odczytywania właściwości plików z serwera)
	 * @param bHeader - czy plik ma nagłówki
	 * @param sCoding - kodowanie pliku
	 * @throws Exception
	 */
	public void Sync(
		@TaskParam(name = "advancedTask.paramName.getDataConfName", description = "advancedTask.paramDesc.getDataConfName") String sGetDataConfName, 
		@TaskParam(name = "advancedTask.paramName.filePath", description = "advancedTask.paramDesc.filePath") String sFilePath, 
		@TaskParam(name = "advancedTask.paramName.separator", description = "advancedTask.paramDesc.separator") String sSeparator, 
		@TaskParam(name = "advancedTask.paramName.checkLastModification", description = "advancedTask.paramDesc.checkLastModification") boolean checkLastModification, 
		@TaskParam(name = "advancedTask.paramName.header", description = "advancedTask.paramDesc.header") boolean bHeader, 
		@TaskParam(name = "advancedTask.paramName.coding", description = "advancedTask.paramDesc.coding") String sCoding
		)
	{
		Sync(sGetDataConfName, sFilePath, sSeparator, checkLastModification, bHeader, sCoding, "", "");
	}
	
	/**
	 * Metoda pobierająca dane ze wskazanego zewnętrznego źródła danych (za pomocą pliku csv lub xls).<br>
	 * Przeprowadzana jest dynamiczna struktura wewnętrznej bazy danych.<br>
	 * Przeprowadzana jest synchronizacja (dodawanie, edycja wierszy) pobranych danych z danymi znajdującymi się w lokalnej bazie danych.<br>
	 * Opcjonalnie tworzona jest klasa QueryDataChooser pozwalająca na wybieranie wartości z listy rozwijanej w formularzu.<br>
	 * Tworzenie listy rozwijanej znajdować ma zastosowanie w głównie w przypadku, gdy ilość dostępnych wartości w liście rozwijanej nie jest duża.
	 * @param sGetDataConfName - oznaczenie konfiguracji tabeli przechowującej dane z pliku
	 * @param sFilePath - ścieżka pliku z którego pobierane będą dane
	 * @param sSeparator - znak separacji
	 * @param checkLastModification - sprawdzanie daty ostatniej modyfikacji pliku
	 * 		 (Uwaga! W celu korzystania z opcji daty modyfikacji należy mieć uprawnienia do odczytywania właściwości plików z serwera)
	 * @param bHeader - czy plik ma nagłówki
	 * @param sCoding - kodowanie pliku
	 * @param sQueryDCName - nazwa zapytania QueryDataChooser
	 * @param sProcessVariables - mapowanie kolumn z tabeli zawierającej dane z pliku na zmienne procesowe 
	 * 		(pole DCKEY odpowiada za wybraną wartość)
	 * @throws Exception
	 */
	public void Sync(
		@TaskParam(name = "advancedTask.paramName.getDataConfName", description = "advancedTask.paramDesc.getDataConfName") String sGetDataConfName, 
		@TaskParam(name = "advancedTask.paramName.filePath", description = "advancedTask.paramDesc.filePath") String sFilePath, 
		@TaskParam(name = "advancedTask.paramName.separator", description = "advancedTask.paramDesc.separator") String sSeparator, 
		@TaskParam(name = "advancedTask.paramName.checkLastModification", description = "advancedTask.paramDesc.checkLastModification") boolean checkLastModification, 
		@TaskParam(name = "advancedTask.paramName.header", description = "advancedTask.paramDesc.header") boolean bHeader, 
		@TaskParam(name = "advancedTask.paramName.coding", description = "advancedTask.paramDesc.coding") String sCoding, 
		@TaskParam(name = "advancedTask.paramName.queryDcName", description = "advancedTask.paramDesc.queryDcName") String sQueryDCName, 
		@TaskParam(name = "advancedTask.paramName.processVariables", description = "advancedTask.paramDesc.processVariables") String sProcessVariables
		)
	{
		Sync(sGetDataConfName, sFilePath, sSeparator, checkLastModification, bHeader, sCoding, sQueryDCName, sProcessVariables, "");
	}
	
	/**
	 * Metoda pobierająca dane ze wskazanego zewnętrznego źródła danych (za pomocą pliku csv lub xls).<br>
	 * Przeprowadzana jest dynamiczna struktura wewnętrznej bazy danych.<br>
	 * Przeprowadzana jest synchronizacja (dodawanie, edycja wierszy) pobranych danych z danymi znajdującymi się w lokalnej bazie danych.<br>
	 * Opcjonalnie tworzona jest klasa QueryDataChooser pozwalająca na wybieranie wartości z listy rozwijanej w formularzu.<br>
	 * Tworzenie listy rozwijanej znajdować ma zastosowanie w głównie w przypadku, gdy ilość dostępnych wartości w liście rozwijanej nie jest duża.
	 * @param sGetDataConfName - oznaczenie konfiguracji tabeli przechowującej dane z pliku
	 * @param sFilePath - ścieżka pliku z którego pobierane będą dane
	 * @param sSeparator - znak separacji
	 * @param checkLastModification - sprawdzanie daty ostatniej modyfikacji pliku
	 * 		 (Uwaga! W celu korzystania z opcji daty modyfikacji należy mieć uprawnienia do odczytywania właściwości plików z serwera)
	 * @param bHeader - czy plik ma nagłówki
	 * @param sCoding - kodowanie pliku
	 * @param sQueryDCName - nazwa zapytania QueryDataChooser
	 * @param sProcessVariables - mapowanie kolumn z tabeli zawierającej dane z pliku na zmienne procesowe 
	 * 		(pole DCKEY odpowiada za wybraną wartość)
	 * @param sheetName - nazwa arkusz z którego dane mają być pobierane
	 * @throws Exception
	 */
	public void Sync(
			@TaskParam(name = "advancedTask.paramName.getDataConfName", description = "advancedTask.paramDesc.getDataConfName") String sGetDataConfName, 
			@TaskParam(name = "advancedTask.paramName.filePath", description = "advancedTask.paramDesc.filePath") String sFilePath, 
			@TaskParam(name = "advancedTask.paramName.separator", description = "advancedTask.paramDesc.separator") String sSeparator, 
			@TaskParam(name = "advancedTask.paramName.checkLastModification", description = "advancedTask.paramDesc.checkLastModification") boolean checkLastModification, 
			@TaskParam(name = "advancedTask.paramName.header", description = "advancedTask.paramDesc.header") boolean bHeader, 
			@TaskParam(name = "advancedTask.paramName.coding", description = "advancedTask.paramDesc.coding") String sCoding, 
			@TaskParam(name = "advancedTask.paramName.queryDcName", description = "advancedTask.paramDesc.queryDcName") String sQueryDCName, 
			@TaskParam(name = "advancedTask.paramName.processVariables", description = "advancedTask.paramDesc.processVariables") String sProcessVariables, 
			@TaskParam(name = "advancedTask.paramName.sheetName", description = "advancedTask.paramDesc.sheetName") String sheetName
			)
	{
		// Runs the sync inside a JDBC connection from the transaction wrapper; the
		// connection-taking overloads skip this.
		TransactionWrapper.get().doInJdbcConnection(cn -> {
			Sync(sGetDataConfName, sFilePath, sSeparator, checkLastModification, bHeader, sCoding, sQueryDCName, sProcessVariables, cn, sheetName);
		});
	}
	
	public void Sync(
			String sGetDataConfName, 
			String sFilePath, 
			String sSeparator, 
			boolean checkLastModification, 
			boolean bHeader, 
			String sCoding, 
			String sQueryDCName, 
			String sProcessVariables,
			Connection con
			)
	{
		// A null sheet name means the first sheet of an xls file.
		Sync(sGetDataConfName, sFilePath, sSeparator, checkLastModification, bHeader, sCoding, sQueryDCName, sProcessVariables, con, null);
	}
	
	/**
	 * Metoda pobierająca dane ze wskazanego zewnętrznego źródła danych (za pomocą pliku csv lub xls).<br>
	 * Przeprowadzana jest dynamiczna struktura wewnętrznej bazy danych.<br>
	 * Przeprowadzana jest synchronizacja (dodawanie, edycja wierszy) pobranych danych z danymi znajdującymi się w lokalnej bazie danych.<br>
	 * Opcjonalnie tworzona jest klasa QueryDataChooser pozwalająca na wybieranie wartości z listy rozwijanej w formularzu.<br>
	 * Tworzenie listy rozwijanej znajdować ma zastosowanie w głównie w przypadku, gdy ilość dostępnych wartości w liście rozwijanej nie jest duża.
	 * @param sGetDataConfName - oznaczenie konfiguracji tabeli przechowującej dane z pliku
	 * @param sFilePath - ścieżka pliku z którego pobierane będą dane
	 * @param sSeparator - znak separacji
	 * @param checkLastModification - sprawdzanie daty ostatniej modyfikacji pliku
	 * 		 (Uwaga! W celu korzystania z opcji daty modyfikacji należy mieć uprawnienia do odczytywania właściwości plików z serwera)
	 * @param bHeader - czy plik ma nagłówki
	 * @param sCoding - kodowanie pliku
	 * @param sQueryDCName - nazwa zapytania QueryDataChooser
	 * @param sProcessVariables - mapowanie kolumn z tabeli zawierającej dane z pliku na zmienne procesowe 
	 * 		(pole DCKEY odpowiada za wybraną wartość)
	 * @param sheetName - nazwa arkusz z którego dane mają być pobierane
	 * @throws Exception
	 */
	@SneakyThrows
	public void Sync(
		String sGetDataConfName, 
		String sFilePath, 
		String sSeparator, 
		boolean checkLastModification, 
		boolean bHeader, 
		String sCoding, 
		String sQueryDCName, 
		String sProcessVariables,
		Connection con,
		String sheetName
		)
	{
		if(checkLastModification)
		{
			try
			{
				// The path is normalised to forward slashes before the existence check, the same
				// as the private Sync does.
				File file = new File(CUFTools.convertBackslashesToSlashes(sFilePath));
				if(file != null && file.exists())
				{
					ListConf oList = ListConfManager.getListConfByName(sGetDataConfName);
					if(oList != null)
					{
						Long lastModification = oList.getLastModification();
						log.debug("Data ostatniej modyfikacji pliku z danymi: " + new Date(file.lastModified()));
						if(lastModification == null)
						{
							log.debug("Plik nie był jeszcze synchronizowany");
						}
						else
						{
							log.debug("Data ostatniej synchronizacji pliku: " + new Date(lastModification));
						}
						
						// The stored modification time is updated only after a sync without errors,
						// so a sync that fails is retried on the next run.
						if(lastModification == null || file.lastModified() > lastModification)
						{
							long fileModification = file.lastModified();
							
							// Errors inside this call are caught and logged by the private Sync
							// and never reach the catch blocks here.
							Sync(sGetDataConfName, sFilePath, sSeparator, bHeader, sCoding, sQueryDCName, sProcessVariables, con, sheetName);
							if(!syncFailed)
							{
								oList.setLastModification(fileModification);
								ListConfManager.update(oList);
							}
						}
						else
						{
							log.info("Synchronizacja nie została wykonana, ponieważ plik z danymi nie został zmodyfikowany");
						}
					}
					else
					{
						throw new CUFException("Konfiguracja aktualizowanej listy o nazwie " + sGetDataConfName + " nie istnieje");
					}
				}
				else
				{
					throw new CUFException("Plik z danymi nie istnieje w lokalizacji " + sFilePath);
				}
			}
			catch(CUFException e)
			{
				log.warn(e.getMessage());
				throw e;
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
				throw e;
			}
		}
		else
		{
			Sync(sGetDataConfName, sFilePath, sSeparator, bHeader, sCoding, sQueryDCName, sProcessVariables, con, sheetName);
		}
	}
	
	@AdvancedTask(name = "DataFileSync", description = "DataFileSync_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void Sync(
		@TaskParam(name = "advancedTask.paramName.getDataConfName", description = "advancedTask.paramDesc.getDataConfName") String sGetDataConfName, 
		@TaskParam(name = "advancedTask.paramName.filePath", description = "advancedTask.paramDesc.filePath") String sFilePath, 
		@TaskParam(name = "advancedTask.paramName.separator", description = "advancedTask.paramDesc.separator") String sSeparator
		) throws Exception
	{
		Sync(sGetDataConfName, sFilePath, sSeparator, true, "UTF-8");
	}
	
	public void Sync(
		@TaskParam(name = "advancedTask.paramName.getDataConfName", description = "advancedTask.paramDesc.getDataConfName") String sGetDataConfName, 
		@TaskParam(name = "advancedTask.paramName.filePath", description = "advancedTask.paramDesc.filePath") String sFilePath,
		@TaskParam(name = "advancedTask.paramName.separator", description = "advancedTask.paramDesc.separator") String sSeparator, 
		@TaskParam(name = "advancedTask.paramName.header", description = "advancedTask.paramDesc.header") boolean bHeader, 
		@TaskParam(name = "advancedTask.paramName.coding", description = "advancedTask.paramDesc.coding") String sCoding) throws Exception
	{
		TransactionWrapper.get().doInJdbcConnection(cn -> {
			Sync(sGetDataConfName, sFilePath, sSeparator, bHeader, sCoding, "", "", cn, null);
		});
	}
	
	/**
	 * Core sync: reads the file by extension, creates or extends the table, upserts rows by the
	 * configured criteria, removes rows not refreshed, and optionally registers a
	 * QueryDataChooser. All errors are logged to taskLog and log and not rethrown.
	 */
	private void Sync(String sGetDataConfName, String sFilePath, String sSeparator, boolean bHeader, String sCoding, String sQueryDCName, String sProcessVariables, Connection con, String sheetName)
	{
		log.info("************ Sync(sGetDataConfName=" + sGetDataConfName + "sFilePath=" + sFilePath + ", sSeparator=" + sSeparator + ", bHeader=" + String.valueOf(bHeader) + ", sCoding=" + sCoding + ", sQueryDCName=" + sQueryDCName + ", sProcessVariables=" + sProcessVariables + ") ************");
		
		long startTime = new Date().getTime();
		syncFailed = false;
		
		String sExt = "";
		String dbName = null;
		ArrayList<HashMap<String, String>> inputData = null;
		
		try
		{
			sFilePath = CUFTools.convertBackslashesToSlashes(sFilePath);
			File file = new File(sFilePath);
			if(file != null && file.exists())
			{
				ListConf oList = ListConfManager.getListConfByName(sGetDataConfName);
				if(oList != null)
				{
					String sFileName = file.getName();
					int dotPos = sFileName.lastIndexOf(".");
					// With no dot lastIndexOf gives -1, so the whole file name becomes the
					// extension and is rejected below.
					sExt = sFileName.substring(dotPos + 1, sFileName.length());
					// The word "semicolon" is accepted in place of ";" for the separator
					// parameter.
					if(sSeparator != null && sSeparator.equalsIgnoreCase("semicolon"))
					{
						sSeparator = ";";
					}
					
					if(sExt.equalsIgnoreCase("xls"))
					{
						log.info("Pobieranie danych z arkusza Excel xls");
						
						inputData = getDataFromXls(file, oList, sheetName);
					}
					else if(sExt.equalsIgnoreCase("csv"))
					{
						log.info("Pobieranie danych z arkusza csv");
						
						inputData = getDataFromTxt(file, oList, sSeparator, bHeader, sCoding);
					}
					else if(sExt.equalsIgnoreCase("txt"))
					{
						log.info("Pobieranie danych z pliku tekstowego");
						
						//zakładam, że pierwszy wiersz pliku zawiera nagłówki i trzeba go pominąć
						inputData = getDataFromTxt(file, oList, sSeparator, true, null);
					}
					else
					{
						throw new CUFException("Rozszerzenie " + sExt + " pliku z danymi nie jest akceptowane");
					}
					// An empty result stops the sync before any table is touched, so an empty file
					// never wipes existing rows.
					if(inputData == null || inputData.size() == 0)
					{
						throw new CUFException("Plik z danymi z lokalizacji " + sFilePath + " jest pusty lub nie uzyskano z niego danych");
					}
					
					dbName = HibernateUtil.getDatabaseVendor().name();
					log.info("Nazwa wewnetrznej bazy danych: " + dbName);
					
					String sTableName = oList.getTableName();
					String[] columnNames = oList.getColumnsTab();
					String[] columnsTypes = oList.getColumnsTypesTab();
					String sCriteria = oList.getCriteria();
					
					// Stays false unless the table already exists.
					boolean deleteNeeded = false; //przy tworzeniu tabeli nie usuwamy potem danych (zakładamy, że nie miały być w pustej tabeli)
					
					if(con != null)
					{
						DatabaseMetaData databaseMetaData = con.getMetaData();
						// Dirty reads are switched on only when the driver supports them; the
						// setting stays on the connection after this method returns.
						if(databaseMetaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED) && con.getTransactionIsolation() != Connection.TRANSACTION_READ_UNCOMMITTED)
						{
							con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
						}
						
						//jesli w bazie istnieje juz tabela o danej nazwie
						try(ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null))
						{
							if(tables.next())
							{
								log.info("Tabela " + sTableName + " istnieje w bazie danych ");
								//ze wzgledu na rozne wersje dla SQL i PostgreSQL sprawdzam po prostu jaki jest typ zmiennej
								//i jak nie initem ani intem to zamiennie 
								log.info("Sprawdzanie zgodnosci ilosci kolumn");
								deleteNeeded = true;
								
								// The SELECT is run only for its metadata, to list the existing
								// column names; only missing configured columns are added, none
								// are removed or retyped.
								try (Statement statement = con.createStatement(); ResultSet allFromTable = statement.executeQuery("SELECT * FROM " + sTableName))
								{	
									ResultSetMetaData checkColumnsData = allFromTable.getMetaData();
									boolean columnExists = false;
									for(int l=0; l<columnNames.length; l++)
									{
										columnExists = false;
										for(int k=1; k<checkColumnsData.getColumnCount()+1; k++)
										{
											if(checkColumnsData.getColumnName(k).equalsIgnoreCase(columnNames[l]))
											{
												columnExists = true;
												break;
											}
										}
										if(!columnExists)
										{
											String thisColumnType = "";
											// On SQL Server the configured type is mapped to a
											// native one; on other databases the configured type
											// string is used as given, except double, which
											// becomes float8.
											if(dbName.equalsIgnoreCase("MicrosoftSQLServer"))
											{
												if(columnsTypes[l].equals("integer") || columnsTypes[l].equals("int"))
												{
													thisColumnType = "int";
												}
												else if(columnsTypes[l].equals("float") || columnsTypes[l].equals("double"))
												{
													thisColumnType = "float";
												}
												else if(columnsTypes[l].equals("timestamp"))
												{
													thisColumnType = "datetime";
												}
												else
												{
													thisColumnType = "varchar(1024)";
												}
											}
											else
											{
												thisColumnType = columnsTypes[l].equals("double") || columnsTypes[l].equals("double8") ? "float8" : columnsTypes[l];
											}
											
											log.info("Dodawanie nowej kolumny " + columnNames[l] + " typu " + thisColumnType + " do tabeli " + sTableName);
											String createColumnQuery = "ALTER TABLE " + sTableName + " ADD COLUMN " + columnNames[l] + " " + thisColumnType;
											statement.addBatch(createColumnQuery);
											log.info("Query: " + createColumnQuery);
										}
									}
									statement.executeBatch();
								}
							}
							else
							{
								log.info("Tabela " + sTableName + " nie istnieje w bazie danych ");
								log.info("Tworzenie tabeli " + sTableName);
								
								deleteNeeded = false; //przy tworzeniu tabeli nie usuwamy potem danych, bo zakladamy ze w pustej tabeli nie bylo danych
								try (Statement statement = con.createStatement())
								{
									String[] batchQueries = null;
									
									if(dbName.equalsIgnoreCase("MicrosoftSQLServer"))
									{
										batchQueries = getCreateTableQueriesMSSQL(sTableName, columnNames, columnsTypes);
									}
									else
									{
										batchQueries = getCreateTableQueriesPostgreSQL(sTableName, columnNames, columnsTypes);
									}
									
									for(String createQuery : batchQueries)
									{
										statement.addBatch(createQuery);
										log.info("Query: " + createQuery);
									}
									statement.executeBatch();
								}
								catch(SQLException sqle)
								{
									taskLog.error(sqle.getMessage());
									log.error(sqle.getMessage(), sqle);
									throw sqle;
								}
							}
						}
						
						// Keys are lower-cased to match columnNames, which addResults lower-cases
						// in place before building the queries.
						inputData = lowerCase(inputData);
						
						long time = addResults(con, inputData, columnNames, columnsTypes, sTableName, sCriteria, sGetDataConfName, dbName);
						if(time == -1)
						{
							syncFailed = true;
						}
						
						// Deletion runs only after a table that already existed was filled; a
						// freshly created table has no older rows to drop.
						if(deleteNeeded)
						{
							/*
							 * usuwanie jest wykonywane tylko wtedy gdy tabela juz istnieje przed zapisem nowych danych, 
							 * poniewaz juz istniejace w niej dane moga byc niezgodne z aktualnie wpisywanymi danymi,
							 * dlatego nalezy po wpisaniu nowych danych usunac te nieodpowiednie
							 * */
							
							boolean state = false;
							
							// Skipping the delete after a failed add keeps old rows rather than
							// removing data the failed run never replaced.
							if (time != -1)
							{
								state = deleteResults(con, sTableName, sGetDataConfName, time);
							}
							else
							{
								log.warn("Rekordy nie beda usuwane, gdyz wystapil blad w funkcji dodawania rekordow (funkcja addResults)");
							}
							
							if (state)
							{
								log.info("Proces usuwania nieaktualnych rekordow zakonczony powodzeniem");
							}
							else
							{
								log.warn("Proces usuwania nieaktualnych rekordow zakonczony niepowodzeniem. Mozliwosc wystepowania niepoprawnych danych w tabeli " + sTableName);
							}
						}
						
						if(!Tools.isNullOrEmpty(sQueryDCName))
						{
							/*
							 * Generowanie zapytania QueryDataChooser i definicji Data Choosera
							 * */
							log.info("Generowanie zapytania QueryDataChooser i definicji Data Choosera");
							String comaSql = ", ";
							String orSql = " or ";
							String enter = System.getProperty("line.separator");
							String dcDef = "";
							String sQuery = "select ";
							String sParameters = "";
							String sCountQuery = "select count(1) ";
							String sExternalDB = "false";
							String sConfName = "";
							String sClassName = "";
							
							int iNoOfMapping = 1;
							// The literal text "NULL" is treated as no mapping.
							if(sProcessVariables == null || sProcessVariables.equalsIgnoreCase("NULL")) sProcessVariables = "";
							// Limit -1 keeps trailing empty entries, so "a,,b," yields four
							// mappings, the last two empty.
							String[] procVarMappingTable = sProcessVariables.split(",", -1);
							
							dcDef += "class=com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser" + enter;
							dcDef += "formCriteria=" + enter;
							
							for(String columnName : columnNames) 
							{
								sQuery += columnName + comaSql;
								sParameters += "DCKEY,"; 
								
								String procVarMapping = "";
								try
								{
									// Columns beyond the mapping list get an empty mapping; the
									// index error is only logged to taskLog.
									procVarMapping = procVarMappingTable[iNoOfMapping - 1];
								}
								catch(Exception mappingError)
								{
									taskLog.error(mappingError.getMessage());
									procVarMapping = "";
								}
								
								// Each mapping line is column;process variable;column, numbered
								// from 1 in column order.
								dcDef += "mapping" + iNoOfMapping + "=" + columnName + ";" + procVarMapping + ";" + columnName + enter;
								iNoOfMapping++;
							}
							dcDef += "type=combobox" + enter;
							dcDef += "comboForceSelection=true" + enter;
							dcDef += "NameForQuery=" + sQueryDCName;
							
							log.info("Definicja Data Choosera:" + enter + dcDef);
							
							// Strips the trailing separator left by the loop; e.g. "select a, b, "
							// becomes "select a, b".
							if (sQuery.endsWith(comaSql)) sQuery = sQuery.substring(0, sQuery.length() - comaSql.length());
							if (sParameters.endsWith(",")) sParameters = sParameters.substring(0, sParameters.length() -1);
							sQuery += " from " + sTableName + " where ";
							sCountQuery += " from " + sTableName + " where ";
							for(String columnName : columnNames)
							{
								// SQL Server concatenates with +, the others with ||, so the LIKE
								// pattern becomes %value% on each database.
								if(dbName.equalsIgnoreCase("MicrosoftSQLServer"))
								{
									String condition = "upper(" + columnName + ") like upper('%' + ? + '%')" + orSql;
									sQuery += condition;
									sCountQuery += condition;
								}
								else
								{
									String condition = "upper(" + columnName + ") like upper('%' || ? || '%')" + orSql;
									sQuery += condition;
									sCountQuery += condition;
								}
							}
							
							// Every column is OR-ed into the search, so a row matches if any
							// column contains the typed text, case-insensitively.
							if(sQuery.endsWith(orSql)) sQuery = sQuery.substring(0, sQuery.length() - orSql.length());
							if(sCountQuery.endsWith(orSql)) sCountQuery = sCountQuery.substring(0, sCountQuery.length() - orSql.length());
							log.info("Wygenerowane zapytanie dla QueryDataChooser: " + sQuery);
							log.info("Wygenerowane zapytanie dla ilosci wynikow dla QueryDataChooser: " + sCountQuery);
							
							QueryDataChooserManagement.AddQueryDataChooser(sQueryDCName, sQuery, sParameters, sCountQuery, sExternalDB, sConfName, sClassName);
						}
					}
					else
					{
						log.warn("Brak polaczenia z wewnetrzna baza danych");
					}
				}
				else
				{
					throw new CUFException("Konfiguracja aktualizowanej listy o nazwie " + sGetDataConfName + " nie istnieje");
				}
			}
			else
			{
				throw new CUFException("Plik z danymi nie istnieje w lokalizacji " + sFilePath);
			}
		}
		catch (CUFException e)
		{
			syncFailed = true;
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch (Exception e)
		{
			syncFailed = true;
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);	
		}
		
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego Sync: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	/**
	 * Metoda pobierająca dane z pliku arkusza Excel 97/2000/XP/2003 Workbook.
	 * Pobierane dane przekazywane do listy tablic, odpowiadających jednej linii pliku.
	 * Poszczególna linia rozbijana jest na pola odpowiadające poszczególnym kolumnom pliku.
	 * @param file obiekt pliku Excel
	 * @param oList obiekt klasy ListConf zawierający konfigurację tabeli przechowującej dane
	 * @return lista tablic przechowująca dane pobrane z pliku
	 * @throws Exception
	 */
	private ArrayList<HashMap<String,String>> getDataFromXls(File file, ListConf oList) throws Exception
	{
		return getDataFromXls(file, oList, null);
	}
	
	/**
	 * Metoda pobierająca dane z pliku arkusza Excel 97/2000/XP/2003 Workbook.
	 * Pobierane dane przekazywane do listy tablic, odpowiadających jednej linii pliku.
	 * Poszczególna linia rozbijana jest na pola odpowiadające poszczególnym kolumnom pliku.
	 * @param file obiekt pliku Excel
	 * @param oList obiekt klasy ListConf zawierający konfigurację tabeli przechowującej dane
	 * @param sSheetName nazwa arkusza, z którego mają być pobierane dane
	 * @return lista tablic przechowująca dane pobrane z pliku
	 * @throws Exception
	 */
	private ArrayList<HashMap<String,String>> getDataFromXls(File file, ListConf oList, String sSheetName) throws Exception
	{
		log.trace("******************* getDataFromXls() ******************* ");
		
		ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
		
		int columnCount = oList.getColumnsCount();
		String[] columnNames = oList.getColumnsTab();
		
		File xls = file;
		Workbook w = null;
		
		try
		{
			WorkbookSettings wbs = new WorkbookSettings();
			// Cell text of the workbook is decoded as ISO-8859-2, not as the sCoding parameter.
			wbs.setEncoding("ISO-8859-2");
			w = Workbook.getWorkbook(xls, wbs);
			
			Sheet sheet = null;
			
			if(Tools.isNullOrEmpty(sSheetName))
			{
				sheet = w.getSheet(0);
			}
			else
			{
				sheet = w.getSheet(sSheetName);
			}
			
			if(sheet == null)
			{
				throw new Exception("Arkusz o podanej nazwie nie istnieje.");
			}
			
			HashMap<String, Integer> header = new HashMap<>();
			
			// Only the first getColumnsCount cells of row 0 are read as headers; a configured
			// column whose header lies further right is never found.
			for (int i = 0; i < columnCount; i++)
			{
				String cell = sheet.getCell(i, 0).getContents();
				header.put(cell, i);
			}
			
			HashMap<String,String> singleRow;
			String cellContent;
			
			// Row 0 is always the header in xls, whatever the header flag says.
			for (int i = 1; i < sheet.getRows(); i++)
			{				
				try
				{
					singleRow = new HashMap<String,String>();
					for (int j = 0; j < columnCount; j++)
					{
						// Configured columns missing from the header row are left out of the row
						// map instead of being stored as empty.
						if (header.containsKey(columnNames[j]))
						{
							cellContent = sheet.getCell(header.get(columnNames[j]), i).getContents();
							if(cellContent != null)
							{							
								cellContent = cellContent.trim();
								singleRow.put(columnNames[j], cellContent);
							}
						}
					}
					
					results.add(singleRow);
				}
				catch (Exception e)
				{
					log.error(e.getMessage(), e);
					throw e;
				}
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			if(w != null)
			{
				w.close();
			}
		}
		return results;
	}
	
	/**
	 * Metoda pobierająca dane z pliku tekstowego lub z pliku arkusza CSV.
	 * Pobierane dane przekazywane do listy tablic, odpowiadających jednej linii pliku.
	 * Poszczególna linia rozbijana jest na pola odpowiadające poszczególnym kolumnom pliku.
	 * @param file obiekt pliku tekstowego lub arkusza CSV
	 * @param oList obiekt klasy ListConf zawierający konfigurację tabeli przechowującej dane
	 * @param sSeparator separator kolumn w pliku
	 * @param header czy plik posiada nagłówek
	 * @param sCoding kodowanie pliku
	 * @return lista tablic przechowująca dane pobrane z pliku
	 */
	private ArrayList<HashMap<String,String>> getDataFromTxt(File file, ListConf oList, String sSeparator, boolean header, String sCoding)
	{
		ArrayList<HashMap<String,String>> results = new ArrayList<>();
		
		BufferedReader in = null;
		String sLine;
		int iLineNr = 0;
		int headerRow = 0;
		int columnCount = oList.getColumnsCount();
		String[] columnNames = oList.getColumnsTab();
		
		try
		{
			if(Tools.isNullOrEmpty(sCoding))
			{
				sCoding = "UTF-8";
			}
			if(header)
			{
				headerRow = 1;
			}
			
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file),sCoding));
			while ((sLine = in.readLine()) != null)
			{
				// Encoding to UTF-8 and decoding back gives the same string; the file's charset is
				// applied by the reader above.
				byte [] lineBytes = sLine.getBytes("UTF-8");
				sLine = new String(lineBytes, "UTF-8");
				iLineNr++;
				
				//dla nagłówka nie wykonuj
				if(iLineNr > headerRow) {
					
					String[] tempTab = null;
					if(sLine.length() == 0)
					{
						continue;
					}
					
					// Fields are taken by position; the configured column order must match the
					// file's column order.
					tempTab = readLineFromFile(sLine, sSeparator, columnCount);
					
					String cellContent;
					HashMap<String,String> singleRow = new HashMap<String,String>();
					
					for (int i = 0; i < columnCount; i++)
					{
						// Empty lines are skipped above, so tempTab holds a field for every
						// configured column here.
						cellContent = tempTab[i];
						
						if(cellContent != null)
						{		
							cellContent = cellContent.trim();
							singleRow.put(columnNames[i], cellContent);
						}
					}
					results.add(singleRow);
				}
			}
		}
		catch (Exception e)
		{
			// Read errors are logged and the list is emptied, so the caller reports an empty
			// file and touches no rows.
			results.clear();
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);	
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);	
			}
		}
		return results;
	}
	
	/**
	 * Metoda rozbijająca linię pliku na pojedyncze pola
	 * @param sLine linia pliku
	 * @param sSeparation separator kolumn w pliku
	 * @param iTokensNr liczba pól
	 * @return tablica zawierająca linię pliku rozbitą na pola
	 * @throws Exception
	 */
	private String[] readLineFromFile(String sLine, String sSeparation, int iTokensNr) throws Exception {
		
		// The tokenizer is passed on but never read; splitting is done with String.split.
		StringTokenizer t = new StringTokenizer(sLine, sSeparation);
		String[] sTab = null;
		
		if (iTokensNr <= 0) {
			
			// With no configured column count the raw split result is returned unpadded.
			sTab = getTokens(sLine,sSeparation);
		}
		else {
			
			sTab = getTokens(sLine, t, iTokensNr,sSeparation);
		}
		return sTab;
	}
	
	/**
	 * Metoda wydłużająca krótką tablicę do długości programowej przez dodanie pustych pól. 
	 * @param sLine linia pliku
	 * @param t obiekt klasy StringTokenizer
	 * @param iTokenNr właściwa (programowa) ilość pól
	 * @param sSepartor separator kolumn w pliku
	 * @return tablica wydłużona
	 * @throws Exception
	 */
	private String[] getTokens(String sLine, StringTokenizer t, int iTokenNr, String sSepartor) throws Exception {
		
		String[] sTab = new String[iTokenNr];
		String[] sTabTemp;
		
		sTabTemp = getTokens(sLine, sSepartor);
		// Short lines are padded with "" up to iTokenNr and longer ones truncated; e.g. "a;b" for
		// 4 columns gives [a, b, "", ""].
		if (sTabTemp.length != sTab.length) {
			
			for (int i = 0; i < sTabTemp.length; i++) {
				
				if (i < sTab.length) {
				
					sTab[i] = sTabTemp[i];
				}
			}
			for (int i = sTabTemp.length; i < iTokenNr; i++) {
				
				if (i < sTab.length) {
					
					sTab[i] = "";
				}
			}
		}
		else {
			
			sTab = sTabTemp;
		}		
		return sTab;
	}

	/**
	 * Metoda dzielące linię pliku na pola
	 * @param sLine linia pliku
	 * @param sSeparation separator kolumn w pliku
	 * @return tablica zawierająca linię pliku rozbitą na pola
	 * @throws Exception
	 */
	private String[] getTokens(String sLine, String sSeparation) throws Exception {
		
		String[] sTab = null;
		
		if(sLine != null && sLine.length() > 0)
		{
			// A single-character separator is taken literally; a longer one is a regular
			// expression. Trailing empty fields are dropped by split and then
			// refilled with "" by the padding.
			sTab = sLine.split(sSeparation.length() == 1 ? Pattern.quote(sSeparation) : sSeparation);
		}
		return sTab;
	}
	

	/**
	 * Metoda zwracająca zapytania SQL służące do utworzenia tabeli przechowującej dane pobrane z zewnętrznego pliku (wewnętrzna baza danych - PostgreSQL).
	 * @param tableName - nazwa tabeli
	 * @param columnNames - nazwy kolumn tabeli
	 * @param columnTypes - typy kolumn (odpowiadające typom danych SQL)
	 * @return Tablica zawierająca dwa zapytania SQL - dla sekwencji nadającej wartość kolumnie tabeli oraz tworzące tabelę.
	 * @throws IllegalArgumentException
	 */
	private String[] getCreateTableQueriesPostgreSQL(String tableName, String[] columnNames, String[] columnTypes) throws IllegalArgumentException
	{
		log.trace("************************* getCreateTableQueriesPostgreSQL(String, String[], String[]) ********************");
		
		if(columnNames.length != columnTypes.length)
		{
			throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny niż rozmiar tablicy z typami."); 
		}
		
		// The sequence comes first in the batch because the table's id default refers to it.
		String[] result = new String[2];
		
		StringBuilder sequenceCreateQuery = new StringBuilder();
		sequenceCreateQuery.append("CREATE SEQUENCE ");
		sequenceCreateQuery.append(tableName);
		sequenceCreateQuery.append("_id_seq");
		result[0] = sequenceCreateQuery.toString();
		
		StringBuilder tableCreateQuery = new StringBuilder();
		tableCreateQuery.append("CREATE TABLE ");
		tableCreateQuery.append(tableName);
		tableCreateQuery.append(" (id int8 DEFAULT nextval('");
		tableCreateQuery.append(tableName);
		tableCreateQuery.append("_id_seq') PRIMARY KEY");
		for(int i = 0; i < columnNames.length; i++)
		{
			tableCreateQuery.append(", ");
			tableCreateQuery.append(columnNames[i]);
			if(columnTypes[i].equals("integer") || columnTypes[i].equals("int8"))
			{
				tableCreateQuery.append(" int8");	
			}
			else if(columnTypes[i].equals("float") || columnTypes[i].equals("float8"))
			{
				tableCreateQuery.append(" float8");	
			}
			else if(columnTypes[i].equals("double") || columnTypes[i].equals("double8"))
			{
				tableCreateQuery.append(" float8");	
			}
			else if (columnTypes[i].equals("timestamp"))
			{
				tableCreateQuery.append(" timestamp");
			}
			else
			{
				tableCreateQuery.append(" varchar(1024)");
			}
		}
		// criteria, dateofrecordcheck and confname are filled by addResults and used by
		// deleteResults, so every created table needs them.
		tableCreateQuery.append(", criteria varchar(1024), dateofrecordcheck timestamp, confname varchar(1024))");
		result[1] = tableCreateQuery.toString();
		
		return result;
	}
	
	/**
	 * Metoda zwracająca zapytania SQL służące do utworzenia tabeli przechowującej dane pobrane z zewnętrznego pliku (wewnętrzna baza danych - Microsoft SQL Server).
	 * @param tableName - nazwa tabeli
	 * @param columnNames - nazwy kolumn tabeli
	 * @param columnTypes - typy kolumn (odpowiadające typom danych SQL)
	 * @return Tablica zawierająca jedno zapytanie SQL tworzące tabelę.
	 * @throws IllegalArgumentException
	 */
	private String[] getCreateTableQueriesMSSQL(String tableName, String[] columnNames, String[] columnTypes) throws IllegalArgumentException
	{
		log.trace("************************* getCreateTableQueriesMSSQL(String, String[], String[]) ********************");
		
		if(columnNames.length != columnTypes.length)
		{
			throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny niż rozmiar tablicy z typami."); 
		}
		
		String[] result = new String[1];
		
		StringBuilder tableCreateQuery = new StringBuilder("CREATE TABLE ");
		tableCreateQuery.append(tableName);
		// SQL Server numbers id itself with IDENTITY, so no sequence is created.
		tableCreateQuery.append(" ( id int IDENTITY(1,1) PRIMARY KEY");
		for(int i = 0; i < columnNames.length; i++)
		{
			tableCreateQuery.append(", ");
			tableCreateQuery.append(columnNames[i]);
			if(columnTypes[i].equals("integer") || columnTypes[i].equals("int"))
			{
				tableCreateQuery.append(" int");
			}
			else if(columnTypes[i].equals("float") || columnTypes[i].equals("double"))
			{
				tableCreateQuery.append(" float");	
			}
			else if (columnTypes[i].equals("timestamp"))
			{
				tableCreateQuery.append(" datetime");
			}
			else
			{
				tableCreateQuery.append(" varchar(1024)");
			}
		}
		tableCreateQuery.append(", criteria varchar(1024), dateofrecordcheck datetime, confname varchar(1024))");
		
		result[0] = tableCreateQuery.toString();
		
		return result;
	}
	
	/**
	 * Metoda dodająca oraz uaktualniająca dane z pliku znajdujące się w wewnętrznej baze danych.
	 * @param con obiekt połączenia z bazą danych
	 * @param newResults lista pobranych danych
	 * @param columnNames nazwy kolumn tabeli utworzonej
	 * @param columnTypes typy danych poszczególnych kolumn tabeli
	 * @param sTableName nazwa tabeli przechowującej dane z pliku 
	 * @param sCriteria kryteria dla poszczególnych pól 
	 * @param confName nazwa konfiguracji tabeli
	 * @param dbName nazwa systemu bazy danych
	 * @return data i czas synchronizacji lub -1 w przypadku wystąpienia błędu (postać long)
	 */
	private long addResults(Connection con, ArrayList<HashMap<String, String>> newResults, String[] columnNames, String[] columnTypes, String sTableName, String sCriteria, String confName, String dbName) throws SQLException
	{
		log.trace("************************* addResults(Connection, ArrayList<HashMap<String, String>>, String[], String[], String, String, String, String) ********************");
		
		ArrayList<HashMap<String, String>> oldResults = null;
		Date date = new Date();
		long time = date.getTime();
	
		try
		{		
			log.info("Dodawanie i uaktualnianie rekordow");
			
			// Lower-cases the caller's array in place, so names are lower case from here on in the
			// QueryDataChooser queries too.
			for(int i=0; i<columnNames.length; i++) //zeby byly zgodne z modelem
			{
				columnNames[i] = columnNames[i].toLowerCase();
			}
			
			StringBuilder insertQuery = new StringBuilder();
			insertQuery.append("INSERT INTO ");
			insertQuery.append(sTableName);
			insertQuery.append(" (");
			// The column list covers every configured column; a value missing from a row's map
			// is read as null.
			for(int i=0; i<columnNames.length+1; i++)
			{
				if(i != columnNames.length) //dla każdej z kolumn
				{
					insertQuery.append(columnNames[i] + ", ");
				}
				else //dla ostatnich
				{	
					insertQuery.append("criteria, dateofrecordcheck, confname)");
				}	
			}
			insertQuery.append(" VALUES (");
			for(int i=0; i<columnNames.length+1; i++)
			{
				if(i != columnNames.length)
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
			
			StringBuilder updateQuery = new StringBuilder();
			updateQuery.append("UPDATE ");
			updateQuery.append(sTableName);
			updateQuery.append(" SET ");
			for(int i=0; i<columnNames.length+1; i++)
			{
				if(i != columnNames.length) //dla każdej z kolumn
				{
					updateQuery.append(columnNames[i] + "=?, ");
				}
				else //dla ostatnich
				{	
					updateQuery.append("criteria=?, dateofrecordcheck=?, confname=?");
				}	
			}
			updateQuery.append(" WHERE ");
			// Criteria are ;-separated column names, lower-cased to match the lower-cased row
			// keys.
			String[] criteriaSplit = sCriteria.split(";");
			for(int i=0; i<criteriaSplit.length; i++) //zeby byly zgodne z modelem
			{
				criteriaSplit[i] = criteriaSplit[i].toLowerCase();
			}
			for(int i=0; i<criteriaSplit.length; i++)
			{
				updateQuery.append(criteriaSplit[i]);
				if(i != criteriaSplit.length-1)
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
					
			String oldQuery = "SELECT * FROM " + sTableName;
			oldResults = InternalDataBase.executeQuery(con, oldQuery);
			
			oldResults = lowerCase(oldResults);
			
			for(int i=0; i<newResults.size(); i++) //dla każdego rekordu z pliku
			{
				int recordExists = 0;
				int range = columnNames.length+1;
				String query = sqlInsert;
				// Each file row is matched against every row read before the loop, so rows
				// inserted earlier in this run are not seen as existing, and the cost grows as
				// file rows times table rows.
				if(oldResults != null && oldResults.size() > 0) //jesli w tabeli juz sa dane to dla kazdego rekordu sprawdz
				{
					for(int k=0; k<oldResults.size(); k++) //dla kazdego rekordu
					{
						recordExists = 0;
						for(int w=0; w<criteriaSplit.length; w++) //dla każdego kryterium
						{
							// Assumes every old row holds a non-null value for each criterion
							// column; a null there throws and aborts the whole add, giving -1.
							if(oldResults.get(k).get(criteriaSplit[w]).equals(newResults.get(i).get(criteriaSplit[w])))
							{
								recordExists += 1; //wszystkie kryteria zgadzają się z polami rekordu (rekord istnieje w tabeli)
							}
						}	
						if(recordExists == criteriaSplit.length)
						{
							break;
						}
					}
					
					if(recordExists == criteriaSplit.length)
					{
						query = sqlUpdate;
					}
				}
				
				try(PreparedStatement statement = con.prepareStatement(query);)
				{
					// Parameters 1..n are the row's column values, then criteria,
					// dateofrecordcheck and confname, and for an UPDATE the WHERE values follow
					// from position n+4; e.g. with 3 columns and 2 criteria the WHERE values go to
					// 7 and 8.
					for(int j=0; j<range; j++) //wartosci kolumn, a na koncu pola dodatkowe i kryteria
					{
						if(j < columnNames.length)
						{
							if(columnTypes[j].equals("integer") || columnTypes[j].equals("int8") || columnTypes[j].equals("int"))
							{
								// An empty or non-numeric value in a numeric column throws and
								// aborts the add for all remaining rows.
								statement.setLong(j+1, Long.valueOf(newResults.get(i).get(columnNames[j])));
							}
							else if(columnTypes[j].equals("float") || columnTypes[j].equals("float8"))
							{
								statement.setDouble(j+1, Double.valueOf(newResults.get(i).get(columnNames[j])));
							}
							else if(columnTypes[j].equals("double") || columnTypes[j].equals("double8"))
							{
								if(dbName.equalsIgnoreCase("MicrosoftSQLServer"))
								{
									statement.setDouble(j+1, Double.valueOf(newResults.get(i).get(columnNames[j])));
								}
								else
								{
									statement.setDouble(j+1, Double.valueOf(newResults.get(i).get(columnNames[j])));
								}
							}
							else if(columnTypes[j].equals("timestamp"))
							{
								// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] format;
								// any other text aborts the add.
								statement.setTimestamp(j+1, Timestamp.valueOf(newResults.get(i).get(columnNames[j])));
							}
							else
							{
								statement.setString(j+1, newResults.get(i).get(columnNames[j]));
							}
						}
						else
						{
							// These three setters, and the criteria loop below, run once, when j
							// reaches the last index of range, which is one more than the column
							// count.
							statement.setString(j+1, sCriteria);
							// Every row written in this run gets the same timestamp, which
							// deleteResults later uses to tell stale rows from fresh ones.
							statement.setTimestamp(j+2, new java.sql.Timestamp(time));
							statement.setString(j+3, confName);
							// Criteria values are bound only when the UPDATE was chosen; the
							// INSERT has no WHERE placeholders, so binding them would overrun its
							// parameter count.
							if(recordExists == criteriaSplit.length) //w przeciwnym razie wystapi wyjatek, gdyz zapytanie bedzie zawieralo wiecej parametrow niz rzeczywsicie w nim uzytych
							{
								for(int z=0; z<criteriaSplit.length; z++)
								{
									String criteriaType = "";
									// The criterion's type is looked up by name among the
									// lower-cased column names; a criterion with no matching
									// column falls back to setString.
									for(int columnIndex=0; columnIndex<columnNames.length; columnIndex++)
									{
										if(criteriaSplit[z].equals(columnNames[columnIndex]))
										{
											criteriaType = columnTypes[columnIndex];
											break;
										}
									}
									
									if(criteriaType.equals("integer") || criteriaType.equals("int8") || criteriaType.equals("int"))
									{
										statement.setLong(j+4+z, Long.valueOf(newResults.get(i).get(criteriaSplit[z])));
									}
									else if(criteriaType.equals("float") || criteriaType.equals("float8"))
									{
										statement.setDouble(j+4+z, Double.valueOf(newResults.get(i).get(criteriaSplit[z])));
									}
									else if(criteriaType.equals("double") || criteriaType.equals("double8"))
									{
										if(dbName.equalsIgnoreCase("MicrosoftSQLServer"))
										{
											statement.setDouble(j+4+z, Double.valueOf(newResults.get(i).get(criteriaSplit[z])));
										}
										else
										{
											statement.setDouble(j+4+z, Double.valueOf(newResults.get(i).get(criteriaSplit[z])));
										}
									}
									else if(criteriaType.equals("timestamp"))
									{
										statement.setTimestamp(j+4+z, Timestamp.valueOf(newResults.get(i).get(criteriaSplit[z])));
									}
									else
									{
										statement.setString(j+4+z, newResults.get(i).get(criteriaSplit[z]));
									}
								}
							}
						}
					}
					statement.execute();
				}
			}
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			// -1 tells the caller not to delete; rows already written before the failure stay in
			// the table.
			time = -1;
		}
		return time;
	}
	
	/**
	 * Metoda usuwająca z tabeli przechowującej dane z pliku, dane sprzed daty ostatniej synchronizacji o danej nazwie konfiguracji.<br> 
	 * Przyjęto, że rekordy starsze oznaczone są datą wcześniejszą niż aktualna (czyli odpowiadają rekordom, które były w tabeli przed uaktualnieniem).
	 * @param con obiekt połączenia z bazą danych
	 * @param sTableName nazwa tabeli przechowującej dane z pliku
	 * @param confName nazwa konfiguracji tabeli przechowującej dane z pliku
	 * @param time data uaktualnienia (nadania nowym dodanym rekordom)
	 * @return true, gdy operacja się powiodła, false w przeciwnym przypadku
	 */
	private boolean deleteResults(Connection con, String sTableName, String confName, Long time)
	{
		log.trace("************************* deleteResults(Connection, String, String, Long, String) ********************");
		
		boolean state = false; //stan operacji
		
		try
		{
			PreparedStatement statement;
			
			Timestamp timestamp = new Timestamp(time);
			
			StringBuilder deleteQuery = new StringBuilder();
			deleteQuery.append("DELETE FROM ");
			deleteQuery.append(sTableName);
			// Deletes only rows of this configuration whose check time is older than the run's
			// timestamp, i.e. rows not inserted or updated in this run.
			deleteQuery.append(" WHERE dateofrecordcheck<? AND confname=?");
			String sqlDelete = deleteQuery.toString();
			log.info(sqlDelete);
			
			statement = con.prepareStatement(sqlDelete);				
			try
			{
				statement.setTimestamp(1, timestamp);
				statement.setString(2, confName);
				statement.execute();
				state = true;
			}
			finally
			{
				 if(statement != null)
				 {
					 statement.close();
				 }
			}
		}
		catch (Exception e)
		{
			state = false;
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		
		return state;
	}
	
	/**
	 * Metoda zmieniająca wielkość liter na małe w kluczach hashMap'ów dla listy dwuwymiarowej
	 * @param list - lista dwuwymiarowa, dla której chcemy wykonać daną operację
	 * @return lista z hashMap'ami o kluczach pisanych małymi literami
	 */
	private ArrayList<HashMap<String, String>> lowerCase(ArrayList<HashMap<String, String>> list)
	{
		log.trace("************ lowerCase(ArrayList<HashMap<String, String>>) ************");
		
		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
		
		try
		{
			// A null list throws here; the exception is only logged and an empty list is returned.
			for(int i=0; i<list.size(); i++)
			{
				HashMap<String, String> oneHashMap = list.get(i);
				HashMap<String, String> oneRow = new HashMap<String, String>();
				Iterator<String> k = oneHashMap.keySet().iterator();
				while(k.hasNext()) //dla wszystkich pol tabeli
				{	
					String key = k.next();
					String value = oneHashMap.get(key);
					// If two keys differ only in case, the later one overwrites the earlier one.
					key = key.toLowerCase();
					
					oneRow.put(key, value);
				}
				results.add(oneRow);
			}
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		return results;
	}
}
