package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.dataFileSync.ListConf;
import com.talrarex.CUF.database.dataFileSync.ListConfManager;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.Tools;

import java.util.Date;

import org.apache.log4j.Logger;

/*
 * 
 * Klasa zawierajaca zadania zaplanowane dla modulu
 * konfiguracji do pobierania danych z pliku
 * 
 */
public class ListConfManagement {
	public static Logger log = Logger.getLogger(ListConfManagement.class);
	
	/**
	 * 
	 * Metoda dodajaca nowa konfiguracje do pobierania danych z pliku
	 * 
	 * @param sName
	 * 		nazwa konfiguracji
	 * @param sColumns
	 * 		kolumny w bazie CUF w ktore ma zostac zapisana wartosc z pliku splitowane przecinkiem
	 * 		(np. columns1_table,columns2_table,columns3_table)
	 * @param sColumnsTypes
	 * 		typy poszczegolnych kolumn splitowane przecinkami (string,double)
	 * 		(np. string,double,string)
	 * @param sTableName
	 * 		nazwa tabeli
	 * @param sCriteria
	 * 		kryteria splitowane przecinkami
	 * 
	 */
	public static void AddListConf(String sName, String sColumns, String sColumnsTypes, String sTableName,
			String sCriteria)
	{
		log.info("************************ AddListConf(sName="+sName+", sColumns="+sColumns+", sColumnsTypes="+sColumnsTypes+
				", sTableName="+sTableName+", sCriteria="+sCriteria+") *************************");
		// Timing starts before validation, so the duration is logged even when validation rejects
		// the input.
		long startTime = (new Date()).getTime();
		ListConf listConf = null;
		
		try
		{
			if(Tools.isNullOrEmpty(sName))
			{
				throw new CUFException("Nie podano nazwy konfiguracji");
			}
			
			if(Tools.isNullOrEmpty(sTableName))
			{
				throw new CUFException("Nie podano nazwy tabeli");
			}
			
			//To zabezpieczenie sprawdza czy ilosc podanych kolumn i typow jest taka sama
			if(sColumns != null && sColumnsTypes != null)
			{
				String columnsSplit[] = sColumns.split(",");
				String columnTypesSplit[] = sColumnsTypes.split(",");
				
				if(columnsSplit.length != columnTypesSplit.length)
				{
					throw new CUFException("Niezgodnosc ilosci kolumn i typow kolumn");
				}
				
				// The lists are stored separated by ';' rather than ','. Code that reads ListConf
				// columns, types or criteria must split on ';'.
				sColumns = sColumns.replaceAll(",", ";");
				sColumnsTypes = sColumnsTypes.replaceAll(",", ";");
			}
			
			if(sCriteria != null)
				sCriteria = sCriteria.replaceAll(",", ";");
			
			// The existence check and the save are separate steps. Two concurrent calls with the
			// same name could both pass this check.
			listConf = ListConfManager.getListConfByName(sName);
			
			if(listConf != null)
				throw new CUFException("Konfiguracja o nazwie " + sName + " juz istnieje");
			
			listConf = new ListConf();
			listConf.setListName(sName);
			listConf.setColumns(sColumns);
			listConf.setColumnsTypes(sColumnsTypes);
			listConf.setTableName(sTableName);
			listConf.setCriteria(sCriteria);
			
			ListConfManager.save(listConf);
			
			log.info("Dodano konfiguracje o nazwie "+ sName +" do pobierania danych z pliku");
		}
		catch(CUFException e)
		{
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		
		log.info("Czas wykonywania zadania zaplanowanego AddListConf: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	/**
	 * 
	 * Metoda uaktualniajaca konfiguracje do pobierania danych z pliku
	 * 
	 * @param sName
	 * 		nazwa konfiguracji
	 * @param sColumns
	 * 		kolumny w bazie CUF w ktore ma zostac zapisana wartosc z pliku splitowane przecinkiem
	 * 		(np. columns1_table,columns2_table,columns3_table)
	 * @param sColumnsTypes
	 * 		typy poszczegolnych kolumn splitowane przecinkami (string,double)
	 * 		(np. string,double,string)
	 * @param sTableName
	 * 		nazwa tabeli
	 * @param sCriteria
	 * 		kryteria splitowane przecinkami
	 * 
	 */
	public static void UpdateListConf(String sName, String sColumns, String sColumnsTypes, String sTableName,
			String sCriteria)
	{
		log.info("************************ UpdateListConf(sName="+sName+", sColumns="+sColumns+", sColumnsTypes="+sColumnsTypes+
				", sTableName="+sTableName+", sCriteria="+sCriteria+") *************************");
		long startTime = (new Date()).getTime();
		ListConf listConf = null;
		
		try
		{
			if(Tools.isNullOrEmpty(sName))
			{
				throw new CUFException("Nie podano nazwy konfiguracji");
			}
			
			if(Tools.isNullOrEmpty(sTableName))
			{
				throw new CUFException("Nie podano nazwy tabeli");
			}
			
			//To zabezpieczenie sprawdza czy ilosc podanych kolumn i typow jest taka sama
			if(sColumns != null && sColumnsTypes != null)
			{
				String columnsSplit[] = sColumns.split(",");
				String columnTypesSplit[] = sColumnsTypes.split(",");
				
				if(columnsSplit.length != columnTypesSplit.length)
				{
					throw new CUFException("Niezgodnosc ilosci kolumn i typow kolumn");
				}
				
				sColumns = sColumns.replaceAll(",", ";");
				sColumnsTypes = sColumnsTypes.replaceAll(",", ";");
			}
			
			if(sCriteria != null)
				sCriteria = sCriteria.replaceAll(",", ";");
			
			// The configuration is looked up by name, and the name itself is never changed here.
			// Null columns, types or criteria overwrite the stored values with null.
			listConf = ListConfManager.getListConfByName(sName);
			
			if(listConf == null)
				throw new CUFException("Konfiguracja o nazwie " + sName + " nie istnieje");
			
			listConf.setColumns(sColumns);
			listConf.setColumnsTypes(sColumnsTypes);
			listConf.setTableName(sTableName);
			listConf.setCriteria(sCriteria);
			
			// Failures here are logged and swallowed like in AddListConf. The timing line below
			// still runs.
			ListConfManager.update(listConf);
			
			log.info("Uaktualniono konfiguracje o nazwie "+ sName +" do pobierania danych z pliku");
		}
		catch(CUFException e)
		{
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		
		log.info("Czas wykonywania zadania zaplanowanego UpdateListConf: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	/**
	 * 
	 * Metoda usuwajaca pojedyncza konfiguracje do pobierania danych z pliku
	 * 
	 * @param sName
	 * 		nazwa konfiguracji
	 */
	public static void DeleteListConf(String sName)
	{
		log.info("************************ DeleteListConf(sName="+sName+") *************************");
		long startTime = (new Date()).getTime();
		ListConf listConf = null;
		
		try
		{
			if(Tools.isNullOrEmpty(sName))
			{
				throw new CUFException("Nie podano nazwy konfiguracji");
			}
			
			// The name must match an existing configuration exactly. Otherwise only a warning is
			// logged and nothing is deleted.
			listConf = ListConfManager.getListConfByName(sName);
			
			if(listConf == null)
				throw new CUFException("Konfiguracja o nazwie " + sName + " nie istnieje");
			
			ListConfManager.delete(listConf);
			
			log.info("Usunieto konfiguracje o nazwie "+ sName +" do pobierania danych z pliku");
		}
		catch(CUFException e)
		{
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		
		log.info("Czas wykonywania zadania zaplanowanego DeleteListConf: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	/**
	 * 
	 * Metoda usuwajaca wszystkie konfiguracje z pobierania danych z pliku
	 */
	public static void DeleteAllListConfs()
	{
		log.info("************************ DeleteAllListConfs() *************************");
		long startTime = (new Date()).getTime();
		
		try
		{
			// This removes every configuration at once, with no name filter and no confirmation.
			ListConfManager.deleteAll();
			
			log.info("Usunieto wszystkie konfiguracje do pobierania danych z pliku");
		}
		catch(CUFException e)
		{
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		
		log.info("Czas wykonywania zadania zaplanowanego DeleteAllListConfs: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
}
