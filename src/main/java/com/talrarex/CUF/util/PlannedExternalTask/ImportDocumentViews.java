/*
 * Imports document views from the "Widoki dokumentów" sheet of an xls file, turning each data row
 * into a view bound to a process. A view can also be narrowed to a task, a user and a document
 * class. File handling follows the template import: path and file checks, ISO-8859-2 decoding, and
 * a header row mapped from title to column index over the first ten columns. Each row's cells are
 * read, resolved against the process engine and the database, checked in turn, and passed to
 * DocumentViewsMethods.addDocumentView. The first failed check ends that row with a warning and
 * the loop continues; finally the workbook is closed and the run time logged.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.HibernateException;

public class ImportDocumentViews extends AbstractAdvancedTask{
	public static Logger log = Logger.getLogger(ImportDocumentViews.class);

	/**
	 * Zadanie planowane wykonywane w celu importu widoków dokumentów z pliku xls,
	 * takich jakie mozna wykonac ze strony dodawania widoku dokumentów
	 * 
	 * @param sXLSPath Sciezka do pliku xls w ktorym znajduja sie widoki dokumentów
	 */
	@AdvancedTask(name = "ImportDocumentViewsFromXLS", description = "ImportDocumentViewsFromXLS_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ImportDocumentViewsFromXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath){
		
		log.info("************ ImportDocumentViews(sXLSPath="+sXLSPath+") ************");		
		
		long startTime = new Date().getTime();
		
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		
		DBManagement dbm = new DBManagement();
		// Obtained before the try, so a failure here leaves the method without the logging and
		// timing below.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		try{
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS")){
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
			
			xls = new File(sXLSPath);
			
			if(xls == null || !xls.exists()){
				throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
			}
			
			wbs = new WorkbookSettings();
			wbs.setEncoding("ISO-8859-2");
			
			workbook = Workbook.getWorkbook(xls, wbs);
			
			Sheet sheet = workbook.getSheet("Widoki dokumentów");
			
			if(sheet == null){
				throw new CUFException("Brak arkusza Widoki dokumentów w pliku xls "+
									   "w lokalizacji "+sXLSPath);
			}
			
			// Ten header titles are expected within the first ten columns of row 0; their order is
			// free, but each must match its lookup string exactly.
			for(int i=0;i<10;i++){
				String cell = sheet.getCell(i, 0).getContents();
				header.put(cell, i);
			}
			
			log.info("Poprawne rozpoznanie arkusza z widokami dokumentow");
			
			for(int i=1; i<sheet.getRows();i++){
				try{
					// All cells are read before any check, so a missing header title fails the row
					// with a NullPointerException before validation starts.
					String viewName = sheet.getCell(header.get("Nazwa widoku"), i).getContents();
					String viewDescr = sheet.getCell(header.get("Opis"), i).getContents();
					String processName = sheet.getCell(header.get("Nazwa procesu"), i).getContents();
					String procDefId = "";
					String activityName = sheet.getCell(header.get("Nazwa zadania"), i).getContents();
					String actDefId = "";
					String userId = sheet.getCell(header.get("Użytkownik"), i).getContents();
					String docClassName = sheet.getCell(header.get("Klasa dokumentów"), i).getContents();
					Long docClassId = null;
					String newest = sheet.getCell(header.get("Najnowsze"), i).getContents();
					boolean bNewest = false;
					String showOnText = sheet.getCell(header.get("Wyświetl na"), i).getContents();
					// valueOf needs the exact enum constant name. An empty or unknown text throws
					// IllegalArgumentException, even before the view name is checked, and the
					// generic handler logs it as an error, not a warning.
					DocumentViewDisplayLocation showOn = DocumentViewDisplayLocation.valueOf(showOnText);
					String amount = sheet.getCell(header.get("Ilość"), i).getContents();
					Integer iAmount = null;
					String regex = sheet.getCell(header.get("Wyrażenie regularne"), i).getContents();
					
					if(Tools.isNullOrEmpty(viewName)){
						throw new CUFException("Brak nazwy widoku w pliku xls w linii o numerze "+i);
					}
					
					// Unlike the template import, an empty process name is not skipped here but
					// goes through this lookup.
					procDefId = CUFTools.getProcDefIdForProcessName(processName);
					
					if(Tools.isNullOrEmpty(procDefId)){
						throw new CUFException("Proces o nazwie "+processName+"nie istnieje w systemie");
					}
					
					/**
					 * Sprawdzenie czy istnieje juz widok dokumentow o nazwie takiej samej jak widok
					 * do dodania. Widoki dokumentow w jednym procesie musza byc unikalne
					 */
					if(ArchiveServices.DoesDocumentViewExist(viewName, procDefId)){
						throw new CUFException("Widok dokumentow o nazwie "+viewName+" istnieje juz dla "+
											   "procesu o nazwie "+processName);
					}
					
					// "Każde", in any case, makes the view apply to every task and leaves actDefId
					// empty; any other text must resolve to a task of this process.
					if(!activityName.equalsIgnoreCase("Każde")){
						actDefId = CUFTools.getActDefIdForActivityName(procDefId, activityName);
					
						if(Tools.isNullOrEmpty(actDefId)){
							throw new CUFException("Zadanie o nazwie "+activityName+"nie istnieje "+
												   "w procesie o nazwie "+processName);
						}
					}
					
					// An empty cell and "Każdy" both become an empty userId, meaning no user
					// restriction; any other value must be an existing user.
					if(!Tools.isNullOrEmpty(userId)){
						if(userId.equalsIgnoreCase("Każdy")){
							userId = "";
						}
						else if(!uga.doesUserExist(userId)){
							throw new CUFException("Uzytkownik "+userId+" w widoku dokumentow o nazwie "+
												   viewName+" nie istnieje w systemie");
						}						
					}
					else{
						userId = "";
					}
					
					// "Każda" leaves docClassId null, meaning any class; otherwise the class must
					// exist and its id is read from the database.
					if(!docClassName.equalsIgnoreCase("Każda")){
						if(ArchiveServices.DoesDocClassExist(docClassName)){
							DocClassTable docClassTable = dbm.getDocClassByName(docClassName);
							
							docClassId = docClassTable.getId();
						}
						else{
							throw new CUFException("Klasa dokumentow o nazwie "+docClassName+
												   "nie istnieje w systemie");
						}
					}					
					
					// Only "tak", ignoring case, sets the newest flag; any other text, including
					// an empty cell, leaves it false.
					if(newest.equalsIgnoreCase("tak")){
						bNewest = true;
					}
					
					try{
						// parseInt does not trim, so " 5" or an empty cell fails here; "5" gives
						// 5.
						iAmount = Integer.parseInt(amount);
					}
					catch(NumberFormatException e){
						throw new CUFException("Ilosc dla widoku dokumentow o nazwie "+viewName+
											   " nie przyjmuje wartosci liczbowej");
					}
					
					// Zero and negative numbers are rejected; with "0" the row stops here.
					if(iAmount <= 0){
						throw new CUFException("Ilosc dla widoku dokumentow o nazwie "+viewName+
								   			   " nie przyjmuje wartosci dodatniej");
					}
					
					try{
						// Compiled only to check the syntax; the raw text is what is passed on,
						// and an empty expression compiles and passes.
						Pattern.compile(regex);
					}
					catch(PatternSyntaxException e){
						throw new CUFException("Wyrażenie regularne dla widoku dokumentow o nazwie "+
											   viewName+" jest niepoprawne");
					}
					
					try{
						DocumentViewsMethods.addDocumentView(viewName,
															 viewDescr,
															 procDefId,
															 actDefId,
															 userId,
															 docClassId,
															 bNewest,
															 iAmount,
															 regex,
															 showOn);
					}
					catch(HibernateException he){
						// A Hibernate failure becomes a CUFException, so it is logged as a warning
						// and the next row is processed.
						throw new CUFException("Blad podczas dodawania widoku dokumentow o nazwie "+
								   			   viewName+" dla procesu o nazwie "+processName);
					}
					
					log.info("Poprawnie dodano widok dokumentow o nazwie "+viewName+
							  " dla procesu o nazwie "+processName);
				}
				catch(CUFException e){
					// Each rejected row gets one warning, and no view is added for it.
					log.warn(e.getMessage());
				}
				catch(Exception e){
					// Other errors, including the enum and header cases above, go to taskLog and
					// to the class log with a stack trace.
					taskLog.error(e.getMessage());
					log.error(e.getMessage(), e);
				}
			}
			
			log.info("Zakonczono import widokow dokumentow");
		}
		catch(CUFException e){
			// Reached only for file-level problems, such as a wrong extension, a missing file or a
			// missing sheet; no rows are processed then.
			log.warn(e.getMessage());
		}
		catch(Exception e){
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		finally{
			// workbook stays null if opening failed, hence the check.
			if(workbook != null){
				workbook.close();
			}
		}
		
		// Taken after the finally block, so the elapsed time is logged whatever the outcome.
		long stopTime = new Date().getTime();
		 
		log.info("Czas wykonywania zadania zaplanowanego ImportDocumentViewsFromXLS: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}
}
