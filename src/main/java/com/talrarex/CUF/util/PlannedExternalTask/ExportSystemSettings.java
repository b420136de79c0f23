/*
 * Runs a fixed sequence of fourteen exporters, each writing its own CUF_-prefixed xls file into
 * one target directory, with any existing files overwritten. The directory path is validated
 * first: it must be non-empty and must exist, after backslashes are converted to slashes and one
 * trailing slash is removed. Each exporter is a fresh instance called directly with a path built
 * from that directory. ExportRights and ExportProcessesSettings catch their own errors internally,
 * so a failed file from either does not stop the exports that follow.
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
 * Klasa odpowiedzialna za eksport ustawien systemowych do plikow xls
 *
 */
@Deprecated(since = "4.2", forRemoval = true)
public class ExportSystemSettings extends AbstractAdvancedTask {
	public static Logger log = Logger.getLogger(ExportSystemSettings.class);

	/**
	 * Metoda eksportuje wszystkie mozliwe ustawienia systemowe do osobnych plikow xls.
	 * Jesli istnialy juz takie pliki to zostana nadpisane bez ostrzezenia
	 * @param sDirPath lokalizacja katalogu docelowego do eksportu
	 */
	@AdvancedTask(
			name = "ExportSystemSettingsToXLSFiles",
			description = "ExportSystemSettingsToXLSFiles_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N
		)
	public void ExportSystemSettingsToXLSFiles(
			@TaskParam(name = "pathXls", description = "pathXls_desc") String sDirPath) {
		log.info("************************ ExportSystemSettingsToXLSFiles(sDirPath="+sDirPath+") *************************");
		// Measured before validation, so the final duration log covers rejected paths too.
		long startTime = (new Date()).getTime();
		File dir = null;
		String sXLSPath = "";
		try {
			// A null or empty path goes straight to the CUFException branch and only a warning is
			// logged.
			if (!Tools.isNullOrEmpty(sDirPath)) {
				//sprawdzenie, czy katalog docelowy istnieje
				sDirPath = CUFTools.convertBackslashesToSlashes(sDirPath);
				//sprawdzenie, czy ostatni znak to slash, jesli tak to usun go
				if (sDirPath.endsWith("/")) {
					// Only one trailing slash is removed: "C:\exp\" becomes "C:/exp/", then
					// "C:/exp", and the rights file becomes "C:/exp/CUF_uprawnienia.xls".
					sDirPath = sDirPath.substring(0, sDirPath.length() - 1);
				}
				dir = new File(sDirPath);
				// A missing directory is reported as a CUFException. No directory is created.
				if (dir != null && dir.exists()) {
					log.info("Pliki xls zostana wyeksportowane do katalogu "+sDirPath+" z przedrostkami CUF");
					log.info("Rozpoczecie procesu eksportu ustawien systemowych");
					//struktura organizacyjna
					log.info("Eksport struktury organizacyjnej");
					// Every file name uses the same pattern: the directory, a slash, then the CUF_
					// prefix. sXLSPath is overwritten before each exporter call.
					sXLSPath = sDirPath+"/CUF_struktura_organizacyjna.xls";
					ExportUsers exportUsers = new ExportUsers();
					exportUsers.ExportUsersToXLS(sXLSPath);
					//uprawnienia dla procesow
					log.info("Eksport uprawnien dla procesow");
					sXLSPath = sDirPath+"/CUF_uprawnienia_dla_procesow.xls";
					ExportProcessesProtection exportProcessesProtection = new ExportProcessesProtection();
					exportProcessesProtection.ExportProcessesProtectionToXLS(sXLSPath);
					//uprawnienia
					log.info("Eksport uprawnien");
					sXLSPath = sDirPath+"/CUF_uprawnienia.xls";
					ExportRights exportRights = new ExportRights();
					// ExportRightsToXLS catches its own exceptions, so a rights export failure
					// only leaves a logged error and the sequence moves on to devices.
					exportRights.ExportRightsToXLS(sXLSPath);
					//urzadzenia
					log.info("Eksport urzadzen");
					sXLSPath = sDirPath+"/CUF_urzadzenia.xls";
					ExportDevices exportDevices = new ExportDevices();
					exportDevices.ExportDevicesToXLS(sXLSPath);
					//katalogi
					log.info("Eksport katalogow");
					sXLSPath = sDirPath+"/CUF_katalogi.xls";
					ExportDirectories exportDirectories = new ExportDirectories();
					exportDirectories.ExportDirectoriesToXLS(sXLSPath);
					//klasy dokumentow
					log.info("Eksport klas dokumentow");
					sXLSPath = sDirPath+"/CUF_klasy_dokumentow.xls";
					ExportDocClasses exportDocClasses = new ExportDocClasses();
					exportDocClasses.ExportDocClassesToXLS(sXLSPath);
					//zestawy dokumentow
					log.info("Eksport zestawow dokumentow");
					sXLSPath = sDirPath+"/CUF_zestawy_dokumentow.xls";
					ExportLinks exportLinks = new ExportLinks();
					exportLinks.ExportLinksToXLS(sXLSPath);
					//szablony dokumentow
					log.info("Eksport szablonow dokumentow");
					sXLSPath = sDirPath+"/CUF_szablony_dokumentow.xls";
					ExportDocumentTemplates exportDocumentTemplates = new ExportDocumentTemplates();
					exportDocumentTemplates.ExportDocumentTemplatesToXLS(sXLSPath);
					//widoki dokumentow
					log.info("Eksport widokow dokumentow");
					sXLSPath = sDirPath+"/CUF_widoki_dokumentow.xls";
					ExportDocumentViews exportDocumentViews = new ExportDocumentViews();
					exportDocumentViews.ExportDocumentViewsToXLS(sXLSPath);
					//powiadomienia
					log.info("Eksport powiadomien");
					sXLSPath = sDirPath+"/CUF_powiadomienia.xls";
					ExportNotifications exportNotifications = new ExportNotifications();
					exportNotifications.ExportNotificationsToXLS(sXLSPath);
					//zastepstwa
					log.info("Eksport zastepstw");
					sXLSPath = sDirPath+"/CUF_zastepstwa.xls";
					ExportDelegations exportDelegations = new ExportDelegations();
					exportDelegations.ExportDelegationsToXLS(sXLSPath);
					//zadania zaplanowane
					log.info("Eksport zadan zaplanowanych");
					sXLSPath = sDirPath+"/CUF_zadania_zaplanowane.xls";
					ExportPlannedExternalTasks exportPlannedExternalTask = new ExportPlannedExternalTasks();
					exportPlannedExternalTask.ExportScheduledTasksToXLS(sXLSPath);
					//widoki domyslne i panele uzytkownika
					log.info("Eksport widokow domyslnych i paneli uzytkownika");
					sXLSPath = sDirPath+"/CUF_widoki_domyslne.xls";
					ExportDefaultViews exportDefaultViews = new ExportDefaultViews();
					exportDefaultViews.ExportDefaultViewsToXLS(sXLSPath);
					//ustawienia procesow
					log.info("Eksport ustawien procesow");
					sXLSPath = sDirPath+"/CUF_ustawienia_procesow.xls";
					ExportProcessesSettings exportProcessesSettings = new ExportProcessesSettings();
					// Last step. Its internal catch means a failure here is logged by that
					// exporter, and the completion message below is still printed.
					exportProcessesSettings.ExportProcessesSettingsToXLS(sXLSPath);
					// Printed whenever the sequence reaches its end, even if an exporter that
					// handles its own errors failed along the way.
					log.info("Zakonczenie procesu eksportu ustawien systemowych");
				} else {
					// Reported like a missing path: it goes to the task log as an error and to the
					// class log as a warning.
					throw new CUFException("Katalog do eksportu ustawien systemowych nie istnieje w lokalizacji "+sDirPath);
				}
			} else {
				throw new CUFException("Nie podano sciezki docelowej do eksportu danych");
			}
		} catch (CUFException e) {
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		} catch (Exception e) {
			// Any other exception that propagates from an exporter call ends the sequence here,
			// and the remaining files are not produced.
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		// Runs after every outcome, so the total time of the whole sequence is always logged.
		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportSystemSettingsToXLSFiles: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
}
