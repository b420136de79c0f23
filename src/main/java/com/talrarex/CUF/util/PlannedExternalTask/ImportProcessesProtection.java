/*
 * Grants process rights from the "Ochrona procesów" sheet of an .xls workbook. Each row names a
 * process and exactly one group or user. The process name is resolved to a process definition id,
 * and the group or user is checked through Shark's UserGroupAdministration. The row then receives
 * the view, create, delete and statistics rights whose column holds "tak", ignoring case. A row
 * that fails is logged and skipped, and the workbook is closed in a finally block.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.authorization.RightTreeBuilder;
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

@Deprecated(since = "4.2", forRemoval = true)
public class ImportProcessesProtection extends AbstractAdvancedTask {
	
	public static Logger log = Logger.getLogger(ImportProcessesProtection.class);
	
	@AdvancedTask(
			name = "ImportProcessesProtectionFromXLS",
			description = "ImportProcessesProtectionFromXLS_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N
	)
	public void ImportProcessesProtectionFromXLS(@TaskParam(name = "pathXls", description = "pathXls_desc")String sXLSPath) {
		log.info("************ ImportProcessesProtectionFromXLS(sXLSPath=" + sXLSPath + ") ************");
		long startTime = new Date().getTime();
		
		File xls = null; //plik xls
		WorkbookSettings wbs = null; //ustawienia pliku
		Workbook workbook = null; //plik xls
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		
		// This call is made before the try, so any exception thrown here leaves the method
		// uncaught and no timing is logged.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		try {
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath); //konwersja slashy
			
			// The file must end in a lowercase or an uppercase "xls", and it must exist before it
			// is opened as a workbook.
			if( !sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS") ) {
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}
							
			xls = new File(sXLSPath);
			if(xls == null || !xls.exists()) {
				throw new CUFException("Plik xls nie istnieje w lokalizacji " + sXLSPath);
			}
			wbs = new WorkbookSettings();
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.getWorkbook(xls, wbs);
			
			Sheet sheet = workbook.getSheet("Ochrona procesów");
			if( sheet == null) {
				throw new CUFException("Brak arkusza Ochrona procesów w pliku xls w lokalizacji " + sXLSPath );
			}
			
			// Only the first seven header cells are mapped, so the column order can change but the
			// sheet must not hold more than seven columns.
			for (int i=0; i < 7; i++) {
				
				String cell = sheet.getCell(i, 0).getContents();
				header.put(cell, i);
			}
			log.info("Poprawne rozpoznanie arkusza z ochrona procesow");

			//import ochrony procesow
			for (int i=1; i < sheet.getRows(); i++) {
				
				// Any error rejects only this row; rights granted to earlier rows remain in place.
				try {
					String processName = sheet.getCell(header.get("Nazwa procesu"), i ).getContents();
					String procDefId = "";
					String groupName = sheet.getCell(header.get("Nazwa grupy"), i ).getContents(); 
					String userName = sheet.getCell(header.get("Nazwa użytkownika"), i ).getContents();
					String resourceId = "";
					boolean isGroup = false;
					String view = sheet.getCell(header.get("Podgląd"), i ).getContents();
					String create = sheet.getCell(header.get("Tworzenie"), i ).getContents();
					String delete = sheet.getCell(header.get("Usuwanie"), i ).getContents();
					String stats = sheet.getCell(header.get("Statystyki"), i ).getContents();
					
					if(Tools.isNullOrEmpty(processName) ) {
						// The row number in the message counts the header as row 0.
						throw new CUFException("Brak nazwy procesu w wierszu numer " + i + " w pliku " + sXLSPath);
					}
					// Rights are keyed by the process definition id, so a name that resolves to no
					// id rejects the row.
					procDefId = CUFTools.getProcDefIdForProcessName(processName);
					if(Tools.isNullOrEmpty(procDefId)) {
						throw new CUFException("W systemie nie istnieje proces o nazwie " + processName );
					}
					// Together with the next check, this requires exactly one of group name and
					// user name; giving both or neither rejects the row.
					if(Tools.isNullOrEmpty(userName) && Tools.isNullOrEmpty(groupName)) {
						throw new CUFException("Podaj nazwe grupy lub nazwe uzytkownika w wierszu numer " + i + " w pliku " + sXLSPath);
					}
					if( !Tools.isNullOrEmpty(userName) && !Tools.isNullOrEmpty(groupName) ) {
						throw new CUFException("Podaj tylko nazwe grupy lub tylko nazwe uzytkownika w wierszu numer " + i + " w pliku " + sXLSPath);
					}
					// After these two blocks, resourceId holds the existing group or user and
					// isGroup tells Authorization.addRight which kind it is.
					if ( !Tools.isNullOrEmpty(groupName) ) {
						if(uga.doesGroupExist(groupName)) {
							isGroup = true;
							resourceId = groupName;
						}
						else {
							throw new CUFException("Grupa " + groupName + " nie istnieje w systemie");
						}
					}
					if (!Tools.isNullOrEmpty(userName)) {
						if(uga.doesUserExist(userName)) {
							isGroup = false;
							resourceId = userName;
						}
						else {
							throw new CUFException("Uzytkownik " + userName + " nie istnieje w systemie");
						}
					}
					// Each right is granted on its own, so a failure in a later addRight call
					// keeps the rights already granted for this row.
					if(view != null && view.equalsIgnoreCase("tak")) {
						Authorization.addRight(RightTreeBuilder.builder().system().workflow().processes().view()
								.custom(procDefId).build(), resourceId, isGroup);
						log.info(resourceId + " otrzymal prawo do podgladu procesow o nazwie " + processName);
					}
					if(create != null && create.equalsIgnoreCase("tak")) {
						Authorization.addRight(RightTreeBuilder.builder().system().workflow().processes().create()
								.custom(procDefId).build(), resourceId, isGroup);
						log.info(resourceId + " otrzymal prawo do tworzenia procesow o nazwie " + processName);
					}
					if(delete != null && delete.equalsIgnoreCase("tak")) {
						Authorization.addRight(RightTreeBuilder.builder().system().workflow().processes().delete()
								.custom(procDefId).build(), resourceId, isGroup);
						log.info(resourceId + " otrzymal prawo do usuwania procesow o nazwie " + processName);
					}
					if(stats != null && stats.equalsIgnoreCase("tak")) {
						Authorization.addRight(RightTreeBuilder.builder().system().workflow().processes().stats()
								.custom(procDefId).build(), resourceId, isGroup);
						log.info(resourceId + " otrzymal prawo do statystyk procesow o nazwie " + processName);
					}
				} catch(CUFException e) {
					// Validation failures are only warned about, while unexpected errors also go
					// to taskLog with the stack trace.
					log.warn(e.getMessage());
				} catch (Exception e) {
					taskLog.error(e.getMessage());
					log.error(e.getMessage(), e);
				}
			}
			log.info("Zakonczono import ochrony procesow");
		
		} catch(CUFException e) {
			log.warn(e.getMessage());
		} catch(Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		} finally {
			// The finally block closes the workbook even when opening a sheet or reading a header
			// fails.
			if(workbook != null) {
				workbook.close();
			}
		}
		
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ImportProcessesProtectionFromXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
}
