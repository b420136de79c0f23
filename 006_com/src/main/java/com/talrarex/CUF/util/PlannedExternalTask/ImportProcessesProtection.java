/*
 * Grants process rights read from the "Ochrona procesów" sheet of an xls workbook. The first seven
 * header cells are mapped to column indexes, and then each data row is handled on its own. A row
 * names a process, whose definition id is looked up, and exactly one existing group or user,
 * checked through Shark's UserGroupAdministration. Each of the four right columns set to "tak"
 * grants one right through Authorization.addRight. A row that fails is logged and skipped, and the
 * workbook is closed in a finally block.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * Klasa uruchamiana w systemie za pomocą zadań zaplanowanych, implementuje zadanie
 * importu uprawnien do procesow do systemu z pliku xls
 */
public class ImportProcessesProtection extends AbstractAdvancedTask {
	public static Logger log = Logger.getLogger(ImportProcessesProtection.class);

	/**
	 * 
	 * Metoda odczytująca z pliku xls dane dotyczące uprawnien do procesow i dodająca
	 * te dane do systemu uprawnien
	 * 
	 * @param sXLSPath - pełna ściezka do pliku xls z danymi
	 */
	@AdvancedTask(
			name = "ImportProcessesProtectionFromXLS",
			description = "ImportProcessesProtectionFromXLS_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N)
	public void ImportProcessesProtectionFromXLS(
			@TaskParam(
					name = "pathXls",
					description = "pathXls_desc") String sXLSPath) {

		log.info("************ ImportProcessesProtectionFromXLS(sXLSPath=" + sXLSPath + ") ************");

		long startTime = (new Date()).getTime();
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		// This is obtained before the try, so a failure here leaves the method as an exception
		// instead of being logged.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();

		try {
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);

			// Only the exact suffixes "xls" and "XLS" pass.
			if (!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS")) {
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			} else {
				xls = new File(sXLSPath);

				if (xls == null || !xls.exists()) {
					throw new CUFException("Plik xls nie istnieje w lokalizacji " + sXLSPath);
				}
			}

			wbs = new WorkbookSettings();
			// ISO-8859-2 decoding lets the Polish header names below match the cell text.
			wbs.setEncoding("ISO-8859-2");

			workbook = Workbook.getWorkbook(xls, wbs);
			Sheet sheet = workbook.getSheet("Ochrona procesów");

			if (sheet == null) {
				throw new CUFException("Brak arkusza Ochrona procesów w pliku xls w lokalizacji " + sXLSPath);
			} else {
				// Only columns 0 to 6 of row 0 are read as headers; a header name missing there
				// makes header.get return null and the row's generic handler logs the failure.
				for (int i = 0; i < 7; i++) {
					String cell = sheet.getCell(i, 0).getContents();
					header.put(cell, i);
				}

				log.info("Poprawne rozpoznanie arkusza z ochrona procesow");

				// Data starts at row 1, below the header row.
				for (int i = 1; i < sheet.getRows(); i++) {
					try {
						String processName = sheet.getCell(header.get("Nazwa procesu"), i).getContents();
						String procDefId = "";

						String groupName = sheet.getCell(header.get("Nazwa grupy"), i).getContents();
						String userName = sheet.getCell(header.get("Nazwa użytkownika"), i).getContents();
						String resourceId = "";
						boolean isGroup = false;

						String view = sheet.getCell(header.get("Podgląd"), i).getContents();
						String create = sheet.getCell(header.get("Tworzenie"), i).getContents();
						String delete = sheet.getCell(header.get("Usuwanie"), i).getContents();
						String stats = sheet.getCell(header.get("Statystyki"), i).getContents();

						if (Tools.isNullOrEmpty(processName)) {
							// i is the zero-based sheet row index, so the first data row is
							// reported as 1.
							throw new CUFException("Brak nazwy procesu w wierszu numer " + i + " w pliku " + sXLSPath);
						} else {
							// The definition id becomes the suffix of every right name granted for
							// this row; an empty result rejects the row.
							procDefId = CUFTools.getProcDefIdForProcessName(processName);
							if (Tools.isNullOrEmpty(procDefId)) {
								throw new CUFException("W systemie nie istnieje proces o nazwie " + processName);
							}
						}

						// Exactly one of group name and user name must be given.
						if (Tools.isNullOrEmpty(userName) && Tools.isNullOrEmpty(groupName)) {
							throw new CUFException("Podaj nazwe grupy lub nazwe uzytkownika w wierszu numer " + i + " w pliku " + sXLSPath);
						} else if (!Tools.isNullOrEmpty(userName)
								&& !Tools.isNullOrEmpty(groupName)) {
							throw new CUFException("Podaj tylko nazwe grupy lub tylko nazwe uzytkownika w wierszu numer " + i + " w pliku " + sXLSPath);
						} else {

							// Because of the check above, only one of these two branches runs, and
							// it sets resourceId and isGroup.
							if (!Tools.isNullOrEmpty(groupName)) {
								if (!uga.doesGroupExist(groupName)) {
									throw new CUFException("Grupa " + groupName + " nie istnieje w systemie");
								} else {
									isGroup = true;
									resourceId = groupName;
								}
							}
							if (!Tools.isNullOrEmpty(userName)) {
								if (!uga.doesUserExist(userName)) {
									throw new CUFException("Uzytkownik " + userName + " nie istnieje w systemie");
								} else {
									isGroup = false;
									resourceId = userName;
								}
							}
						}

						// Each of the four columns is checked independently, and only "tak" in any
						// letter case grants the right. For example, view "tak" with definition id
						// P grants "System.Workflow.Processes.view.P" to resourceId.
						if (view != null && view.equalsIgnoreCase("tak")) {
							Authorization.addRight("System.Workflow.Processes.view." + procDefId, resourceId, isGroup);
							log.info(resourceId + " otrzymal prawo do podgladu procesow o nazwie " + processName);
						}

						if (create != null && create.equalsIgnoreCase("tak")) {
							Authorization.addRight("System.Workflow.Processes.create." + procDefId, resourceId, isGroup);
							log.info(resourceId + " otrzymal prawo do tworzenia procesow o nazwie " + processName);
						}

						if (delete != null && delete.equalsIgnoreCase("tak")) {
							Authorization.addRight("System.Workflow.Processes.delete." + procDefId, resourceId, isGroup);
							log.info(resourceId + " otrzymal prawo do usuwania procesow o nazwie " + processName);
						}

						if (stats != null && stats.equalsIgnoreCase("tak")) {
							Authorization.addRight("System.Workflow.Processes.stats." + procDefId, resourceId, isGroup);
							log.info(resourceId + " otrzymal prawo do statystyk procesow o nazwie " + processName);
						}

					} catch (CUFException e) {
						log.warn(e.getMessage());
					} catch (Exception e) {
						taskLog.error(e.getMessage());
						log.error(e.getMessage(), e);
					}
				}

				log.info("Zakonczono import ochrony procesow");
			}

		} catch (CUFException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		} finally {
			// The finally block closes the workbook even when reading failed part way.
			if (workbook != null) {
				workbook.close();
			}
		}

		// The elapsed time is measured from startTime and logged in the format of
		// CUFTools.plannedTaskDuration.
		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego ImportProcessesProtectionFromXLS: "
				+ CUFTools.plannedTaskDuration((stopTime - startTime)));
	}

}
