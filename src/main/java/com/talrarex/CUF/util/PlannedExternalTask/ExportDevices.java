/*
 * Scheduled task that writes the devices returned by the archive storage service into a
 * single-sheet Excel workbook at a path the caller supplies. The path is normalised and its suffix
 * checked before any file is created. A styled header row is written first, then one row for each
 * non-null device. Exceptions are logged rather than thrown, and an unexpected failure once the
 * workbook exists deletes the partly written file; the elapsed time is logged at the end.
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

public class ExportDevices extends AbstractAdvancedTask {

	public static Logger log = Logger.getLogger(ExportDevices.class);

	@AdvancedTask(name = "ExportDevicesToXLS", description = "ExportDevicesToXLS", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ExportDevicesToXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
		log.info("************ ExportDevicesToXLS(sXLSPath=" + sXLSPath + ") ************");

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

		// inicjalizacja list devices
		List<Device> devices = null;

		int colPos = 0;
		int rowPos = 0;

		try {
			// Normalised first, so the suffix check, the File actually written and the log
			// messages all use the same path; the File built from the raw path above is replaced
			// here.
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// Only the exact suffixes "xls" and "XLS" pass, so "export.Xls" is rejected. The check
			// runs before createWorkbook, so a rejected path creates no file.
			if (!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
			{
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.createWorkbook(xls, wbs);
			WritableSheet devicesSheet = workbook.createSheet("Urz\u0105dzenia", 0);
			log.info("Utworzono arkusz do eksportu urzadzen");

			// wypelnianie naglowkow tabeli xls
			String colIDs[] = { "Nazwa urz\u0105dzenia", "\u015acie\u017cka", "Rozmiar [MB]" };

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

			// Headers fill row 0, columns 0 to 2, in the bold, centred, bordered format; data rows
			// pass a null format and share only the autosize column view.
			for (int i = 0; i < colIDs.length; i++) {
				CUFTools.addCellToXLSSheet(devicesSheet, colPos, 0, colIDs[i], times12format, cellView);
				colPos++;
			}
			log.info("Utworzono naglowki w arkuszu");

			// pobieramy obiekty zdefiniwoane jako urzadzenia dysku
			log.info("Pobieranie urzadzen z systemu");
			devices = as.getAllDevices();
			String deviceName = null;
			String devicePath = null;
			Long lDeviceSize = null;
			String deviceSize = null;
			// A null or empty list writes no data rows, but the header-only workbook is still
			// written and closed below.
			if (devices != null && devices.size() > 0) {
				// przechodzimy po wszystkich urzadzeniach
				for (Device oneDevice : devices) {
					// Null entries are skipped before rowPos is incremented, so they leave no
					// blank rows.
					if (oneDevice == null) {
						continue;
					}

					// inicjalizacja zmiennych dotyczacych urzadzenia
					colPos = 0;
					// rowPos starts at 0, the header row, so the first device lands in row 1;
					// colPos is reset just above so each row starts in column 0.
					rowPos++;
					deviceName = oneDevice.getDeviceName();
					// The path column always receives this fixed text, not a value read from the
					// device.
					devicePath = "Podaj \u015bcie\u017ck\u0119";

					// pobieranie rozmiaru
					lDeviceSize = oneDevice.getDeviceSize();
					// Only a positive size is written, as the raw Long with no unit conversion:
					// 512 gives "512", while null, 0 or -1 leave the cell empty.
					deviceSize = "";
					log.info("Eksportowanie danych o urzadzeniu " + deviceName);

					// jezeli rozmiar urzadzenia wiekszy niz 0 to zapisujemy do arkusza
					if (lDeviceSize != null && lDeviceSize > 0)
						deviceSize = String.valueOf(lDeviceSize);

					// dodawanie komorek do arkusza
					CUFTools.addCellToXLSSheet(devicesSheet, colPos, rowPos, deviceName, null, cellView);
					colPos++;
					CUFTools.addCellToXLSSheet(devicesSheet, colPos, rowPos, devicePath, null, cellView);
					colPos++;
					CUFTools.addCellToXLSSheet(devicesSheet, colPos, rowPos, deviceSize, null, cellView);
					colPos++;
				}
			} else {
				log.info("Brak urzadzen zdefiniowanych w systemie");
			}
			// The file content is produced only by write(); if write or close throws, the generic
			// handler closes the workbook again and deletes the file.
			workbook.write();
			workbook.close();

			log.info("Eksport urzadzen do pliku " + sXLSPath + " zakonczony sukcesem");

		} catch (CUFException e) {
			// A CUFException is only logged as a warning and triggers no deletion, so any file
			// already created at that point is left in place.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		} catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			try {
				// workbook is non-null only after createWorkbook has returned, so earlier failures
				// skip the cleanup; the file is deleted only if it exists on disk.
				if (workbook != null && xls != null && xls.exists()) {
					log.warn("Blad podczas eksportowania urzadzen. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji "
							+ sXLSPath);
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			} catch (Exception ex) {
				// The cleanup exception's message goes to the task log; the outer exception's
				// message is logged here together with the cleanup exception's stack trace.
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(), ex);
			}
		}

		// zakonczenie pomiaru czasu
		long stopTime = new Date().getTime();
		// Also reached after either handler, because neither rethrows, so failed runs log their
		// duration too.
		log.info("Czas wykonywania zadania zaplanowanego ExportDevicesToXLS: "
				+ CUFTools.plannedTaskDuration(stopTime - startTime));
	}
}
