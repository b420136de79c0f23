/*
 * Imports archive directories from the "Katalogi" sheet of an XLS workbook as a scheduled task.
 * Each row gives a directory name, an optional parent, a size in MB, a fill threshold in percent
 * and the device the directory lives on. After the checks, getDeviceId and getRootDirId turn the
 * device and parent names into ids by scanning every device or directory of the archive storage
 * service. The result is passed to createDirectory. Each row has its own try/catch, so a bad row
 * is logged and skipped. The workbook is closed in finally and the run time is logged.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;

public  class ImportDirectories  extends com.talrarex.util.scheduledTasks.AbstractAdvancedTask {
    public static Logger log = Logger.getLogger(ImportDirectories.class);
	
    /**
	 * Metoda do importu katalogów z XLS
	 * @param sXLSPath Sciezka do pliku XLS
	 */
	@com.talrarex.util.scheduledTasks.annotation.AdvancedTask(
			name = "ImportDirectoriesFromXLS", description = "ImportDirectoriesFromXLS_desc",	
			translator = com.talrarex.util.scheduledTasks.annotation.AdvancedTask.Translator.I18N, cancelable = false)
	public void ImportDirectoriesFromXLS(@com.talrarex.util.scheduledTasks.annotation.TaskParam(
			name = "pathXls", description = "pathXls_desc") String sXLSPath) {
		log.info("************ ImportDirectoriesFromXLS(sXLSPath="+sXLSPath+") ************");
		long startTime = new Date().getTime();
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		// One service instance serves the device fetch and the creation for every row; the helper
		// methods obtain their own instance.
		ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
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
			Sheet sheet = workbook.getSheet("Katalogi");
			if(sheet == null) {
				throw new CUFException("Brak arkusza Katalogi w pliku xls w lokalizacji "+sXLSPath);
			}
			// Maps the five header texts to column indexes, so column order is free. A missing
			// header leaves header.get null, and every row then fails in the generic catch.
			for(int i=0; i<5; i++) {
				String cell = sheet.getCell(i, 0).getContents();
				header.put(cell, i);
			}			
			log.info("Poprawne rozpoznanie arkusza z katalogami");
			
			//Iteracja po wierszach w arkuszu z katalogami (pomijamy 1 wiersz z uwagi, ze to naglowek)
			for(int i=1; i<sheet.getRows(); i++) {
				try {
					String sDirName = sheet.getCell(header.get("Nazwa katalogu"), i).getContents();
					String sRootDirName = sheet.getCell(header.get("Katalog nadrzędny"), i).getContents();
					long lRootDirId = -1;
					String sSize = sheet.getCell(header.get("Rozmiar [MB]"), i).getContents();
					Long lSize = new Long(-1);
					String sDirTreshold = sheet.getCell(header.get("Próg przepełnienia [%]"), i).getContents();
					Long lDirTreshold = new Long(-1);
					String sDeviceName = sheet.getCell(header.get("Nazwa urządzenia"), i).getContents();
					long lDeviceId = -1;
					
					// The parent cell may be empty; every other cell is required.
					if(Tools.isNullOrEmpty(sDirName) || Tools.isNullOrEmpty(sSize) || Tools.isNullOrEmpty(sDirTreshold)|| Tools.isNullOrEmpty(sDeviceName))
					{
						throw new CUFException("Brak danych dla katalogu w arkuszu w linii "+(i+1));
					}
					
					// Existence is checked by directory name together with device name, and this
					// happens before the device itself is looked up.
					if(ArchiveServices.DoesDirectoryExist(sDirName, sDeviceName))
					{
						throw new CUFException("Katalog o nazwie "+sDirName+" istnieje juz w systemie w urzadzeniu o nazwie "+sDeviceName);
					}
					
					try{
						lSize = Long.parseLong(sSize);
						if(lSize <= 0)
						{
							throw new CUFException("Rozmiar dla katalogu o nazwie "+sDirName+" jest wartoscia ujemna");
						}
					}
					catch(NumberFormatException e)
					{
						taskLog.error(e.getMessage());
						throw new CUFException("Rozmiar dla katalogu o nazwie "+sDirName+" nie jest wartoscia liczbowa");
					}
					
					try{
						lDirTreshold = Long.parseLong(sDirTreshold);
						// Accepts whole percentages from 1 to 100. For example, 0 and 101 are
						// rejected with the range message, while "80%" fails parsing and gets the
						// non-numeric message.
						if(lDirTreshold <= 0 || lDirTreshold > 100)
						{
							throw new CUFException("Prog przepelnienia dla katalogu o nazwie "+sDirName+" nie wyraza wartosci procentowej z przedzialu od 0 do 100");
						}
					}
					catch(NumberFormatException e)
					{
						taskLog.error(e.getMessage());
						throw new CUFException("Prog przepelnienia dla katalogu o nazwie "+sDirName+" nie jest wartoscia liczbowa");
					}
					
					// The device is matched by name without regard to case. Its id then drives the
					// free space check, the parent lookup and the new directory's device.
					lDeviceId = getDeviceId(sDeviceName);
					if(lDeviceId == -1)
					{
						throw new CUFException("Urzadzenie o nazwie "+sDeviceName+" przypisane do katalogu o nazwie "+sDirName+" nie istnieje w systemie");
					} else
					{
						Device device = as.getDeviceById(lDeviceId);
						// A row fits only if the device's free space is at least the directory
						// size. Size 500 on a device with 400 free is rejected, while size 400 is
						// accepted. If the device cannot be fetched, this check is skipped.
						if(device != null && device.getDeviceFreeSpace() < lSize)
						{
							throw new CUFException("Brak miejsca w urzadzeniu o nazwie "+sDeviceName+" dla katalogu o nazwie "+sDirName);
						}
					}
					// An empty cell or "brak", in any case, makes the directory top-level with
					// parent id 0.
					if(Tools.isNullOrEmpty(sRootDirName) || sRootDirName.equalsIgnoreCase("brak"))
					{
						lRootDirId = 0;
						sRootDirName = "";
					} else
					{
						// The first directory with this name on the row's device, compared without
						// regard to case, is taken as the parent.
						lRootDirId = getRootDirId(sRootDirName, lDeviceId);
						if(lRootDirId == -1)
						{
							throw new CUFException("Katalog nadrzedny o nazwie "+sRootDirName+" przypisany do katalogu o nazwie "+sDirName+" nie istnieje w systemie");
						}
					}
					Directory directory = new Directory();
					// Parent and device are passed as objects that carry only their ids.
					directory.setRootDir(new Directory(lRootDirId));
					directory.setDevice(new Device(lDeviceId));
					directory.setDirectoryName(sDirName);
					directory.setDirectorySize(lSize);
					// A new directory starts with free space equal to its size.
					directory.setDirectoryFreeSpace(lSize);
					directory.setDirectoryThreshold(lDirTreshold);
					as.createDirectory(directory);
					long id = directory.getId();
					if(id == -1)
					{
						throw new CUFException("Blad podczas dodawania katalogu o nazwie "+sDirName+" do systemu");
					}
					else
					{
						log.info("Poprawnie dodano katalog o nazwie "+sDirName+" do systemu");
					}
				} catch(CUFException e) {
					taskLog.error(e.getMessage());
					log.warn(e.getMessage());
				} catch(Exception e) {
					taskLog.error(e.getMessage());
					log.error(e.getMessage(), e);
				}
			}
			log.info("Zakonczono import katalogow");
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
		log.info("Czas wykonywania zadania zaplanowanego ImportDirectoriesFromXLS: "+CUFTools.plannedTaskDuration(stopTime - startTime));
	}

	/**
	 * Metoda zwracajaca id urzadzenia o podanej nazwie
	 * @param sDeviceName nazwa urzadzenia
	 * @return id urzadzenia lub -1 jezeli nie istnieje
	 */
	private static long getDeviceId(String sDeviceName) throws Exception {
		// Scans all devices and returns the id of the first one whose name matches without regard
		// to case. It returns -1 when nothing matches, when the list is null or empty, or when the
		// matching device's id is null. For devices "A" and "a", the one listed first wins.
		log.trace("************ getDeviceId(sDeviceName="+sDeviceName+") ************");
		long id = -1;
		DBManagement dbm = new DBManagement();
		String sThisDeviceName;
		Long lId;
		
		ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
		List<Device> allDevices = as.getAllDevices();
		if(allDevices != null && allDevices.size() > 0)
		{
			for(Device oneDevice : allDevices)
			{
				if(oneDevice == null)
				{
					continue;
				}
				sThisDeviceName = oneDevice.getDeviceName();
				if(sThisDeviceName != null && sThisDeviceName.equalsIgnoreCase(sDeviceName))
				{
					lId = oneDevice.getId();
					if(lId != null)
					{
						id = lId;
					}
					break;
				}
			}
		}
		return id;
	}

	/**
	 * Metoda zwracajaca id katalogu nadrzednego o podanej nazwie
	 * @param sRootDirName nazwa katalogu nadrzednego
	 * @param lDeviceId id urzadzenia katalogu nadrzednego
	 * @return id katalogu nadrzednego lub -1 jezeli nie istnieje
	 */
	private static long getRootDirId(String sRootDirName, long lDeviceId) throws Exception {
		// Returns the id of the first directory on the device whose name matches without regard
		// to case. Returns -1 when there is no match, or when its id is null.
		log.trace("************ getRootDirId(sRootDirName="+sRootDirName+", lDeviceId="+lDeviceId+") ************");
		long id = -1;
		DBManagement dbm = new DBManagement();
		String sThisDirName;
		Long lId;
		
		ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
		List<Directory> allDirs = as.getAllDirectories();
		if(allDirs != null && allDirs.size() > 0)
		{
			for(Directory oneDir : allDirs)
			{
				if(oneDir == null)
				{
					continue;
				}
				sThisDirName = oneDir.getDirectoryName();
				// The device test stops a same-named directory on another device from being taken
				// as the parent.
				if(sThisDirName != null && sThisDirName.equalsIgnoreCase(sRootDirName) && oneDir.getDevice().getId() == lDeviceId)
				{
					lId = oneDir.getId();
					if(lId != null)
					{
						id = lId;
					}
					break;
				}
			}
		}
		return id;
	}
}
