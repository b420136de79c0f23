/*
 * Writes every document view returned by DocumentViewsMethods into one spreadsheet sheet, with one
 * row per view across ten columns. It follows the template export: the same path check, workbook
 * creation and header styling. Each non-null view is then turned into display text. Process and
 * activity ids are resolved to names through CUFTools, and the doc class id through
 * DBManagement.getDocClass. Null or empty filters are shown as fixed placeholder text. The
 * workbook is written and closed after the last row, and failure handling, removal of the partial
 * file and timing match the template export.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.Date;
import java.util.List;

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

public class ExportDocumentViews extends AbstractAdvancedTask{

	public static Logger log = Logger.getLogger(ExportDocumentViews.class);
	
	/**
	 * Takes the target file path; problems are reported to taskLog and the class logger instead of
	 * being rethrown.
	 */
	@AdvancedTask(name = "ExportDocumentViewsToXLS", description = "ExportDocumentViewsToXLS_desc",
	cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ExportDocumentViewsToXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath)
	{				
		log.info("************ ExportDocumentViewsToXLS(sXLSPath=" +
				sXLSPath + ")" + " ************");
		
		long startTime = new Date().getTime();
		// Created from the raw path, so the failure handler has a non-null File even before
		// conversion; it is replaced once the slashes are converted.
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		
		DBManagement dbm = new DBManagement();
		
		List<DocumentViewsTable> documentViews = null;
		
		// Row 0 is the header row; rowPos is incremented before each view is written, so the first
		// view lands in row 1.
		int colPos = 0;
		int rowPos = 0;

		try
		{
			
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// Accepts only paths ending in all-lowercase or all-uppercase xls; this runs before
			// createWorkbook, so a rejected path leaves nothing on disk.
			if(!(sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS")))
			{
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + 
						" nie odnosi sie do pliku xls");
			}
			
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.createWorkbook(xls, wbs);
			WritableSheet documentViewSheet = workbook.createSheet(
			"Widoki dokumentów", 0);
			
			log.info("Utworzono arkusz do eksportu widokow dokumentow");

			// Header order must match the order of the cell writes below, which fill columns 0 to
			// 9 from left to right; reordering one without the other mislabels the columns.
			String[] colIDs = new String[] { "Nazwa widoku", "Opis",
					"Nazwa procesu", "Nazwa zadania", "Użytkownik",
					"Klasa dokumentów", "Najnowsze", "Ilość",
					"Wyrażenie regularne", "Wyświetl na" };

			times12font = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.BLACK);
			cellView = new CellView();
			cellView.setAutosize(true);
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.AQUA);

			for (int i = 0; i < colIDs.length; i++) {
				CUFTools.addCellToXLSSheet(documentViewSheet, colPos, 0,
						colIDs[i], times12format, cellView);
				colPos += 1;
			}

			log.info("Utworzono naglowki w arkuszu");

			log.info("Pobieranie widokow dokumentow z systemu");

			documentViews = DocumentViewsMethods.getAllDocumentViews();
			
			// A null or empty list only logs a message, and the file still gets the header row.
			if (documentViews != null && documentViews.size() > 0) {
															
				for (DocumentViewsTable documentView : documentViews) 
				{	
					// Skipped before rowPos changes, so null entries leave no gap.
					if (documentView == null) 
					{
						continue;
					}
					
					// colPos restarts at 0 for each row while rowPos keeps counting: for views [A,
					// null, B], A goes to row 1 and B to row 2.
					colPos = 0;
					rowPos += 1;
					
					String viewName = documentView.getDocument_view_name();
					String viewDescr = documentView.getDocument_view_desc();
					String procDefId = documentView.getProc_def_id();
					String processName = "";
					String actDefId = documentView.getTask_def_id();
					String activityName = "";
					String userId = documentView.getUser_id();
					Long lDocClassId = documentView.getDoc_class_id();
					String docClassName = "";
					boolean bNewest = documentView.getIs_descending();
					String newest = "";
					// name() yields the enum constant's declared identifier, and that identifier
					// is what the last column shows.
					String showOn = documentView.getShowOn().name();
					Integer iAmount = documentView.getAmount();
					String amount = "";
					String regex = documentView.getRegex();

					CUFTools.addCellToXLSSheet(documentViewSheet, colPos,
						rowPos, viewName, null, cellView);
					colPos ++;
					
					CUFTools.addCellToXLSSheet(documentViewSheet, colPos,
							rowPos, viewDescr, null, cellView);
					colPos ++;
					
					// Resolved for every view without caching, so views that share a process
					// repeat the lookup.
					processName = CUFTools.getProcessNameForProcDefId(procDefId);
					
					CUFTools.addCellToXLSSheet(documentViewSheet, colPos,
							rowPos, processName, null, cellView);
					colPos ++;
					
					// An empty task def id gets placeholder text; any other id is resolved using
					// both the process and task def ids.
					if(actDefId.equalsIgnoreCase(""))
					{
						activityName = "Każde";
					}
					else
					{
						activityName = 
							CUFTools.getActivityNameForActDefId(procDefId, actDefId);
					}
					
					CUFTools.addCellToXLSSheet(documentViewSheet, colPos,
							rowPos, activityName, null, cellView);
					colPos ++;
					
					// A null or empty user id is replaced by placeholder text before the cell is
					// written.
					if(Tools.isNullOrEmpty(userId))
					{
						userId = "Każdy";
					}
					
					CUFTools.addCellToXLSSheet(documentViewSheet, colPos,
							rowPos, userId, null, cellView);
					colPos ++;
					
					// A null class id gets placeholder text, but a non-null id whose lookup
					// returns null leaves an empty string, so the sheet tells these two cases
					// apart.
					if (lDocClassId != null) {
						DocClassTable docClassTable = DBManagement
								.getDocClass(lDocClassId.toString());
						if (docClassTable != null) {
							docClassName = docClassTable.getDocClassName();
						}
					} else {
						docClassName = "Każda";
					}
					
					CUFTools.addCellToXLSSheet(documentViewSheet, colPos,
							rowPos, docClassName, null, cellView);
					colPos ++;
					
					// Maps the descending flag to one of two fixed words for the newest column.
					if (bNewest) {
						newest = "tak";
					} else {
						newest = "nie";
					}

					CUFTools.addCellToXLSSheet(documentViewSheet, colPos,
							rowPos, newest, null, cellView);
					colPos ++;

					// Turned into its decimal text before being passed on, so 25 is written as
					// "25".
					amount = iAmount.toString();

					CUFTools.addCellToXLSSheet(documentViewSheet, colPos,
						rowPos, amount, null, cellView);
					colPos ++;

					CUFTools.addCellToXLSSheet(documentViewSheet, colPos,
						rowPos, regex, null, cellView);
					colPos ++;

					CUFTools.addCellToXLSSheet(documentViewSheet, colPos, 
						rowPos, showOn, null, cellView);
					colPos ++;
				}
			}
			else
			{
				log.info("Brak widokow dokumentow zdefiniowanych w systemie");
			}
			
			// write pushes the sheet into the file and must come before close.
			workbook.write();
			workbook.close();
			log.info("Eksport widokow dokumentow do pliku " + sXLSPath + " zakonczony sukcesem");
		}
		catch (CUFException e)
		{
			// A CUFException is only logged as a warning, and no file cleanup runs for it.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			try
			{
				// If createWorkbook itself failed, workbook is null and the file is not deleted.
				if(workbook != null && xls != null && xls.exists())
				{
					log.warn("Blad podczas eksportowania widokow dokumentow. " +
							"Usuwanie niepoprawnie utworzonego pliku xls z " +
							"lokalizacji " + sXLSPath );
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}
			catch(Exception ex)
			{
				// The task log gets the cleanup error message, while the file log gets the
				// original error message with the cleanup exception.
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(), ex);
			}
		}
		// Runs after success and after either handled failure, so every timed run includes failed
		// ones.
		long stopTime = new Date().getTime();
	
		log.info("Czas wykonywania zadania zaplanowanego ExportDocumentViewsToXLS: " + 
				CUFTools.plannedTaskDuration(stopTime - startTime));
	}
}
