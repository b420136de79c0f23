/*
 * Scheduled tasks that add, update and delete QueryDataChooser records through
 * QueryDataChooserManager. Callers pass several entries in one string per field, separated by $
 * (or by commas for delete by name); each string is split into an array, and the arrays are
 * matched by index, so entry i of every array describes one record. Every method logs its
 * arguments, catches any exception and logs it instead of throwing, and ends by logging the
 * elapsed time through CUFTools.plannedTaskDuration. The only shared state is the static logger.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.util.extension.CUFTools;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * Klasa zawierajaca zadania zaplanowane dla modulu
 * konfigurowalnego pobierania danych jako wartosci do pola
 * 
 */
public class QueryDataChooserManagement {
	/**
	 * Shared by all the task methods; nothing else is held between calls, so the tasks can run in
	 * any order.
	 */
	public static Logger log = Logger.getLogger(QueryDataChooserManagement.class);
	
	/**
	 * Metoda dodajaca nowe zapytanie do pobierania wartosci pojedynczymi
	 * zapytaniami
	 * 
	 * Parametry splitowane za pomoca $
	 */
	public static void AddQueryDataChooserOnlyQuery(String sName, String sQuery)
	{
		log.info("************************ AddQueryDataChooserOnlyQuery(sName="+sName+", sQuery="+sQuery+
					 ") *************************");
		
		// Taken from the wall clock in milliseconds; the matching stop time is read after the try
		// block, so the duration is logged whether the work succeeded or an exception was caught.
		long startTime = (new Date()).getTime();
		
		try
		{
			/**
			 * Tablice poszczegolnych wartosci
			 */
			String[] namesTable;
			String[] queryTable;
			
			//Rozdzielenie wartosci za pomoca $
			namesTable = sName.split("\\$");
			// The $ is escaped because split takes a regex. Trailing empty entries are dropped, so
			// "a$b$" gives two names; an empty string gives one empty entry; a null argument
			// throws NullPointerException, which the catch below only logs.
			queryTable = sQuery.split("\\$");
			
			// Entries pair up by index, so unequal counts skip the whole batch with a warning and
			// save nothing. Example: sName "a$b" with sQuery "q1$q2" adds a/q1 and b/q2, but
			// sQuery "q1" adds neither.
			if(namesTable.length == queryTable.length)
			{
				
				for(int i=0;i<namesTable.length;i++)
				{
					// The manager returns -1 when no record with this name and query exists; any
					// other result means a duplicate, which is only warned about, so rerunning the
					// task does not create copies.
					if(QueryDataChooserManager.checkExistenceOnlyQuery(namesTable[i], queryTable[i]) == -1)
					{
						QueryDataChooser queryDataChooser = new QueryDataChooser();
						queryDataChooser.setName(namesTable[i]);
						queryDataChooser.setQuery(queryTable[i]);
						
						// Each pair is saved on its own call; if one save throws, the loop ends in
						// the catch block and later pairs are not processed.
						QueryDataChooserManager.save(queryDataChooser);
						
						log.info("Zapytanie dla ExecuteQueryDataChooser o nazwie "+ namesTable[i] +" dodane");
					}
					else
					{
						log.warn("Zapytanie dla ExecuteQueryDataChooser o parametrach: "+namesTable[i]+", "+queryTable[i]+" juz istnieje ");
					}
				}
			}
			else
			{
				log.warn("Niepoprawnie zdefiniowane parametry zadania zaplanowanego. Sprawdz ilosc poszczegolnych parametrow" +
						" rozdzielonych znakami $");
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged, not rethrown, so the scheduler sees the task as finished
			// either way.
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		
		log.info("Czas wykonywania zadania zaplanowanego AddQueryDataChooserOnlyQuery: " 
				+ CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	/**
	 * Metoda dodajaca nowe zapytanie do pobierania wartosci
	 * 
	 * 
	 * 
	 * Parametry splitowane za pomoca $
	 */
	public static void AddQueryDataChooser(
			String sName, String sQuery, String sParameters, String sCountQuery, String sExternalDB, 
			String sConfName, String sClassName)
	{
		log.info("************************ AddQueryDataChooser(sName="+sName+", sQuery="+sQuery+
					", sParameters="+sParameters+", sCountQuery="+sCountQuery+", sExternalDB="+sExternalDB+
					", sConfName="+sConfName+", sClassName="+sClassName+") *************************");
		
		long startTime = (new Date()).getTime();
		
		try
		{
			/**
			 * Tablice poszczegolnych wartosci
			 */
			String[] namesTable;
			String[] queryTable;
			String[] paramsTable;
			String[] countQueryTable;
			String[] externalDBTable;
			String[] confNameTable;
			String[] classNameTable;
			
			//Rozdzielenie wartosci za pomoca $
			namesTable = sName.split("\\$");
			queryTable = sQuery.split("\\$");
			paramsTable = sParameters.split("\\$");
			countQueryTable = sCountQuery.split("\\$");
			externalDBTable = sExternalDB.split("\\$");
			confNameTable = sConfName.split("\\$");
			classNameTable = sClassName.split("\\$");
			
			// All seven arrays must have the same length, because one index i reads one entry from
			// each array to build a single record. Example: names "x$y" needs exactly two
			// $-separated parts in every other argument too.
			if(namesTable.length == queryTable.length 
					&& namesTable.length == paramsTable.length 
						&& namesTable.length == countQueryTable.length
							&& namesTable.length == externalDBTable.length
								&& namesTable.length == confNameTable.length
									&& namesTable.length == classNameTable.length)
			{
				
				for(int i=0;i<namesTable.length;i++)
				{
					// The duplicate check compares all seven values, so a record that differs from
					// an existing one in any field, even with the same name, is saved as a new
					// record.
					if(QueryDataChooserManager.checkExistence(namesTable[i], queryTable[i], paramsTable[i], countQueryTable[i],
							externalDBTable[i], confNameTable[i], classNameTable[i]) == -1)
					{
						QueryDataChooser queryDataChooser = new QueryDataChooser();
						queryDataChooser.setName(namesTable[i]);
						queryDataChooser.setQuery(queryTable[i]);
						queryDataChooser.setParameters(paramsTable[i]);
						queryDataChooser.setCountQuery(countQueryTable[i]);
						queryDataChooser.setExternalDB(externalDBTable[i]);
						queryDataChooser.setExternalDBConfName(confNameTable[i]);
						queryDataChooser.setFullClassName(classNameTable[i]);
						
						QueryDataChooserManager.save(queryDataChooser);
						
						log.info("Zapytanie dla ExecuteQueryDataChooser o nazwie "+ namesTable[i] +" dodane");
					}
					else
					{
						log.warn("Zapytanie dla ExecuteQueryDataChooser o parametrach: "+namesTable[i]+", "+queryTable[i]+
								", "+countQueryTable[i]+", "+externalDBTable[i]+", "+confNameTable[i]+", "+classNameTable[i]+
								" juz istnieje ");
					}
				}
			}
			else
			{
				log.warn("Niepoprawnie zdefiniowane parametry zadania zaplanowanego. Sprawdz ilosc poszczegolnych parametrow" +
						" rozdzielonych znakami $");
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		
		log.info("Czas wykonywania zadania zaplanowanego AddQueryDataChooser: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}

	/**
	 * Metoda uaktualniajaca istniejace zapytanie do pobierania wartosci
	 * 
	 * 
	 * 
	 * Parametry splitowane za pomoca $
	 */
	public static void UpdateQueryDataChooser(
			String sName, String sQuery, String sParameters, String sCountQuery, String sExternalDB, 
			String sConfName, String sClassName)
	{
		// Unlike the other tasks, the call is logged at debug level, so it appears only when debug
		// logging is on; the closing duration line is still logged at info.
		log.debug("************************ UpdateQueryDataChooser(sName="+sName+", sQuery="+sQuery+
					", sParameters="+sParameters+", sCountQuery="+sCountQuery+", sExternalDB="+sExternalDB+
					", sConfName="+sConfName+", sClassName="+sClassName+") *************************");
		
		long startTime = (new Date()).getTime();
		
		List<QueryDataChooser> queriesList = null;
		
		try
		{
			/**
			 * Tablice poszczegolnych wartosci
			 */
			String[] namesTable;
			String[] queryTable;
			String[] paramsTable;
			String[] countQueryTable;
			String[] externalDBTable;
			String[] confNameTable;
			String[] classNameTable;
			
			//Rozdzielenie wartosci za pomoca $
			namesTable = sName.split("\\$");
			queryTable = sQuery.split("\\$");
			paramsTable = sParameters.split("\\$");
			countQueryTable = sCountQuery.split("\\$");
			externalDBTable = sExternalDB.split("\\$");
			confNameTable = sConfName.split("\\$");
			classNameTable = sClassName.split("\\$");
			
			if(namesTable.length == queryTable.length 
					&& namesTable.length == paramsTable.length 
						&& namesTable.length == countQueryTable.length
							&& namesTable.length == externalDBTable.length
								&& namesTable.length == confNameTable.length
									&& namesTable.length == classNameTable.length)
			{
				
				for(int i=0;i<namesTable.length;i++)
				{
					// Records are found by name alone, and the name itself is never changed, so an
					// update cannot rename a record.
					queriesList = QueryDataChooserManager.getQueryDataChooserForName(namesTable[i]);
					
					// A missing name is warned about and the loop goes on to the next name rather
					// than stopping the batch.
					if(queriesList != null && queriesList.size() > 0)
					{
						// When several records share the name, every one gets the same six values
						// from index i, so they become identical apart from whatever the manager
						// keeps outside these fields.
						for(int j=0;j<queriesList.size();j++)
						{
							queriesList.get(j).setQuery(queryTable[i]);
							queriesList.get(j).setParameters(paramsTable[i]);
							queriesList.get(j).setCountQuery(countQueryTable[i]);
							queriesList.get(j).setExternalDB(externalDBTable[i]);
							queriesList.get(j).setExternalDBConfName(confNameTable[i]);
							queriesList.get(j).setFullClassName(classNameTable[i]);
							
							// Each record is updated with its own call; an exception here leaves
							// earlier records already updated and ends the loop.
							QueryDataChooserManager.update(queriesList.get(j));
						}
						
						log.info("Zapytanie dla ExecuteQueryDataChooser o nazwie "+ namesTable[i] +" zostala zaktualizowane");
					}
					else
					{
						log.warn("Zapytanie dla ExecuteQueryDataChooser o nazwie "+namesTable[i]+" nie istnieje ");
					}
				}
			}
			else
			{
				log.warn("Niepoprawnie zdefiniowane parametry zadania zaplanowanego. Sprawdz ilosc poszczegolnych parametrow" +
						" rozdzielonych znakami $");
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		
		log.info("Czas wykonywania zadania zaplanowanego UpdateQueryDataChooser: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}

	
	/**
	 * Metoda usuwajaca zapytanie do pobierania wartosci
	 * 
	 * @param sNames
	 * 		nazwy zapytan splitowane za pomoca ,
	 * 		(Delete po nazwie - bez pozostalych parametrow)
	 */
	public static void DeleteQueryDataChooser(String sNames)
	{
		log.info("************************ DeleteQueryDataChooser(sNames="+sNames+") *************************");
		long startTime = (new Date()).getTime();
		
		List<QueryDataChooser> queriesList = null;
		
		try
		{
			String[] namesTable;
			
			// Names here are separated by commas, not $ as in the add and update tasks, so a name
			// containing a comma cannot be deleted by this task.
			namesTable = sNames.split(",");
			
			for(int i=0;i<namesTable.length;i++)
			{
				// Deletion is by name only, so every record with this name is removed regardless
				// of its query or other fields.
				queriesList = QueryDataChooserManager.getQueryDataChooserForName(namesTable[i]);
				
				if(queriesList != null && queriesList.size() > 0)
				{
					for(int j=0;j<queriesList.size();j++)
					{
						// Records are deleted one by one; a failure on one ends the loop, and the
						// remaining records and names are left in place.
						QueryDataChooserManager.delete(queriesList.get(j));
					}
					log.info("Zapytanie dla ExecuteQueryDataChooser o nazwie "+ namesTable[i] +" usuniete");
				}
				else
				{
					log.warn("Zapytanie dla ExecuteQueryDataChooser " + namesTable[i] + " nie istnieje ");
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		
		log.info("Czas wykonywania zadania zaplanowanego DeleteQueryDataChooser: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}

	/**
	 * Metoda usuwajaca wszystkie zapytanie do pobierania wartosci
	 * (bez parametrow)
	 */
	public static void DeleteAllQueryDataChooser()
	{
		log.info("************************ DeleteAllQueryDataChooser() *************************");
		long startTime = (new Date()).getTime();
		
		// deleteAll is called on an instance here, while the other tasks use the manager's static
		// methods.
		QueryDataChooserManager manager = new QueryDataChooserManager();
		
		try
		{
			// Removes every record in one call, without any name filter or confirmation.
			manager.deleteAll();
			
			log.info("Wszystkie zapytania dla ExecuteQueryDataChooser usuniete");
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		
		log.info("Czas wykonywania zadania zaplanowanego DeleteAllQueryDataChooser: " 
				+ CUFTools.plannedTaskDuration(stopTime - startTime));
	}
}
