/*
 * Imports user delegations from the "Zastępstwa" sheet of an XLS workbook as a scheduled task. The
 * path is checked, the workbook is opened, the header row is mapped to column indexes, and each
 * later row is validated and stored through DBManagement.addUsersDelegation. Rows are read inside
 * a loop over the workflow engine's packages. That loop reads rows only when some package has a
 * non-empty id, and it stops after the first such package. Each row has its own try/catch, so a
 * bad row is logged and the next row is still tried. The workbook is closed in finally and the run
 * time is logged.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserDelegationsTable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * Klasa do importu delegacji z XLS
 * 
 *
 */
public class ImportDelegations extends com.talrarex.util.scheduledTasks.AbstractAdvancedTask {
    public static Logger log = Logger.getLogger(ImportDelegations.class);
	
    /**
	 * Metoda do importu delegacji z XLS
	 * @param sXLSPath Sciezka do pliku XLS
	 */
	@com.talrarex.util.scheduledTasks.annotation.AdvancedTask(
			name = "ImportDelegationsFromXLS", description = "ImportDelegationsFromXLS_desc",	
			translator = com.talrarex.util.scheduledTasks.annotation.AdvancedTask.Translator.I18N, cancelable = false)
	public void ImportDelegationsFromXLS(@com.talrarex.util.scheduledTasks.annotation.TaskParam(
			name = "pathXls", description = "pathXls_desc") String sXLSPath) {
		log.info("************ ImportDelegationsFromXLS(sXLSPath="+sXLSPath+") ************");
		// This one instant serves two purposes: it is the base for the final duration, and it is
		// the "now" that every row's dates are checked against, so all rows in a run share it.
		long startTime = new Date().getTime();
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		DBManagement dbm = new DBManagement();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		// Date cells are read as text and must follow this pattern: a four-digit year, month and
		// day, a space, then hours, minutes and seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			// Sprawdzenie sciezki i przygotowanie pliku XLS
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			// Only the trailing letters are checked, in all lower or all upper case, so a
			// mixed-case ending such as "Xls" is rejected.
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS")) {
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
			xls = new File(sXLSPath);
			if(xls == null || !xls.exists()) {
				throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
			}
			wbs = new WorkbookSettings();
			// The sheet name and header texts below contain Polish letters and must match these
			// literals exactly once decoded with this encoding.
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.getWorkbook(xls, wbs);
			// Sprawdzenie czy istnieje arkusz
			Sheet sheet = workbook.getSheet("Zastępstwa");
			if(sheet == null) {
				throw new CUFException("Brak arkusza Zastępstwa w pliku xls w lokalizacji "+sXLSPath);
			}
			// Maps the text of the first six header cells to their column index, so the columns
			// may come in any order. If a header text differs from a lookup below, header.get
			// returns null, and unboxing it throws inside the row try, so every row fails in the
			// generic catch.
			for(int i=0; i<6; i++) {
				String cell = sheet.getCell(i, 0).getContents();
				header.put(cell, i);
			}			
			log.info("Poprawne rozpoznanie arkusza z zastepstwami");
			
			List<org.enhydra.shark.xpdl.elements.Package> packages = SharkFunctions.getPackageManager().getPackages();
			if(packages != null && packages.size() > 0) {
				for(org.enhydra.shark.xpdl.elements.Package pack : packages) {
					if(pack == null) {
						continue;
					}
					String packageId = pack.getId();
					if(Tools.isNullOrEmpty(packageId)) {
						continue;
					}
					Date dCurrentDate = new Date(startTime);
					//Iteracja po wierszach w arkuszu z zastepstwami (pomijamy 1 wiersz z uwagi, ze to naglowek)
					for(int i=1; i<sheet.getRows(); i++) {
						try {
							String processName = sheet.getCell(header.get("Nazwa procesu"), i).getContents();
							String procDefId = "";
							String participantName = sheet.getCell(header.get("Uczestnik procesu"), i).getContents();
							String participantId = "";
							String user = sheet.getCell(header.get("Użytkownik"), i).getContents();
							String delegatedUser = sheet.getCell(header.get("Zastępca"), i).getContents();
							String startDate = sheet.getCell(header.get("Od"), i).getContents();
							Date dStartDate = null;
							String finishDate = sheet.getCell(header.get("Do"), i).getContents();
							Date dFinishDate = null;
							
							// "Wszystkie", in any case, stands for every process and becomes "*".
							// Any other name is resolved through CUFTools, and an empty result
							// rejects the row.
							if(processName.equalsIgnoreCase("Wszystkie")) {
								procDefId = "*";
							} else {
								procDefId = CUFTools.getProcDefIdForProcessName(processName);
							}
							if(Tools.isNullOrEmpty(procDefId)) {
								throw new CUFException("W systemie nie istnieje proces o nazwie "+processName);
							}
							
							// Only "Wszyscy", in any case, yields a participant id. Any other
							// participant name leaves the id empty, and the row is rejected just
							// below.
							if(participantName.equalsIgnoreCase("Wszyscy")) {
								participantId = "*";
							}
							if(Tools.isNullOrEmpty(participantId)) {
								throw new CUFException("W procesie o nazwie "+processName+" nie istnieje uczestnik o nazwie "+participantName);
							}
							
							// Both the user being replaced and the deputy must already exist in
							// Shark's user administration.
							if(!uga.doesUserExist(user)) {
								throw new CUFException("Zastepowany uzytkownik "+user+" nie istnieje w systemie");
							}
							if(!uga.doesUserExist(delegatedUser)) {
								throw new CUFException("Delegowany do zastepstwa uzytkownik "+delegatedUser+" nie istnieje w systemie");
							}
							
							try {
								dStartDate = sdf.parse(startDate);
							} catch(ParseException e) {
								taskLog.error(e.getMessage());
								throw new CUFException("Niepoprawny format daty rozpoczecia zastepstwa w pliku w linii "+(i+1));
							}
							// The start may equal the task start time but not be earlier. The
							// finish is checked the same way below, and the start may equal the
							// finish.
							if(dCurrentDate.after(dStartDate)) {
								throw new CUFException("Obecna data jest pozniejsza niz data rozpoczecia zastepstwa w pliku w linii "+(i+1));
							}
							
							try {
								dFinishDate = sdf.parse(finishDate);
							} catch(ParseException e) {
								taskLog.error(e.getMessage());
								throw new CUFException("Niepoprawny format daty zakonczenia zastepstwa w pliku w linii "+(i+1));
							}
							if(dCurrentDate.after(dFinishDate)) {
								throw new CUFException("Obecna data jest pozniejsza niz data zakonczenia zastepstwa w pliku w linii "+(i+1));
							}
							
							if(dStartDate.after(dFinishDate)) {
								throw new CUFException("Data zakonczenia zastepstwa jest wczesniejsza od daty rozpoczecia zastepstwa w pliku w linii "+(i+1));
							}
							
							// The row is stored with id 0 and both times in epoch milliseconds. A
							// return of -1 from addUsersDelegation is taken as failure.
							UserDelegationsTable userDelegationsTable = new UserDelegationsTable(new Long(0), procDefId, participantId, user, delegatedUser, dStartDate.getTime(), dFinishDate.getTime(), "TRUE");
							long id = dbm.addUsersDelegation(userDelegationsTable);
							if(id == -1)
							{
								throw new CUFException("Blad podczas dodawania do systemu zastepstwa w procesie o nazwie "+processName+" dla uzytkownika "+user);
							}
							else
							{
								log.info("Poprawnie dodano zastepstwo w procesie o nazwie "+processName+" dla uzytkownika "+user);
							}
						} catch(CUFException e) {
							taskLog.error(e.getMessage());
							log.warn(e.getMessage());
						} catch(Exception e) {
							taskLog.error(e.getMessage());
							log.error(e.getMessage(), e);
						}
					}
					// Rows are imported once, for the first valid package only.
					break;
				}
			} else {
				log.warn("Brak pakietow w systemie");
			}
			log.info("Zakonczono import zastepstw");
			
		} catch(CUFException e) {
			// File-level errors here reach only the class logger, not taskLog, unlike row errors.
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
		log.info("Czas wykonywania zadania zaplanowanego ImportDelegationsFromXLS: "+CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
}
