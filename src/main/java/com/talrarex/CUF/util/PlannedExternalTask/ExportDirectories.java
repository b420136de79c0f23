/*
 * Scheduled task that exports the directories from the archive storage service into a single-sheet
 * Excel workbook, with one row for each non-null directory under a styled five-column header. For
 * each directory it resolves the parent directory name and the owning device name through further
 * lookups by id, so the service can be queried up to twice more per row. Failures are logged
 * rather than thrown. An unexpected failure after the workbook exists closes and deletes the
 * partial file, and the elapsed time is logged at the end.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.util.ServiceFactory;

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

public class ExportDirectories extends AbstractAdvancedTask {

	public static Logger log = Logger.getLogger(ExportDirectories.class);

	@AdvancedTask(name = "ExportDirectoriesToXLS", description = "ExportDirectoriesToXLS_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ExportDirectoriesToXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
		log.info("************ ExportDirectoriesToXLS(sXLSPath=" + sXLSPath + ") ************");

		// rozpoczecie pomiaru czasu
		long startTime = new Date().getTime();

		// utworzenie obiektu pliku xls i ustawien xls
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;

		// konektor do bazy danych
		DBManagement eCon = new DBManagement();

		// utworzenie obiektu serwisu ArchiveStorageService
		ArchiveStorageService as = ServiceFactory.getArchiveStorageService();

		// inicjalizacja list directories
		List<Directory> directories = null;

		int colPos = 0;
		int rowPos = 0;

		try {
			// Normalised before both the suffix check and the File actually written, replacing the
			// File built from the raw path.
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// Only the exact suffixes "xls" or "XLS" pass; the check precedes workbook creation,
			// so a rejected path creates no file.
			if (!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
			{
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.createWorkbook(xls, wbs);
			WritableSheet directoriesSheet = workbook.createSheet("Katalogi", 0);
			log.info("Utworzono arkusz do eksportu katalogow");

			// wypelnianie naglowkow tabeli xls
			String colIDs[] = { "Nazwa katalogu", "Katalog nadrz\u0119dny", "Rozmiar [MB]", "Pr\u00f3g przepe\u0142nienia [%]",
					"Nazwa urz\u0105dzenia" };

			times12font = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.BLACK);
			cellView = new CellView();
			cellView.setAutosize(true);

			// ustalenie stylow w komorkach w wierszu naglowka
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(jxl.format.Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(jxl.format.Colour.AQUA);

			// Header cells fill row 0, columns 0 to 4, in the same order as the five values each
			// data row writes below.
			for (int i = 0; i < colIDs.length; i++) {
				CUFTools.addCellToXLSSheet(directoriesSheet, colPos, 0, colIDs[i], times12format, cellView);
				colPos++;
			}
			log.info("Utworzono naglowki w arkuszu");

			// pobieramy obiekty zdefiniwoane jako katalogi
			log.info("Pobieranie katalogow z systemu");
			directories = as.getAllDirectories();
			String dirName = null;
			Long rootDirId = null;
			String rootDirName = null;
			Long lDirSize = null;
			String dirSize = null;
			Long lDirTreshold = null;
			String dirTreshold = null;
			Long dirDeviceId = null;
			String dirDeviceName = null;
			// A null or empty list still produces a header-only file.
			if (directories != null && directories.size() > 0) {
				// przechodzimy po wszystkich katalogach
				for (Directory oneDir : directories) {
					// Skipped before rowPos is incremented, so null entries leave no gap rows.
					if (oneDir == null) {
						continue;
					}

					// inicjalizacja zmiennych dotyczacych katalogu
					colPos = 0;
					// Row 0 holds the headers, so the first directory goes to row 1.
					rowPos++;
					dirName = oneDir.getDirectoryName();
					// A directory at the top of its device has no root directory ("brak" below).
					// getDevice() is dereferenced with no null check; a NullPointerException at
					// this point goes to the generic catch block, which deletes the partially
					// written file.
					rootDirId = oneDir.getRootDir() == null ? null : oneDir.getRootDir().getId();
					rootDirName = "";
					lDirSize = oneDir.getDirectorySize();
					dirSize = "";
					lDirTreshold = oneDir.getDirectoryThreshold();
					dirTreshold = "";
					// Only the device id is kept here; the device name is fetched by id further
					// down.
					dirDeviceId = oneDir.getDevice().getId();
					dirDeviceName = "";
					log.info("Eksportowanie danych o katalogu " + dirName);

					// dodawanie komorek do arkusza
					CUFTools.addCellToXLSSheet(directoriesSheet, colPos, rowPos, dirName, null, cellView);
					colPos++;

					// pobieranie nazwy katalogu nadrzednego
					if (rootDirId != null) {
						// The Long is unboxed against the int literal, so the value is compared.
						// Ids null and 0 give "brak" with no lookup; any other id, such as 7, is
						// looked up with getDirectory(7), which yields that directory's name or
						// "brak" if nothing comes back.
						if (rootDirId == 0) {
							rootDirName = "brak";
						} else {
							Directory rootDirTable = as.getDirectory(rootDirId);
							if (rootDirTable != null) {
								rootDirName = rootDirTable.getDirectoryName();
							} else {
								rootDirName = "brak";
							}
						}
					} else {
						rootDirName = "brak";
					}
					// Cells are added as soon as each value is resolved, so a lookup that throws
					// leaves the row partly written before the generic handler deletes the file.
					CUFTools.addCellToXLSSheet(directoriesSheet, colPos, rowPos, rootDirName, null, cellView);
					colPos++;

					// pobieranie rozmiaru
					if (lDirSize != null) {
						// Size and threshold are written whenever they are non-null, so 0 becomes
						// "0" and only null leaves the cell empty; values go out as the raw Long
						// with no unit conversion.
						dirSize = String.valueOf(lDirSize);
					}
					CUFTools.addCellToXLSSheet(directoriesSheet, colPos, rowPos, dirSize, null, cellView);
					colPos++;

					// pobieranie progu przepelnienia
					if (lDirTreshold != null) {
						dirTreshold = String.valueOf(lDirTreshold);
					}
					CUFTools.addCellToXLSSheet(directoriesSheet, colPos, rowPos, dirTreshold, null, cellView);
					colPos++;

					// pobieranie nazwy urzadzenia dla ktorego nalezy katalog
					if (dirDeviceId != null) {
						// An unknown device id leaves dirDeviceName as the empty string set above,
						// so the last column is blank instead of raising an error.
						Device dirDeviceTable = as.getDeviceById(dirDeviceId);
						if (dirDeviceTable != null) {
							dirDeviceName = dirDeviceTable.getDeviceName();
						}
					}
					CUFTools.addCellToXLSSheet(directoriesSheet, colPos, rowPos, dirDeviceName, null, cellView);
					colPos++;
				}
			} else {
				log.info("Brak katalogow zdefiniowanych w systemie");
			}
			// write() produces the file content; if write or close fails, control passes to the
			// generic handler, which closes the workbook again and deletes the file.
			workbook.write();
			workbook.close();

			log.info("Eksport katalogow do pliku " + sXLSPath + " zakonczony sukcesem");

		} catch (CUFException e) {
			// A CUFException is only logged as a warning and triggers no deletion, so any file
			// already created at that point stays in place.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		} catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			try {
				// workbook is non-null only after createWorkbook has returned, so earlier failures
				// skip the cleanup, and the file is removed only if it exists on disk.
				if (workbook != null && xls != null && xls.exists()) {
					log.warn("Blad podczas eksportowania klas i zestawow dokumentow. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji "
							+ sXLSPath);
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			} catch (Exception ex) {
				// The cleanup exception's message goes to the task log; the original exception's
				// message is logged here together with the cleanup exception's stack trace.
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(), ex);
			}
		}

		// zakonczenie pomiaru czasu
		long stopTime = new Date().getTime();
		// Also reached after either handler, because neither rethrows, so failed runs log their
		// duration too.
		log.info("Czas wykonywania zadania zaplanowanego ExportDirectoriesToXLS: "
				+ CUFTools.plannedTaskDuration(stopTime - startTime));
	}
}
