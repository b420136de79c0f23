/*
 * Runs a scheduled import of system settings from one directory of XLS files. The directory path
 * is checked and normalised first, then each settings file is built as directory plus a fixed file
 * name and handed to a newly created importer object, one after another in a fixed order from
 * process protections down to process settings. A CUFException raised here, such as a missing path
 * or directory, is logged as a warning, while any other exception is written to both the task log
 * and the class logger. The run time is logged once the sequence ends or a caught exception stops
 * it.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * <p>
 * Klasa <code>ImportSystemSettings</code> sluzy do importu ustawien
 * systemowych zawartych w plikach xls
 * </p>
 * 
 */

public class ImportSystemSettings extends AbstractAdvancedTask{
    public static Logger log = Logger.getLogger(ImportSystemSettings.class);
                

    /**
     * Registers the method as an advanced task that cannot be cancelled, whose name and
     * description are keys translated through I18N, and whose single parameter pathXls supplies
     * the directory path.
     */
    @AdvancedTask(
            name = "ImportSystemSettingsFromXLSFiles",
            description = "ImportSystemSettingsFromXLSFiles_desc",
	        cancelable = false,
	        translator = AdvancedTask.Translator.I18N)
	
	public void ImportSystemSettingsFromXLSFiles(@TaskParam(
    		name = "pathXls",
    		description = "pathXls_desc"
    		)String sDirPath)
	{
		log.info("************************ ImportSystemSettingsFromXLSFiles(sDirPath="+sDirPath+") *************************");
		
		// Start time in milliseconds, subtracted from the stop time at the end and formatted by
		// CUFTools.plannedTaskDuration for the final log line.
		long startTime = new Date().getTime();

		File dir = null;
		String sXLSPath = "";
					
		try
		{
			// A null or empty path is raised as a CUFException, so it ends up as a warning and no
			// importer is called.
			if( Tools.isNullOrEmpty(sDirPath) )
			    throw new CUFException("Nie podano sciezki do plikow xls z ustawieniami systemowymi");
			
			sDirPath = CUFTools.convertBackslashesToSlashes(sDirPath);

			// Only one trailing slash is removed, so "a//" becomes "a/".
			if( sDirPath.endsWith("/") )
				sDirPath = sDirPath.substring(0, sDirPath.length()-1);
			
			dir = new File(sDirPath);
			
			// Only existence is tested here, and a missing directory stops the whole import before
			// any file is read.
			if( dir == null || !dir.exists() )
			    throw new CUFException("Katalog z ustawieniami systemowymi nie istnieje w lokalizacji "+sDirPath);
			
			log.info("Pliki xls zostana pobrane z katalogu "+sDirPath);
							
			log.info("Rozpoczecie procesu importu ustawien systemowych");
			
			// Strefy i struktura organizacyjna dla uzytkownikow
			
			log.info("Import struktury organizacyjnej");
			
			sXLSPath = sDirPath+"/CUF_struktura_organizacyjna.xls";
			
			// Uprawnienia dla procesow
			
			log.info("Import uprawnien dla procesow");
			
			sXLSPath = sDirPath+"/CUF_uprawnienia_dla_procesow.xls";
			// The importers run strictly in this order, and an exception that escapes one of them
			// skips every later file; ImportViews catches its own exceptions, so a failure inside
			// it does not stop the steps after it.
			new ImportProcessesProtection().ImportProcessesProtectionFromXLS(sXLSPath);
			
			// Uprawnienia w systemie
			
			log.info("Import uprawnien");
			
			sXLSPath = sDirPath+"/CUF_uprawnienia.xls";
			new ImportRights().ImportRightsFromXLS(sXLSPath);
			
			// Urzadzenia peryferyjne
			
			log.info("Import urzadzen");
			
			sXLSPath = sDirPath+"/CUF_urzadzenia.xls";
			new ImportDevices().ImportDevicesFromXLS(sXLSPath);
			
			// Katalogi
			
			log.info("Import katalogow");
			
			sXLSPath = sDirPath+"/CUF_katalogi.xls";
			new ImportDirectories().ImportDirectoriesFromXLS(sXLSPath);
			
			// Klasy dokumentow
			
			log.info("Import klas dokumentow");
			
			sXLSPath = sDirPath+"/CUF_klasy_dokumentow.xls";
			new ImportDocClasses().ImportDocClassesFromXLS(sXLSPath);
			
			// Zestawy dokumentow
			
			log.info("Import zestawow dokumentow");
			
			sXLSPath = sDirPath+"/CUF_zestawy_dokumentow.xls";
			new ImportLinks().ImportLinksFromXLS(sXLSPath);
			
			// Szablony dokumentow
			
			log.info("Import szablonow dokumentow");
			
			sXLSPath = sDirPath+"/CUF_szablony_dokumentow.xls";
			new ImportDocumentTemplates().ImportDocumentTemplatesFromXLS(sXLSPath);
			
			// Widoki dokumentow
			
			log.info("Import widokow dokumentow");
			
			sXLSPath = sDirPath+"/CUF_widoki_dokumentow.xls";
			new ImportDocumentViews().ImportDocumentViewsFromXLS(sXLSPath);
			
			// Powiadomienia
			
			log.info("Import powiadomien");
			
			sXLSPath = sDirPath+"/CUF_powiadomienia.xls";
			new ImportNotifications().ImportNotificationsFromXLS(sXLSPath);
			
			// Zastepstwa
			
			log.info("Import zastepstw");
			
			sXLSPath = sDirPath+"/CUF_zastepstwa.xls";
			new ImportDelegations().ImportDelegationsFromXLS(sXLSPath);
			
			// Zadania zaplanowane
			log.info("Import zadan zaplanowanych");
			
			sXLSPath = sDirPath+"/CUF_zadania_zaplanowane.xls";
			new ImportPlannedExternalTasks().ImportScheduledTasksFromXLS(sXLSPath);
			
			// Widoki
			log.info("Import widokow");
			
			sXLSPath = sDirPath+"/CUF_widoki.xls";
			new ImportViews().ImportViewsFromXLS(sXLSPath);
			
			// Widoki domyslne i panele uzytkownikow
			log.info("Import widokow domyslnych i paneli uzytkownika");
			
			sXLSPath = sDirPath+"/CUF_widoki_domyslne.xls";
			new ImportDefaultViews().ImportDefaultViewsFromXLS(sXLSPath);
			
			// Ustawienia procesow
			
			log.info("Import ustawien procesow");
			
			sXLSPath = sDirPath+"/CUF_ustawienia_procesow.xls";
			new ImportProcessesSettings().ImportProcessesSettingsFromXLS(sXLSPath);
					
			log.info("Zakonczenie procesu importu ustawien systemowych");
		}
		catch(CUFException e)
		{
			// Expected validation failures are logged as warnings to the class logger only and are
			// not written to the task log.
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			// Unexpected exceptions are recorded in the inherited task log as well, so they appear
			// in the task's own run history, and the full stack trace goes to the class logger.
			this.taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		
		// Reached after success and after either caught exception, so the duration is logged for
		// failed runs too.
		long stopTime = new Date().getTime();
		
		log.info("Czas wykonywania zadania zaplanowanego ImportSystemSettingsFromXLSFiles: "+CUFTools.plannedTaskDuration(stopTime - startTime));
				
	}
}
