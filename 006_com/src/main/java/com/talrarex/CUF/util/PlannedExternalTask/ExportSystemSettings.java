/*
 * Runs a fixed sequence of fifteen export tasks that together write the system configuration into
 * one directory, each to its own XLS file whose name starts with "CUF_". The method normalizes the
 * directory path and checks that it exists, then calls each exporter directly on a new instance
 * with the full file path. A missing path or directory raises CUFException, which is caught and
 * reported to taskLog and the logger. Nothing is rethrown, and the elapsed time is logged at the
 * end.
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

public class ExportSystemSettings extends AbstractAdvancedTask
{
	public static Logger log = Logger.getLogger(ExportSystemSettings.class);


	/**
	 * Here the task parameter carries a directory path; a fixed file name is appended to it for
	 * each export below.
	 */
	@AdvancedTask(name="ExportSystemSettingsToXLSFiles", description="ExportSystemSettingsToXLSFiles_desc", cancelable=false,
			translator=AdvancedTask.Translator.I18N)
	public void ExportSystemSettingsToXLSFiles(
			@TaskParam(name="pathXls",description="pathXls_desc") String sDirPath
			)
			{

		log.info("************************ ExportSystemSettingsToXLSFiles(sDirPath="+sDirPath+") *************************");
		long startTime=new Date().getTime();

		File dir = null;
		String sXLSPath = "";

		try
		{
			// Null or empty input goes straight to the CUFException branch at the end, so no
			// exporter runs.
			if(!Tools.isNullOrEmpty(sDirPath))
			{
				sDirPath = CUFTools.convertBackslashesToSlashes(sDirPath);
				if(sDirPath.endsWith("/"))
				{
					// Removes one trailing slash so the "/" added below gives a single separator:
					// "/data/exp/" becomes "/data/exp", and the rights file goes to
					// "/data/exp/CUF_uprawnienia.xls".
					sDirPath = sDirPath.substring(0,sDirPath.length()-1);
				}
				dir = new File(sDirPath);
				// When the path does not exist, no file is written and the run ends through the
				// CUFException below.
				if(dir!=null&&dir.exists())
				{
					log.info("Pliki xls zostana wyeksportowane do katalogu "+sDirPath+" z przedrostkami CUF");
					log.info("Rozpoczecie procesu eksportu ustawien systemowych");
					
					//Eksport struktury organizacyjnej
					log.info("Eksport struktury organizacyjnej");
					sXLSPath = sDirPath+"/CUF_struktura_organizacyjna.xls";
					// Exporters run one after another on the calling thread, in this order;
					// ExportRights and ExportProcessesSettings catch their own errors, so a
					// failure inside either of them does not stop the exports that follow.
					new ExportUsers().ExportUsersToXLS(sXLSPath);
					
					//Eksport uprawnien dla procesow
					log.info("Eksport uprawnien dla procesow");
					sXLSPath = sDirPath+"/CUF_uprawnienia_dla_procesow.xls";
					new ExportProcessesProtection().ExportProcessesProtectionToXLS(sXLSPath);
					
					//Eksport uprawnien
					log.info("Eksport uprawnien");
					sXLSPath = sDirPath+"/CUF_uprawnienia.xls";
					new ExportRights().ExportRightsToXLS(sXLSPath);
					
					//Eksport urzadzen
					log.info("Eksport urzadzen");
					sXLSPath = sDirPath+"/CUF_urzadzenia.xls";
					new ExportDevices().ExportDevicesToXLS(sXLSPath);
					
					//Eksport katalogow
					log.info("Eksport katalogow");
					sXLSPath = sDirPath+"/CUF_katalogi.xls";
					new ExportDirectories().ExportDirectoriesToXLS(sXLSPath);
					
					//Eksport klas dokumentow
					log.info("Eksport klas dokumentow");
					sXLSPath = sDirPath+"/CUF_klasy_dokumentow.xls";
					new ExportDocClasses().ExportDocClassesToXLS(sXLSPath);
					
					//Eksport zestawow dokumentow
					log.info("Eksport zestawow dokumentow");
					sXLSPath = sDirPath+"/CUF_zestawy_dokumentow.xls";
					new ExportLinks().ExportLinksToXLS(sXLSPath);
					
					//Eksport szablonow dokumentow
					log.info("Eksport szablonow dokumentow");
					sXLSPath = sDirPath+"/CUF_szablony_dokumentow.xls";
					new ExportDocumentTemplates().ExportDocumentTemplatesToXLS(sXLSPath);
					
					//Eksport widokow dokumentow
					log.info("Eksport widokow dokumentow");
					sXLSPath = sDirPath+"/CUF_widoki_dokumentow.xls";
					new ExportDocumentViews().ExportDocumentViewsToXLS(sXLSPath);
					
					//Eksport powiadomien
					log.info("Eksport powiadomien");
					sXLSPath = sDirPath+"/CUF_powiadomienia.xls";
					new ExportNotifications().ExportNotificationsToXLS(sXLSPath);
					
					//Eksport zastepstw
					log.info("Eksport zastepstw");
					sXLSPath = sDirPath+"/CUF_zastepstwa.xls";
					new ExportDelegations().ExportDelegationsToXLS(sXLSPath);
					
					//Eksport zadan zaplanowanych
					log.info("Eksport zadan zaplanowanych");
					sXLSPath = sDirPath+"/CUF_zadania_zaplanowane.xls";
					new ExportPlannedExternalTasks().ExportScheduledTasksToXLS(sXLSPath);
					
					//Eksport widokow
					log.info("Eksport widokow");
					sXLSPath = sDirPath+"/CUF_widoki.xls";
					new ExportViews().ExportViewsToXLS(sXLSPath);
					
					//Eksport widokow domyslnych i paneli uzytkownika
					log.info("Eksport widokow domyslnych i paneli uzytkownika");
					sXLSPath = sDirPath+"/CUF_widoki_domyslne.xls";
					new ExportDefaultViews().ExportDefaultViewsToXLS(sXLSPath);
					
					//Eksport ustawien procesow
					log.info("Eksport ustawien procesow");
					sXLSPath = sDirPath+"/CUF_ustawienia_procesow.xls";
					// Last export in the sequence: one row per workflow process with its password
					// and panel settings.
					new ExportProcessesSettings().ExportProcessesSettingsToXLS(sXLSPath);
					
					log.info("Zakonczenie procesu eksportu ustawien systemowych");
				}
				else
				{
					throw new CUFException("Katalog do eksportu ustawien systemowych nie istnieje w lokalizacji "+sDirPath);
				}
			}
			else
			{
				throw new CUFException("Nie podano sciezki docelowej do eksportu danych");
			}
		}
		catch(CUFException e)
		{
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}

		// The duration covers all fifteen exports together.
		long stopTime=new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportSystemSettingsToXLSFiles: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}


}
