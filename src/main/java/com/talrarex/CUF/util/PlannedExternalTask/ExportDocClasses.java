/*
 * Scheduled task that exports every document class, with its indexes, actions and access rights,
 * into one sheet of a new XLS workbook at a given path. The sheet has 28 columns in four
 * colour-coded header groups: class data in columns 0-10, index data in 11-15, action data in
 * 16-21 and protection data in 22-27. Each class gets its own row, followed by one new row per
 * index, then per action, then per protection entry. Action mappings read back the index rows of
 * the same class, so indexes must be written before actions. On an unexpected error the partially
 * written file is closed and deleted, and the run time is logged in every case.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassConditionProtectionTable;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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

public class ExportDocClasses extends AbstractAdvancedTask 
{
	public static Logger log = Logger.getLogger( ExportDocClasses.class );

	
	/**
	 * The only parameter is the target file path, which must end in "xls" or "XLS" or the task
	 * stops before any file is created.
	 */
	@AdvancedTask(name = "ExportDocClasses", description="ExportDocClasses_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ExportDocClassesToXLS(
			@TaskParam(name = "pathXls", description="pathXls_desc")String sXLSPath) 
	{
		log.info("************************ ExportDocClassesToXLS(sXLSPath="+sXLSPath+") *************************");
		
		// Taken before validation, so the duration logged at the end covers failed runs too.
		long startTime = (new Date()).getTime();
		
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;		
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
	    CellView cellView = null;
	    // Advances across the header row and is then reset for each data row; rowPos starts at 1
	    // because row 0 holds the headers.
	    int columnPos = 0;
	    int rowPos = 1;
	    
	  //Data for classes
	    DBManagement dbm = new DBManagement();
	    // These locals are reassigned for every document class inside the loop rather than
	    // accumulated.
	    ArrayList<DocClassTable> allDocClassesList = null;
	    ArrayList<IndexTable> indexesForDocClassList = null;
	    ArrayList<ActionTable> actionsForDocClassList = null;
	    ArrayList<DocClassConditionProtectionTable> protectionForDocClassList = null;
	    Map<String, Integer> docClassIndexNameAndRowPosForMapping = null;
	    
	    
		try
		{
			// Backslashes are turned into slashes before the extension check and before the File
			// that the workbook is written to is rebuilt.
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// Only an all-lowercase or all-uppercase ending passes, so "report.Xls" is rejected;
			// the check throws before the workbook exists, so the CUFException handler has nothing
			// to delete.
			if ( !(sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS")) ) {
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
			
			// Latin-2 encoding so the Polish characters in headers and translated labels are
			// stored correctly.
			wbs.setEncoding("ISO-8859-2");
			
			workbook = Workbook.createWorkbook(xls, wbs);
			
			//create sheet 
			WritableSheet docClassesSheet = workbook.createSheet("Klasy dokumentów", 0);
			log.info("Utworzono arkusz do eksportu klas dokumentów");
			
			//naglowki - w czterech porcjach, kazda z innym kolorem tla
			String[] colIDsDocClass = {"Nazwa klasy",
									   "Opis klasy",
									   "Ważność liczba dni",
									   "Ważność do dnia",
									   "Ważność okres",
									   "Katalog zapisu dokumentów",
									   "Indeksowanie",
									   "Szyfrowanie",
									   "Kompresja",
									   "Algorytm kodowania",
									   "Długość klucza"};
			
			String[] colIDsIndex = {"Nazwa indeksu",
									"Opis indeksu",
									"Typ indeksu",
									"Wartości",
									"Zmienne do mapowania"};
			
			String[] colIDsAction = {"Nazwa akcji",
									 "Źródło akcji",
									 "Typ akcji",
									 "Nazwa procesu",
									 "Adres URL skryptu",
									 "Czy mapować?"};
			
			String[] colIDsProtection = {"Nazwa użytkownika/grupy",
										 "Grupa",
										 "Poziom uprawnienia",
										 "Dodawanie dokumentów",
										 "Typ warunku",
										 "Warunek"};
			
			
	    	// One bold Times 12 font is shared by all four header groups; only the background
	    	// colour differs per group.
	    	times12font = new WritableFont(WritableFont.TIMES, 12);
	    	times12font.setBoldStyle(WritableFont.BOLD);
	    	times12font.setColour(Colour.BLACK);
	    	cellView = new CellView();
	    	cellView.setAutosize(true); 
	    	
	    	times12format = new WritableCellFormat(times12font); 
	    	times12format.setAlignment(jxl.format.Alignment.CENTRE);
	    	times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
	    	times12format.setBackground(Colour.AQUA);
	    	
	    	for (int  i=0; i<colIDsDocClass.length; i++) {
	    		CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, 0, colIDsDocClass[i], times12format, cellView);
	    		columnPos++;
	    	}
	    	
	    	// A new format object is built for each group instead of changing the background of
	    	// the one already attached to earlier header cells.
	    	times12format = new WritableCellFormat(times12font); 
	    	times12format.setAlignment(jxl.format.Alignment.CENTRE);
	    	times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
	    	times12format.setBackground(Colour.YELLOW);
	    	
	    	for (int  i=0; i<colIDsIndex.length; i++) {
	    		CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, 0, colIDsIndex[i], times12format, cellView);
	    		columnPos++;
	    	}
	    	
	    	times12format = new WritableCellFormat(times12font); 
	    	times12format.setAlignment(jxl.format.Alignment.CENTRE);
	    	times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
	    	times12format.setBackground(Colour.ORANGE);
	    	
	    	for (int  i=0; i<colIDsAction.length; i++) {
	    		CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, 0, colIDsAction[i], times12format, cellView);
	    		columnPos++;
	    	}
	    	
	    	times12format = new WritableCellFormat(times12font); 
	    	times12format.setAlignment(jxl.format.Alignment.CENTRE);
	    	times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
	    	times12format.setBackground(Colour.LIGHT_GREEN);
	    	
	    	for (int  i=0; i<colIDsProtection.length; i++) {
	    		CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, 0, colIDsProtection[i], times12format, cellView);
	    		columnPos++;
	    	}
	    	
	    	// Obtained once and used for every class to turn a directory id into the directory
	    	// name shown in column 5.
	    	ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
			
			log.info("Utworzono naglowki w arkuszu");
			
			log.info("Pobieranie klas dokumentow");
			allDocClassesList = dbm.GetAllDocClasses();
			
			if ( (allDocClassesList != null) && (allDocClassesList.size() > 0) ) {
				// Each class starts at column 0 on the current rowPos; null entries are skipped
				// without using a row.
				for (DocClassTable oneDocClass : allDocClassesList) {
					
					columnPos = 0;
					if (oneDocClass == null)
						continue;
					
					Long docClassId = oneDocClass.getId();
					String docClassName = oneDocClass.getDocClassName();
					String docClassDescr = oneDocClass.getDocClassDescription();
					String docClassExpType = oneDocClass.getDocClassExpiretionType();
					String docClassExpDate = oneDocClass.getDocClassExpiretionDate();
					Long docClassDirId = oneDocClass.getDocClassDirectoryId();
					String docClassDirName = "";
					String docClassIndexing = oneDocClass.getDocClassIndex();
					String docClassCompressing = oneDocClass.getDocClassCompressing();
					String docClassEncoding = oneDocClass.getDocClassEncoding();
					String docClassCipher = oneDocClass.getCipherAlgorithm();
					Long lDocClassKeyLength = oneDocClass.getKeyLength();
					String docClassKeyLength = "";
					
					//write to file
					log.info("Eksportowanie danych o klasie dokumentow "+docClassName);
					CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, docClassName, null, cellView);
					columnPos++;
					CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, docClassDescr, null, cellView);
					columnPos++;
					// The expiry value goes to one of three columns chosen by its type: "period"
					// to column 4, "endDay" to column 3, and any other type, including null, stays
					// at column 2 ("number of days").
					if ("period".equalsIgnoreCase(docClassExpType)) {
						columnPos=4;
					}
					else if ("endDay".equalsIgnoreCase(docClassExpType)) {
						columnPos=3;
					}
					CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, docClassExpDate, null, cellView);
					// Jumps to column 5 no matter which expiry column was used, so the unused
					// expiry columns stay empty.
					columnPos=5;
					
					// Only a positive id is looked up; a null, zero or unknown id leaves the
					// directory cell as an empty string.
					if ( (docClassDirId != null) && (docClassDirId > 0) ) {
						Directory dirTable = as.getDirectory(docClassDirId);
						if (dirTable != null) {
							docClassDirName = dirTable.getDirectoryName();
						}
					}
					CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, docClassDirName, null, cellView);
					columnPos++;
					
					// Columns 6 to 9 take indexing, encoding, compressing and cipher values in
					// that order, matched one to one with the headers at the same positions.
					CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, docClassIndexing, null, cellView);
					columnPos++;
					CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, docClassEncoding, null, cellView);
					columnPos++;
					CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, docClassCompressing, null, cellView);
					columnPos++;
					CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, docClassCipher, null, cellView);
					columnPos++;
					
					// Known key lengths get a note about the algorithm they apply to, e.g. 56
					// becomes "56 (tylko dla DES)" and 512 or 1024 get the RC2 note; other
					// positive values are written as plain numbers and null or non-positive values
					// as an empty string.
					if ( (lDocClassKeyLength != null) && (lDocClassKeyLength > 0) ) {
			    		if (lDocClassKeyLength == 56) {
			    			docClassKeyLength = lDocClassKeyLength+" (tylko dla DES)";
			    		}
			    		else if (lDocClassKeyLength == 512) {
			    			docClassKeyLength = lDocClassKeyLength+" (tylko dla RC2)";
			    		}
			    		else if (lDocClassKeyLength == 1024) {
			    			docClassKeyLength = lDocClassKeyLength+" (tylko dla RC2)";
			    		}
			    		else {
			    			docClassKeyLength = lDocClassKeyLength+"";
			    		}
					}
					CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, docClassKeyLength, null, cellView);
					columnPos++;
					
					
					//indecies
					log.info("Pobieranie indeksow dla klasy dokumentow "+docClassName);
					// Requires a non-null class id, since it is turned into a string for the
					// lookup; the same string is reused for the action, protection and rights
					// lookups below.
					indexesForDocClassList = DBManagement.GetAllIndecies(docClassId.toString());
					// A new map for every class, so that its action mappings find only its own index rows.
					docClassIndexNameAndRowPosForMapping = new HashMap<String, Integer>();
					
					if ( (indexesForDocClassList != null) && (indexesForDocClassList.size() > 0) ) {
						
						for (IndexTable oneIndex : indexesForDocClassList) {
							
							if (oneIndex == null)
								continue;
							
							// Each index takes a fresh row under the class row, written in columns
							// 11-14; column 15 of that row is filled later from action mappings.
							rowPos++;
							columnPos=11;
							
							String indexName = oneIndex.getIndexName();
							String indexDescr = oneIndex.getIndexDescription();
							String indexType = oneIndex.getIndexTypeName();
							String indexDefaultValues = oneIndex.getIndexValues();
							
							log.info("Eksportowanie danych o indeksie "+indexName);
							CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, indexName, null, cellView);
							columnPos++;
							CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, indexDescr, null, cellView);
							columnPos++;
							CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, indexType, null, cellView);
							columnPos++;
							CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, indexDefaultValues, null, cellView);
							columnPos++;
							
							// Remembers the row of each index name so the mapping step can write
							// the variable name next to it; a duplicate name keeps only the last
							// row.
							docClassIndexNameAndRowPosForMapping.put(indexName, rowPos);
							
						}
					}
					else {
						log.info("Brak indeksow dla klasy dokumentow " +docClassName);
					}
					
					
					//actions
					log.info("Pobieranie akcji dla klasy dokumentow "+docClassName);
					actionsForDocClassList = DBManagement.GetAllActions(docClassId.toString());
					
					if ( (actionsForDocClassList != null) && (actionsForDocClassList.size() > 0) ) {
						
						for (ActionTable oneAction : actionsForDocClassList) {
							
							if (oneAction == null)
								continue;
							
							// Actions continue below the index rows of the same class, e.g. with
							// two indexes on rows 2 and 3 the first action goes to row 4.
							rowPos++;
							columnPos = 16;
							
							String actionName = oneAction.getActionName();
							String actionSource = oneAction.getActionSourceName();
							String actionType = oneAction.getActionTypeName();
							String actionValue = oneAction.getActionValue();	
							String actionValue2 = oneAction.getActionValue2();
							String doMapping = "false";
							String procDefId = "";
				    		
				    		
				    		//write to file
				    		log.info("Eksportowanie danych o akcji "+actionName);
				    		CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, actionName, null, cellView);
				    		columnPos++;
				    		// A null source becomes empty so the comparisons below cannot throw;
				    		// unrecognised sources are written untranslated.
				    		if (actionSource == null) {
				    			actionSource = "";
				    		}
				    		if (actionSource.equalsIgnoreCase("newDocument")) {
			    				actionSource = "Nowy dokument";
			    			}
			    			else if (actionSource.equalsIgnoreCase("changeDocument")) {
			    				actionSource = "Zmiana dokumentu";
			    			}
			    			else if (actionSource.equalsIgnoreCase("deleteDocument")) {
			    				actionSource = "Usunięcie dokumentu";
			    			}
			    			else if (actionSource.equalsIgnoreCase("attachDocument")) {
			    				actionSource = "Podłączenie dokumentu";
			    			}
			    			else if (actionSource.equalsIgnoreCase("dettachDocument")) {
			    				actionSource = "Odłączenie dokumentu";
			    			}
			    			else if (actionSource.equalsIgnoreCase("expireDocument")) {
			    				actionSource = "Wygaśnięcie dokumentu";
			    			}
				    		CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, actionSource, null, cellView);
				    		columnPos++;
				    		if (actionType == null) {
				    			actionType = "";
				    		}
				    		// Both "start" and "startScript" map to the same script label; null
				    		// becomes empty and unknown types are kept as they are.
				    		if ( (actionType.equalsIgnoreCase("start")) || (actionType.equalsIgnoreCase("startScript")) ) {
			    				actionType = "Uruchom skrypt";
			    			}
			    			else if (actionType.equalsIgnoreCase("newProcess")) {
			    				actionType = "Utwórz nowy proces";
			    			}
			    			else if (actionType.equalsIgnoreCase("addDocToProcess")) {
			    				actionType = "Podłącz dokument do procesu";
			    			}
			    			else if (actionType.equalsIgnoreCase("synchronizeIndecies")) {
			    				actionType = "Synchronizuj indeksy";
			    			}
				    		CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, actionType, null, cellView);
				    		columnPos++;
				    		
				    		// The test is on the translated label, so script actions write their
				    		// value to column 20 (script URL) and leave column 19 empty.
				    		if (actionType.equalsIgnoreCase("Uruchom skrypt")) {
				    			columnPos = 20;
				    		}
				    		else {
				    			// Any other type, including an unrecognised one, is treated as a
				    			// process definition id: the raw id is kept for the variable
				    			// lookup below and the cell in column 19 shows the process name
				    			// instead.
				    			procDefId = actionValue;
				    			actionValue = CUFTools.getProcessNameForProcDefId(actionValue);
				    		}
				    		CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, actionValue, null, cellView);
				    		
				    		// The mapping flag always goes to column 21, whichever value column
				    		// was used above.
				    		columnPos=21;
				    		// Mapping is reported as "true" whenever the value is non-empty and
				    		// not "n/a", even if none of its pairs end up matching an index of
				    		// this class.
				    		if ( (!Tools.isNullOrEmpty(actionValue2)) && (!actionValue2.equalsIgnoreCase("n/a")) ) {
				    			doMapping = "true";
				    			
				    			//write to XLS action mappings which are stored in format: indexID=variableID&anotherIndexID=anotherVariableID
				    			String[] value2SplitTable = actionValue2.split("&");
				    			String indexName = "";
				    			Integer mappingPos = null;
				    			String variableName = "";
				    			
				    			// Example: "12=var3&15=var7" gives the pairs [12, var3] and [15,
				    			// var7]; a part without exactly one "=" is skipped.
				    			for (String oneSplit : value2SplitTable) {
				    				String[] secondSplitTable = oneSplit.split("=");
				    				if (secondSplitTable.length==2) {
				    					IndexTable indexTable = DBManagement.getIndex(secondSplitTable[0]);
				    					if (indexTable != null) {
				    						indexName = indexTable.getIndexName();
				    						if ( !Tools.isNullOrEmpty(indexName) ) {
				    							// Only indexes written for the current class are
				    							// found, because the map is rebuilt for every class;
				    							// an index from another class is ignored.
				    							mappingPos = docClassIndexNameAndRowPosForMapping.get(indexName);
				    							if (mappingPos != null) {
				    								variableName = CUFTools.getVarNameForVarId(procDefId, secondSplitTable[1]);
				    								// Writes into column 15 of the index row rather than
				    								// the action row; if several actions map the same
				    								// index, the last one written stays. For script
				    								// actions procDefId is still "", so the variable
				    								// lookup gets an empty process id.
				    								CUFTools.addCellToXLSSheet(docClassesSheet, 15, mappingPos, variableName, null, cellView);
				    							}
				    						}
				    					}
				    				}
				    			}
				    		}
				    		CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, doMapping, null, cellView);
				    		columnPos++;
							
						}
					}
					else {
						log.info("Brak akcji dla klasy dokumentow " +docClassName);
					}
					
					
					//protection
					log.info("Pobieranie praw dla klasy dokumentow "+docClassName);
					protectionForDocClassList = dbm.GetAllDocClassConditionProtection(docClassId.toString());
					
					if ( (protectionForDocClassList != null) && (protectionForDocClassList.size() > 0) ) {
						
						for (DocClassConditionProtectionTable oneProtection : protectionForDocClassList) {
							
							if (oneProtection == null)
								continue;
							
							// Protection rows follow the action rows of the same class and fill
							// columns 22-27.
							rowPos++;
							columnPos = 22;
							
							String userId = oneProtection.getUserId();
							String isGroup = oneProtection.getIsGroup();
							// Defaults to a group; only an explicit "false" in any letter case
							// marks a single user, so a null flag is looked up as a group.
							boolean bIsGroup = true;
							String rightLevel = "";
							String addDoc = "false";
							Set<String> resourceIdsForRight = null;
							boolean bRightLevelFound = false;
							String conditionType = oneProtection.getConditionType();
							String condition = oneProtection.getCondition();
							
							
							log.info("Eksportowanie danych o prawach dla klasy dokumentow "+docClassName);
							CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, userId, null, cellView);
							columnPos++;
							if ( (isGroup != null) && (isGroup.equalsIgnoreCase("false")) ) {
								bIsGroup = false;
							}
							CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, isGroup, null, cellView);
							columnPos++;
							
							//first check delete right
							resourceIdsForRight = Authorization.listRights("System.Archive.DocClasses."+docClassId.toString()+".delete", bIsGroup);
							if ( (resourceIdsForRight != null) && (resourceIdsForRight.size() > 0) ) {
								if ( resourceIdsForRight.contains(userId) ) {
									rightLevel = "Usuwanie";
									bRightLevelFound = true;
								}
							}
							
							//if there was no "delete" right check "modify" right
							if (!bRightLevelFound) {
								resourceIdsForRight = Authorization.listRights("System.Archive.DocClasses."+docClassId.toString()+".modify", bIsGroup);
								if ( (resourceIdsForRight != null) && (resourceIdsForRight.size() > 0) ) {
									if ( resourceIdsForRight.contains(userId) ) {
										rightLevel = "Modyfikacja";
										bRightLevelFound = true;
									}
								}
							}
							
							//if there was no "modify" right check "read" right
							if (!bRightLevelFound) {
								resourceIdsForRight = Authorization.listRights("System.Archive.DocClasses."+docClassId.toString()+".read", bIsGroup);
								if ( (resourceIdsForRight != null) && (resourceIdsForRight.size() > 0) ) {
									if ( resourceIdsForRight.contains(userId) ) {
										rightLevel = "Odczyt";
										bRightLevelFound = true;
									}
								}
							}
							CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, rightLevel, null, cellView);
							columnPos++;
							
							//check add doc right
							resourceIdsForRight = Authorization.listRights("System.Archive.DocClasses."+docClassId.toString()+".release", bIsGroup);
							if ( (resourceIdsForRight != null) && (resourceIdsForRight.size() > 0) ) {
								if ( resourceIdsForRight.contains(userId) ) {
									addDoc ="true";
									bRightLevelFound = true;
								}
							}
							CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, addDoc, null, cellView);
							columnPos++;
							
							//translate condition type to its display name
							if (conditionType != null) {
								if (conditionType.equalsIgnoreCase("userProcessesDocuments")) {
									conditionType = "Dokumenty w zadaniach użytkownika";
								}
								else if (conditionType.equalsIgnoreCase("compareValues")) {
									conditionType = "Porównanie wartości";
								}
							}
							CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, conditionType, null, cellView);
							columnPos++;
							CUFTools.addCellToXLSSheet(docClassesSheet, columnPos, rowPos, condition, null, cellView);
							columnPos++;
							
						}
					}
					else {
						log.info("Brak praw dla klasy dokumentow " +docClassName);
					}
					
					// Moves past the last row used by this class, so the next class starts on a
					// new row; e.g. a class on row 1 with two indexes and one action ends at row 4
					// and the next class goes to row 5.
					rowPos++;
				}
			}
			else {
				log.info("Brak klas dokumentow w systemie");
			}
			
		    // The workbook must be written before it is closed or the file would have no content.
		    workbook.write();
		    workbook.close();
		    
		    log.info("Eksport klas dokumentow do pliku "+sXLSPath+" zakonczony sukcesem");
		}
		catch (CUFException cuf) {
			// Validation errors are logged only; the workbook was never created, so there is no
			// file to remove.
			taskLog.error(cuf.getMessage());
			log.warn(cuf.getMessage());
		}
		catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
			try {
				// Cleanup runs only if the workbook was created and the file is on disk; it is
				// closed first and then deleted.
				if ( (workbook != null) && (xls != null) && (xls.exists()) ) {
					log.warn("Blad podczas eksportowania klas dokumentow. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji " +sXLSPath);
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}
			catch (Exception ex) {
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(), ex);
			}
		}
		
		// Reached after success and after either handled failure, so the duration is always
		// logged.
		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportDocClassesToXLS: "+CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
}
