/*
 * Exports per-process settings to a single-sheet xls workbook: the header row goes in first, then
 * one row per process definition returned by ProcessData.getProcessDefIdsNames(). For each
 * definition id the process name comes from CUFTools and six flags come from
 * DBManagement.GetProcessData, with "true"/"false" turned into "tak"/"nie" before the cells are
 * written. colPos and rowPos are the only cursor state and are shared by the header loop and the
 * per-process loop. The workbook is written and closed only after every row is added. If an
 * unexpected exception occurs after the workbook exists, the partly created file is closed and
 * deleted.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.talrarex.util.workflowData.ProcessData;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;

/**
 *	Klasa odpowiedzialna za eksport ustawien procesow do arkusza xls
 */
@Deprecated(since = "4.2", forRemoval = true)
public class ExportProcessesSettings extends AbstractAdvancedTask {

	public static Logger log = Logger.getLogger(ExportProcessesSettings.class);

	/**
	 * Metoda eksportuje ustawienia procesow do arkusza xls.
	 * @param sXLSPath sciezka do pliku xls do ktorego maja zostac wyeksportowane ustawienia procesow.
	 */
	@AdvancedTask(
			name = "ExportProcessesSettingsToXLS",
			description = "ExportProcessesSettingsToXLS_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N
		)
	public void ExportProcessesSettingsToXLS(
			@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
		log.info("************ ExportProcessesSettingsToXLS(sXLSPath="+sXLSPath+") ************");
		// Taken before any work, so the duration logged at the end also covers runs that fail
		// early.
		long startTime = (new Date()).getTime();
		// The File is built again below from the slash-converted path.
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		DBManagement dbm = new DBManagement();
		Map<String, String> processDefIdsAndNamesMap = null;
		int colPos = 0; //zmienna mowiaca o tym ktora teraz kolumne wpisujemy
		// rowPos stays 0 while the header is written; the n-th exported process is written to row
		// n.
		int rowPos = 0; //zmienna mowiaca o tym ktory teraz wiersz wpisujemy
		try {
			// Normalised before the extension check and before the File is built, so a path like
			// "C:\exp\a.xls" is handled as "C:/exp/a.xls".
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// The test is case-sensitive on the whole suffix, so "a.xls" and "a.XLS" pass, while
			// "a.Xls" falls through to the CUFException branch.
			if (sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS")) {
				// Latin-2 encoding covers the Polish letters used in the sheet name, headers and
				// "tak"/"nie" values.
				wbs.setEncoding("ISO-8859-2");
				workbook = Workbook.createWorkbook(xls, wbs);
				WritableSheet processesSettingsSheet = workbook.createSheet("Ustawienia procesów", 0);
				log.info("Utworzono arkusz do eksportu ustawien procesow");
				// Seven headers whose order must match the order in which each process's cells are
				// written below: name, then acceptTaskWithPassword, documents, info, description,
				// history and map.
				String[] colIDs = {"Nazwa procesu", "Akceptacja zadań w procesie z hasłem", "Zakładka Dokumenty procesu",
						"Zakładka Informacje", "Zakładka Opis", "Zakładka Historia", "Zakładka Mapa procesu"};
				// Header-only formatting: bold black Times 12, centred, medium border on all
				// sides, aqua background. Data cells are passed a null format instead.
				times12font = new WritableFont(WritableFont.TIMES, 12);
				times12font.setBoldStyle(WritableFont.BOLD);
				times12font.setColour(Colour.BLACK);
				cellView = new CellView();
				cellView.setAutosize(true);
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.AQUA);
				//wypelnianie w arkuszu pierwszego wiersza naglowkami kolumn
				for (int i=0; i<colIDs.length; i++){
					// Headers fill row 0, columns 0 to 6. colPos ends at 7 and is reset to 0 for
					// each process.
					CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, 0, colIDs[i], times12format, cellView);
					colPos++;
				}
				log.info("Utworzono naglowki w arkuszu");
				//pobranie definicji procesow dostepnych w systemie
				ProcessData processData = new ProcessData();
				processDefIdsAndNamesMap = processData.getProcessDefIdsNames();
				// With a null or empty map, only the header row is saved, and a warning is logged
				// instead of an error.
				if (processDefIdsAndNamesMap != null && processDefIdsAndNamesMap.size() > 0) {
					Iterator<String> iterator = processDefIdsAndNamesMap.keySet().iterator(); 
					while (iterator.hasNext()) {
						String procDefId = iterator.next();
						// Null or empty ids are skipped before rowPos is incremented, so they
						// leave no blank row.
						if (!Tools.isNullOrEmpty(procDefId)) {
							//******* Pobranie nazwy procesu o procDefId
							String processName = CUFTools.getProcessNameForProcDefId(procDefId);
							//******* Pobranie ustawien procesu
							String acceptTaskWithPassword = dbm.GetProcessData(procDefId, "", "acceptTaskWithPassword");
							String showDocumentsPanel = dbm.GetProcessData(procDefId, "", "showDocumentsPanel");
							String showInfoPanel = dbm.GetProcessData(procDefId, "", "showInfoPanel");
							String showDescriptionPanel = dbm.GetProcessData(procDefId, "", "showDescriptionPanel");
							String showHistoryPanel = dbm.GetProcessData(procDefId, "", "showHistoryPanel");
							String showMapPanel = dbm.GetProcessData(procDefId, "", "showMapPanel");
							log.info("Eksport ustawien procesu o nazwie "+processName);
							//przejscie do nowej kolumny i wiersza
							colPos = 0;
							// Incremented before writing, so the first process goes to row 1,
							// directly under the headers.
							rowPos++;
							//******* wpisywanie do arkusza odpowiednich danych
							//nazwa procesu
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, processName, null, cellView);
							colPos++;
							//acceptTaskWithPassword
							if (acceptTaskWithPassword != null && acceptTaskWithPassword.equalsIgnoreCase("true")) {
								acceptTaskWithPassword = "tak";
							} else if (acceptTaskWithPassword != null && acceptTaskWithPassword.equalsIgnoreCase("false")) {
								acceptTaskWithPassword = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, acceptTaskWithPassword, null, cellView);
							colPos++;
							//showDocumentsPanel
							if (showDocumentsPanel != null && showDocumentsPanel.equalsIgnoreCase("true")) {
								showDocumentsPanel = "tak";
							} else if (showDocumentsPanel != null && showDocumentsPanel.equalsIgnoreCase("false")) {
								showDocumentsPanel = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, showDocumentsPanel, null, cellView);
							colPos++;
							//showInfoPanel
							if (showInfoPanel != null && showInfoPanel.equalsIgnoreCase("true")) {
								showInfoPanel = "tak";
							} else if (showInfoPanel != null && showInfoPanel.equalsIgnoreCase("false")) {
								showInfoPanel = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, showInfoPanel, null, cellView);
							colPos++;
							//showDescriptionPanel
							if (showDescriptionPanel != null && showDescriptionPanel.equalsIgnoreCase("true")) {
								showDescriptionPanel = "tak";
							} else if (showDescriptionPanel != null && showDescriptionPanel.equalsIgnoreCase("false")) {
								showDescriptionPanel = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, showDescriptionPanel, null, cellView);
							colPos++;
							//showHistoryPanel
							if (showHistoryPanel != null && showHistoryPanel.equalsIgnoreCase("true")) {
								showHistoryPanel = "tak";
							} else if (showHistoryPanel != null && showHistoryPanel.equalsIgnoreCase("false")) {
								showHistoryPanel = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, showHistoryPanel, null, cellView);
							colPos++;
							//showMapPanel
							if (showMapPanel != null && showMapPanel.equalsIgnoreCase("true")) {
								showMapPanel = "tak";
							} else if (showMapPanel != null && showMapPanel.equalsIgnoreCase("false")) {
								showMapPanel = "nie";
							}
							CUFTools.addCellToXLSSheet(processesSettingsSheet, colPos, rowPos, showMapPanel, null, cellView);
							colPos++;
						}
					}
				} else {
					log.warn("Brak procesow w systemie");
				}
				// The file is complete only after write() and close(). An exception before this
				// point reaches the cleanup in the generic catch.
				workbook.write();
				workbook.close();
				log.info("Eksport ustawien procesow do pliku "+sXLSPath+" zakonczony sukcesem");
			} else {
				// Thrown before any workbook is created, so the CUFException catch only logs and
				// no file is deleted.
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
		} catch (CUFException e) {
			// Expected failures, such as a wrong extension, are reported to the task log and
			// logged as a warning, without a stack trace.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		} catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			//na wypadek bledu usuniecie stworzonego pliku excela z bledami
			try {
				// Cleanup runs only if the workbook was created and the file exists. The workbook
				// is closed first, then the file is deleted.
				if (workbook != null && xls != null && xls.exists()) {
					log.warn("Blad podczas eksportowania ustawien procesow. "
							+ "Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji "+sXLSPath);
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			} catch (Exception ex) {
				taskLog.error(ex.getMessage());
				// A failure during cleanup is logged and swallowed, so the method still reaches
				// the timing log.
				log.error(e.getMessage(), ex);
			}
		}
		// Reached on success and after either catch, so every run logs its duration.
		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportProcessesSettingsToXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}

}
