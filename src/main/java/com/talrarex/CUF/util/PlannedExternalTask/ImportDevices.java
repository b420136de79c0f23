/*
 * Imports archive storage devices from the "Urządzenia" sheet of an XLS workbook as a scheduled
 * task. After the path, file and sheet are checked, the first three header cells are mapped to
 * column indexes. Each later row is validated and passed to the archive storage service's
 * createDevice. A failing row is logged to taskLog and the logger, and the import goes on with the
 * next row. A failing file ends the task. The workbook is closed in finally and the run time is
 * logged.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;

public  class ImportDevices  extends com.talrarex.util.scheduledTasks.AbstractAdvancedTask {
    public static Logger log = Logger.getLogger(ImportDevices.class);
	
    /**
	 * Metoda do importu urzadzen z XLS
	 * @param sXLSPath Sciezka do pliku XLS
	 */
	@com.talrarex.util.scheduledTasks.annotation.AdvancedTask(
			name = "ImportDevicesFromXLS", description = "ImportDevicesFromXLS_desc",	
			translator = com.talrarex.util.scheduledTasks.annotation.AdvancedTask.Translator.I18N, cancelable = false)
	public void ImportDevicesFromXLS(@com.talrarex.util.scheduledTasks.annotation.TaskParam(
			name = "pathXls", description = "pathXls_desc") String sXLSPath) {
		log.info("************ ImportDevicesFromXLS(sXLSPath="+sXLSPath+") ************");
		long startTime = new Date().getTime();
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		DBManagement dbm = new DBManagement();
		
		try {
			// Sprawdzenie sciezki i przygotowanie pliku XLS
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS")) {
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
			xls = new File(sXLSPath);
			if(xls == null || !xls.exists()) {
				throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
			}
			wbs = new WorkbookSettings();
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.getWorkbook(xls, wbs);
			// Sprawdzenie czy istnieje arkusz
			Sheet sheet = workbook.getSheet("Urządzenia");
			if(sheet == null) {
				throw new CUFException("Brak arkusza Urządzenia w pliku xls w lokalizacji "+sXLSPath);
			}
			// Maps the header text to a column index for the three expected columns, so their
			// order in the sheet does not matter. A missing header makes header.get return null,
			// and each row then fails in the generic catch.
			for(int i=0; i<3; i++) {
				String cell = sheet.getCell(i, 0).getContents();
				header.put(cell, i);
			}			
			log.info("Poprawne rozpoznanie arkusza z urzadzeniami");
			
			//Iteracja po wierszach w arkuszu z urzadzeniami (pomijamy 1 wiersz z uwagi, ze to naglowek)
			for(int i=1; i<sheet.getRows(); i++) {
				try {
					String sDeviceName = sheet.getCell(header.get("Nazwa urządzenia"), i).getContents();
					String sPath = sheet.getCell(header.get("Ścieżka"), i).getContents();
					String sSize = sheet.getCell(header.get("Rozmiar [MB]"), i).getContents();
					Long lSize = new Long(-1);
					
					// An empty name, path or size cell rejects the row. The row is reported by its
					// one-based sheet line, i+1.
					if(Tools.isNullOrEmpty(sDeviceName) || Tools.isNullOrEmpty(sPath) || Tools.isNullOrEmpty(sSize))
					{
						throw new CUFException("Brak danych dla urzadzenia w arkuszu w linii "+(i+1));
					}
					
					// A name that ArchiveServices already reports as a device is refused before
					// any other check on the row.
					if(ArchiveServices.DoesDeviceExist(sDeviceName))
					{
						throw new CUFException("Urzadzenie o nazwie "+sDeviceName+" istnieje juz w systemie");
					}
					
					sPath = CUFTools.convertBackslashesToSlashes(sPath);

					// The device path must already exist on this machine's file system; it is not
					// created here.
					File dir = new File(sPath);
					if(dir == null || !dir.exists()) {
						throw new CUFException("Sciezka "+sPath+" dla urzadzenia o nazwie "+sDeviceName+" nie istnieje. Nalezy poprawic plik xls");
					}
					try{
						// Size must be a whole number, in megabytes per the header, so "10.5" or
						// "10 MB" fail parsing. A value of 0 or less throws a CUFException, which
						// passes this NumberFormatException catch and reaches the row handler.
						lSize = Long.parseLong(sSize);
						if(lSize <= 0)
						{
							throw new CUFException("Rozmiar dla urzadzenia o nazwie "+sDeviceName+" jest wartoscia ujemna");
						}
					}
					catch(NumberFormatException e)
					{
						taskLog.error(e.getMessage());
						throw new CUFException("Rozmiar dla urzadzenia o nazwie "+sDeviceName+" nie jest wartoscia liczbowa");
					}
					
					Device device = new Device();
					device.setDeviceName(sDeviceName);
					device.setDevicePath(sPath);
					device.setDeviceSize(lSize);
					// A new device starts with free space equal to its full size.
					device.setDeviceFreeSpace(lSize);
					ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
					as.createDevice(device);
					long id = device.getId();
					// The id is read back from the device after createDevice, and -1 is treated as
					// failure.
					if(id == -1)
					{
						throw new CUFException("Blad podczas dodawania urzadzenia o nazwie "+sDeviceName+" do systemu");
					}
					else
					{
						log.info("Poprawnie dodano urzadzenie o nazwie "+sDeviceName+" do systemu");
					}
				} catch(CUFException e) {
					taskLog.error(e.getMessage());
					log.warn(e.getMessage());
				} catch(Exception e) {
					taskLog.error(e.getMessage());
					log.error(e.getMessage(), e);
				}
			}
			log.info("Zakonczono import urzadzen");
		} catch(CUFException e) {
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		} catch(Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		} finally {
			if(workbook != null) {
				workbook.close();
			}
		}
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ImportDevicesFromXLS: "+CUFTools.plannedTaskDuration(stopTime - startTime));
	}

}
