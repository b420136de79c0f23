/*
 * Imports document class definitions from an Excel sheet named "Klasy dokumentów" into the
 * archive, as a scheduled task that takes the path of the file. Row 0 gives header texts, which
 * are mapped to column numbers. Each later row is read whole. A row that has a class name creates
 * a new document class. That row, and the rows below it with an empty class name, can then add one
 * index, one action and one right to that class. This happens only while bContinue shows that the
 * class was created. The two private helpers look up directory and index ids by name, and each
 * returns -1 when nothing matches.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ArchiveServices;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * Runs as an advanced scheduled task. Errors go to log (log4j) and, for most failures, also to the
 * inherited taskLog.
 */
public class ImportDocClasses extends AbstractAdvancedTask {
	/**
	 *  odwolanie do log4j
	 */
	public static Logger log = Logger.getLogger(ImportDocClasses.class);
	
	/**
	 * Sygnatura:ImportDocClassesFromXLS;
	 *<table border='0' color='blue'>
	 * <tr><td> Parametry wejsciowe: </td><td> Opis: </td><td> Przykladowe wartosci: </td></tr>
	 * <tr><td>sXLSPath</td><td> pelny dostep do pliku xls po stronie serwera aplikacyjnego </td><td>E:\klasy_dokumentow.xls</td></tr>
	 * <tr><td> Dodatkowe dane: </td><td> Zwraca: </td></tr>
	 * <tr><td> - </td><td> -  </td></tr>
	 *</table>
	 * <p>
	 * <b>Uwagi:</b> 
	 * <ul>
	 * <li>dodanie uzytkownika i grupy musi byc wykonane w panelu administracyjnym</li>
	 * <li>istniejace katalogi musza byc wczesniej dodane z panelu administracyjnego</li>
	 * </ul>
	 */
	
	@AdvancedTask(
			name = "ImportDocClassesFromXLS", 
			description = "ImportDocClassesFromXLS_desc", 
			cancelable = false, 
			translator = AdvancedTask.Translator.I18N)
	public void ImportDocClassesFromXLS(
			@TaskParam(name = "pathXls", description="pathXls_desc")
			String sXLSPath){
		// Any CUFException ends only the scope whose catch receives it: the whole file, one row,
		// or the second phase of one row.
		log.info("************************ ImportDocClassesFromXLS(" +
				"sXLSPath=" + sXLSPath + " ) *************************");
		// Paired with stopTime at the end so the task's run time can be logged.
		long startTime = new Date().getTime();
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		// Holds header text mapped to column number, filled once from row 0. A header text not
		// found in those cells makes header.get return null, so reading that column throws in
		// every row, and each row ends in its generic catch.
		HashMap<String,Integer> header = new HashMap<String,Integer>();
		DBManagement dbm = new DBManagement();
		// Used only to check that the user or group named in a right row exists.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		// Carries over between rows. It is set true only after a class is fully created, and false
		// when any class creation fails. Rows with no class name reuse it, so those rows change
		// the database only when the last class row succeeded.
		boolean bContinue = false;
		// Name of the current class, kept for messages written by continuation rows.
		String helpDocClassName = "";
		// Id of the current class. Every index, action, right and condition added by later rows
		// uses it.
		long docClassId = -1;
		long docClassIndexId = -1;
		// Index name mapped to process variable name, gathered from the index rows of the current
		// class and used to build action mappings.
		HashMap<String,String> mappings = null;
		
		try{
			// Slashes are normalised before the extension test. The test accepts only a path
			// ending in "xls" or "XLS", so "a.xls" passes and "a.Xls" is rejected.
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			if(sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS")){
				xls = new File(sXLSPath);
				if(xls != null && xls.exists()){//plik istnieje w systemie
					wbs = new WorkbookSettings();
					// The workbook's strings are decoded as ISO-8859-2 so that the Polish header
					// texts and values match the literals used below.
					wbs.setEncoding("ISO-8859-2");
					workbook = Workbook.getWorkbook(xls,wbs);
					// jxl returns null when no sheet has this name, and that leads to the
					// exception in the else branch.
					Sheet sheet = workbook.getSheet("Klasy dokumentów");
					if(sheet != null){
						// Exactly the first 28 cells of row 0 are read as headers. If two headers
						// have the same text, the later column wins.
						for(int i = 0; i < 28; i++){
							String cell = sheet.getCell(i,0).getContents();//pobieranie z pierwszego wiersza
							header.put(cell,i);
						}
						log.info("Poprawne rozpoznanie arkusza z klasami dokumentow");
						// Row 0 holds headers, so data starts at row 1. Each row has its own try,
						// so a failing row is logged and the next row is still read.
						for(int i = 1; i < sheet.getRows(); i++){
							try{
								// Every column is read at the start, whatever the row is for.
								// Cells the row does not use are simply ignored.
								String docClassName = sheet.getCell(header.get("Nazwa klasy"),i).getContents();
								String docClassDescr =  sheet.getCell(header.get("Opis klasy"),i).getContents();
								String expirationDays = sheet.getCell(header.get("Ważność liczba dni"),i).getContents();//pobieranie do kiedy ma istniec dokument
								String expirationToDay = sheet.getCell(header.get("Ważność do dnia"),i).getContents();
								String expirationPeriod = sheet.getCell(header.get("Ważność okres"),i).getContents();
								String expirationDocumentType = "";
								String expirationDate = "";
								String dirName = sheet.getCell(header.get("Katalog zapisu dokumentów"),i).getContents();
								String indexing = sheet.getCell(header.get("Indeksowanie"),i).getContents();
								String encoding = sheet.getCell(header.get("Szyfrowanie"),i).getContents();
								String compressing = sheet.getCell(header.get("Kompresja"),i).getContents();
								String cipherAlgorithm = sheet.getCell(header.get("Algorytm kodowania"),i).getContents();
								String keyLength = sheet.getCell(header.get("Długość klucza"),i).getContents();
								// Stays 0 when no cipher algorithm is given.
								Long lKeyLength = new Long(0);
								//pobieranie danych o polu klasy dokumentow
								String indexName = sheet.getCell(header.get("Nazwa indeksu"),i).getContents();
								String indexDescr = sheet.getCell(header.get("Opis indeksu"),i).getContents();
								String indexType = sheet.getCell(header.get("Typ indeksu"),i).getContents();
								String indexValues = sheet.getCell(header.get("Wartości"),i).getContents();
								String variableForMapping = sheet.getCell(header.get("Zmienne do mapowania"),i).getContents();
								//pobieranie danych akcji klasy dokumentow
								String actionName = sheet.getCell(header.get("Nazwa akcji"),i).getContents();
								String actionSource = sheet.getCell(header.get("Źródło akcji"),i).getContents();
								String actionType = sheet.getCell(header.get("Typ akcji"),i).getContents();
								String processName = sheet.getCell(header.get("Nazwa procesu"),i).getContents();
								String scriptUrl = sheet.getCell(header.get("Adres URL skryptu"),i).getContents();
								String actionValue = "";
								String actionValue2 = "";
								String doMapping = sheet.getCell(header.get("Czy mapować?"),i).getContents();
								//pobieranie danych do parwa klasy dowkumentow
								String resourceId = sheet.getCell(header.get("Nazwa użytkownika/grupy"),i).getContents();
								String isGroup = sheet.getCell(header.get("Grupa"),i).getContents();
								String rightLevel = sheet.getCell(header.get("Poziom uprawnienia"),i).getContents();
								String addDocument = sheet.getCell(header.get("Dodawanie dokumentów"),i).getContents();
								String conditionType = sheet.getCell(header.get("Typ warunku"),i).getContents();
								String condition = sheet.getCell(header.get("Warunek"),i).getContents();
								//koniec pobierania z poszczegolnych kolumn tabeli
								//---------------------------------------------------------------------------------------------------------------
								if(!Tools.isNullOrEmpty(docClassName)){
									//--------------------------------------------------------------------------------------------------------------------------
									//Dodanie klasy dokumentow
									helpDocClassName = docClassName;
									//przywracanie zmiennych dla indeksu i mapowania
									docClassId = -1;
									docClassIndexId = -1;
									mappings = new HashMap<String,String>();
									//tworzenie obiektu klasy DocClassTable
									if(!ArchiveServices.DoesDocClassExist(docClassName)){
										if(docClassDescr == null){
											docClassDescr = "";
										}
										// Expiry columns are checked in a fixed order: days, then
										// "to day", then period. For example, days "30" plus a
										// period gives dayCnt with "30". If all three are empty,
										// the result is dayCnt with a null date.
										if(!Tools.isNullOrEmpty(expirationDays)){//podane beda dni przez ile mozge istnic dokument
											expirationDocumentType = "dayCnt";
											expirationDate = expirationDays;
										}else{
											if(!Tools.isNullOrEmpty(expirationToDay)){//dokument ma istniec do podanego dnia
												expirationDocumentType = "endDay";
												expirationDate = expirationToDay;
											}else{
												if(!Tools.isNullOrEmpty(expirationPeriod)){//dokumnet istniejez przez podany okres czasu
													expirationDocumentType = "period";
													expirationDate = expirationPeriod;
												}else{
													expirationDocumentType = "dayCnt";
													expirationDate = null;
												}
											}
										}
										if(cipherAlgorithm == null){
											cipherAlgorithm = "";
										}
										// Accepts Blowfish, AES, DES, RC2, or empty, ignoring
										// case. Any other name fails the row.
										if(cipherAlgorithm.equalsIgnoreCase("Blowfish") ||
										   cipherAlgorithm.equalsIgnoreCase("AES") || 
										   cipherAlgorithm.equalsIgnoreCase("DES") || 
										   cipherAlgorithm.equalsIgnoreCase("RC2") ||
										   cipherAlgorithm.equalsIgnoreCase("")){
											// The key length is parsed only when an algorithm is
											// given. It must match one of the sheet labels exactly
											// (case aside); for example "56 (dla DES)" gives 56.
											// An empty cell or "0" gives 0. Whether the length
											// suits the algorithm is not checked.
											if(!Tools.isNullOrEmpty(cipherAlgorithm)){
												if(!Tools.isNullOrEmpty(keyLength) && !keyLength.equalsIgnoreCase("0")){
													if(keyLength.equalsIgnoreCase("56 (dla DES)")){
														lKeyLength = new Long(56);
													}else{
														if(keyLength.equalsIgnoreCase("128")){
															lKeyLength = new Long(128);
														}else{
															if(keyLength.equalsIgnoreCase("192")){
																lKeyLength = new Long(192);
															}else{
																if(keyLength.equalsIgnoreCase("256")){
																	lKeyLength = new Long(256);
																}else{
																	if(keyLength.equalsIgnoreCase("512 (tylko dla RC2)")){
																		lKeyLength = new Long(512);
																	}else{
																		if(keyLength.equalsIgnoreCase("1024 (tylko dla RC2)")){
																			lKeyLength = new Long(1024);
																		}else{
																			bContinue = false;
																			throw new CUFException("Niepoprawna dlugosc klucza dla algorytmu kodowania dla klasy dokumentow o nazwie " +
																					docClassName);
																		}
																	}
																}
															}
														}
													}
												}else{
													lKeyLength = new Long(0);
												}
											}
											// Indexing, encryption and compression must each be
											// true or false in any case. They are stored in lower
											// case, so "TRUE" becomes "true".
											if(indexing.equalsIgnoreCase("false") || indexing.equalsIgnoreCase("true")){
												indexing = indexing.toLowerCase();
												if(encoding.equalsIgnoreCase("false") || encoding.equalsIgnoreCase("true")){
													encoding = encoding.toLowerCase();
													if(compressing.equalsIgnoreCase("false") || compressing.equalsIgnoreCase("true")){
														compressing = compressing.toLowerCase();
														//sprawdzanie poprawnosci nazwy katalogu
														long dirId = getDirectoryId(dirName);
														if(dirId != -1){
															DocClassTable docClassTable = new DocClassTable(docClassName,docClassDescr,expirationDate,
																	expirationDocumentType,dirId,encoding,compressing);
															docClassTable.setCipherAlgorithm(cipherAlgorithm);
															docClassTable.setKeyLength(lKeyLength);
															docClassTable.setDocClassIndex(indexing);
															// The new class goes at the end of the ordering. The
															// current maximum plus 1 is used, or 0 when there is
															// no class yet, because null becomes -1.
															Long lMaxIdx = dbm.getMaxOrderDocClass();
															if (lMaxIdx == null){
																lMaxIdx = new Long(-1);
															}
															docClassTable.setDocClassOrderId(lMaxIdx+1);
															//dodawanie do systemu klasy dokumentow
															docClassId = dbm.addDocClass(docClassTable);
															if(docClassId != -1){//klasa dokumentow poprawnie dodana do systemu
																String sFullDirPath = Tools.GetFullDirPath(String.valueOf(docClassTable.getId()));
																// The index path needs the id created by the insert,
																// so a second write (changeDocClass) stores it. For
																// id 12 the path is the full directory path followed
																// by "indexDir_12".
																docClassTable.setDocClassIndexPath(sFullDirPath + "indexDir_" + String.valueOf(docClassTable.getId()));
																long changeId = dbm.changeDocClass(docClassTable);
																if(changeId != -1){//poprawna definicja sciezki dla indeksow
																	// The only place bContinue becomes true. It lets
																	// this row and the following rows add indexes,
																	// actions and rights.
																	bContinue = true;
																	log.info("Poprawnie dodano klase dokumentow o nazwie " +
																			docClassName + " do systemu");
																}else{
																	bContinue = false;
																	throw new CUFException("Blad podczas dodawania klasy dokumentow o nazwie " +
																			docClassName + " do systemu");
																}
															}else{
																bContinue = false;
																throw new CUFException("Blad podczas dodawania klasy dokumentow o nazwie " +
																		docClassName + " do systemu");
															}
														}else{
															bContinue = false;
															throw new CUFException("Katalog o nazwie " + dirName + " podany dla klasy dokumentow o nazwie " + 
																	docClassName + " nie istnieje w systemie");
														}
													}else{
														bContinue = false;
														throw new CUFException("Niepoprawna wartosc kolumny Kompresja dla klasy dokumentow o nazwie " +
																docClassName);
													}
												}else{
													bContinue = false;
													throw new CUFException("Niepoprawna wartosc kolumny Szyfrowanie dla klasy dokumentow o nazwie " +
															docClassName);
												}
											}else{
												bContinue = false;
												throw new CUFException("Niepoprawna wartosc kolumny Indeksowanie dla klasy dokumentow o nazwie " +
														docClassName);
											}
										}else{
											bContinue = false;
											throw new CUFException("Niepoprawna nazwa algorytmu kodowania dla klasy dokumentow o nazwie " +
													docClassName);
										}
									}else{
										bContinue = false;
										throw new CUFException("Klasa dokumentow o nazwie " + docClassName + " istnieje juz w systemie");
									}
								}
								//----------------------------------------------------------------------------------------------------------------
								// dodawanie indeksow, akcji i praw (w tym praw warunkowych) dla klasy dokumentow
								//-----------------------------------------------------------------------------------------------------------------
								if(bContinue){
									try{
										//Dodawanie pojedynczego pola dla klasy dokumentow
										if(!Tools.isNullOrEmpty(indexName)){
											docClassIndexId = -1;
											// An index name already present in this class is
											// rejected before anything is written.
											long checkDocClasskIndexId = getDocClassIndexId(String.valueOf(docClassId),indexName);
											if(checkDocClasskIndexId != -1){
												throw new CUFException("Indeks o nazwie " + indexName + " istnieje dla klasy dokumentow o nazwie " +
														helpDocClassName + " w systemie");
											}
											if(indexDescr == null){
												indexDescr = "";
											}
											if(indexValues == null){
												indexValues = "";
											}
											if(Tools.isNullOrEmpty(indexType)){
												throw new CUFException("Nie podano typu indeksu o nazwie " + indexName + " dla klasy dokumentow o nazwie " +
														helpDocClassName + " w pliku xls");
											}
											// Type labels from the sheet become internal codes,
											// for example "Tekstowy" becomes "string". Any other
											// label fails this row's second phase.
											if(indexType.equalsIgnoreCase("Całkowity")){
												indexType = "integer";
											}else{
												if(indexType.equalsIgnoreCase("Zmiennoprzecinkowy")){
													indexType = "float";
												}else{
													if(indexType.equalsIgnoreCase("Tekstowy")){
														indexType = "string";
													}else{
														if(indexType.equalsIgnoreCase("Data")){
															indexType = "date";
														}else{
															if(indexType.equalsIgnoreCase("Lista wartości")){
																indexType = "list";
															}else{
																throw new CUFException("Nieznany typ indeksu o nazwie " + indexName + " dla klasy dokumentow o nazwie " +
																		helpDocClassName + " w pliku xls");
															}
														}
													}
												}
											}
											IndexTable indexTable = new IndexTable(docClassId,indexName,indexDescr,indexType,indexValues);
											docClassIndexId = dbm.addIndex(indexTable);
											if(docClassIndexId != -1){
												log.info("Poprawnie dodano indeks o nazwie " + indexName + " do systemu dla klasy dokumentow o nazwie " +
														helpDocClassName);
												// A mapping is recorded only after its index is
												// stored, so the mapping string built later has an
												// index to resolve.
												if(!Tools.isNullOrEmpty(variableForMapping)){
													mappings.put(indexName, variableForMapping);
												}
											}else{
												throw new CUFException("Blad podczas dodawania indeksu o nazwie " + indexName + " do systemu dla klasy dokumentow o nazwie " +
														helpDocClassName);
											}
										}
										//Dodawanie akcji dla kalsy dokumentow
										if(!Tools.isNullOrEmpty(actionName)){
											// An action name already present in this class is
											// rejected.
											if(!ArchiveServices.DoesActionExist(String.valueOf(docClassId), actionName)){
												if(actionSource == null){
													actionSource = "";
												}
												// Source labels become event codes, for example
												// "Nowy dokument" becomes newDocument. An empty or
												// unknown label throws.
												if(actionSource.equalsIgnoreCase("Nowy dokument")){
													actionSource = "newDocument";
												}else{
													if(actionSource.equalsIgnoreCase("Zmiana dokumentu")){
														actionSource = "changeDocument";
													}else{
														if(actionSource.equalsIgnoreCase("Usunięcie dokumentu")){
															actionSource = "deleteDocument";
														}else{
															if(actionSource.equalsIgnoreCase("Podłączenie dokumentu")){
																actionSource = "attachDocument";
															}else{
																if(actionSource.equalsIgnoreCase("Odłączenie dokumentu")){
																	actionSource = "dettachDocument";
																}else{
																	if(actionSource.equalsIgnoreCase("Wygaśnięcie dokumentu")){
																		actionSource = "expireDocument";
																	}else{
																		throw new CUFException("Niepoprawne zrodlo akcji o nazwie " + actionName + " dla klasy dokumentow " +
																				helpDocClassName);
																	}
																}
															}
														}
													}
												}
												if(actionType == null){
													actionType = "";
												}
												// Type labels become action codes. An empty or
												// unknown label throws.
												if(actionType.equalsIgnoreCase("Uruchom skrypt")){
													actionType = "startScript";
												}else{
													if(actionType.equalsIgnoreCase("Utwórz nowy proces")){
														actionType = "newProcess";
													}else{
														if(actionType.equalsIgnoreCase("Podłącz dokument do procesu")){
															actionType = "addDocToProcess";
														}else{
															if(actionType.equalsIgnoreCase("Synchronizuj indeksy")){
																actionType = "synchronizeIndecies";
															}else{
																throw new CUFException("Niepoprawny typ akcji o nazwie " + actionName + " dla klasy dokumentow " +
																		helpDocClassName);
															}
														}
													}
												}
												//pobieranie pozostalych danych
												if(actionType.equalsIgnoreCase("startScript") || Tools.isNullOrEmpty(processName)){
													if(actionType.equalsIgnoreCase("startScript") && !Tools.isNullOrEmpty(scriptUrl)){
														actionValue = scriptUrl;
													}else{
														throw new CUFException("Niepoprawna definicja pol akcji o nazwie " + actionName + " dla klasy dokumentow " +
																helpDocClassName);
													}
												}else{
													actionValue = CUFTools.getProcDefIdForProcessName(processName);
												}
												// Mappings are built only when the cell is "true"
												// and the action is not a script. The result is
												// "indexId=varId" pairs joined by "&", covering
												// every mapping gathered for this class up to this
												// row. Pairs come in HashMap order, not sheet order.
												if(!Tools.isNullOrEmpty(doMapping)){
													if(doMapping.equalsIgnoreCase("true") && !actionType.equalsIgnoreCase("startScript")){
														// If no index of this class has a mapping variable
														// yet, the mapping string stays empty.
														if(mappings == null || mappings.size() == 0){
															actionValue2 = "";
														}else{
															//zmienna mappings powinna byc juz wypelniona
															Iterator<String> iterator = mappings.keySet().iterator();
															String key,value;
															while( iterator.hasNext() ){
																key = iterator.next();
																value = mappings.get(key);
																if(Tools.isNullOrEmpty(actionValue2)){
																	actionValue2 = getDocClassIndexId(String.valueOf(docClassId),key) + "=" + 
																	CUFTools.getVarIdForVarName(actionValue, value);
																}else{
																	actionValue2 += "&" + getDocClassIndexId(String.valueOf(docClassId),key) + "=" + 
																	CUFTools.getVarIdForVarName(actionValue, value);
																}
															}
														}
													}
												}
												//utworzenie obiektu actionTable
												ActionTable actionTable = new ActionTable(new Long(docClassId), actionName, actionSource, actionType, actionValue, actionValue2);
												// The action holds the class id, the translated
												// source and type, and the two values built above.
												long docClassActionId = dbm.addAction(actionTable);
												if(docClassActionId != -1){
													log.info("Poprawnie dodano akcje o nazwie " + actionName + " do systemu dla klasy dokumentow o nazwie " +
															helpDocClassName);
												}else{
													throw new CUFException("Blad podczas dodawania akcji o nazwie " + actionName + " do systemu dla klasy dokumentow o nazwie " +
															helpDocClassName);
												}
											}else{
												throw new CUFException("Akcja o nazwie " + actionName + " istnieje dla klasy dokumentow o nazwie " +
														helpDocClassName + " w systemie");
											}
										}
										//Dodawanie prawa do klasy dokumentow
										if(!Tools.isNullOrEmpty(resourceId)){
											if(!Tools.isNullOrEmpty(isGroup) && !Tools.isNullOrEmpty(rightLevel)){
												if(isGroup.equalsIgnoreCase("false") || isGroup.equalsIgnoreCase("true")){
													isGroup.toLowerCase();
													//sprawdzanie czy istnieje resourceID w bazie
													if(isGroup.equalsIgnoreCase("false")){//dodawanie uzytkownika
														// A user or group must already exist in the workflow
														// administration. Missing ones are not created.
														if(!uga.doesUserExist(resourceId)){
															throw new CUFException("Uzytownik " + resourceId + " nie istnieje w systemie, przerwanie dodawania praw dla klasy dokumentow o nazwie " +
																	helpDocClassName);
														}
													}else{//dodawanie prwa dla grupy
														if(!uga.doesGroupExist(resourceId)){
															throw new CUFException("Grupa " + resourceId + " nie istnieje w systemie, przerwanie dodawania praw dla klasy dokumentow o nazwie " +
																	helpDocClassName);
														}
													}
													//sprawdzanie poprawnosci wartosci w kolumnie Dodawanie dokumentow
													if(addDocument != null && !addDocument.equalsIgnoreCase("true") && !addDocument.equalsIgnoreCase("false")){
														throw new CUFException("Niedozwolona wartosc w kolumnie Dodawanie dokumentów dla prawa do klasy dokumentow o nazwie " +
																helpDocClassName + " dla zasobu " + resourceId);
													}
													// The condition type is optional. When it is empty,
													// no conditional protection is stored, and the
													// condition text is unused.
													if(!Tools.isNullOrEmpty(conditionType)){
														if(conditionType.equalsIgnoreCase("Dokumenty w zadaniach użytkownika")){
															conditionType = "userProcessesDocuments";
														}else{
															if(conditionType.equalsIgnoreCase("Porównanie wartości")){
																conditionType = "compareValues";
															}else{
																throw new CUFException("Niedozwolona wartosc w kolumnie Typ warunku dla prawa do klasy dokumentow o nazwie " +
																		helpDocClassName + " dla zasobu " + resourceId);
															}
														}
													}
													if(condition == null){
														condition = "";
													}
													//okreslanie pozostalych praw
													if(rightLevel.equalsIgnoreCase("Odczyt")){
														// Boolean.valueOf gives true only for "true" in any
														// case, so it marks the resource as a group.
														Authorization.addRight("System.Archive.DocClasses." + docClassId + ".read", 
																resourceId, Boolean.valueOf(isGroup));
														log.info("Dodanie praw do odczytu klasy dokumentow o nazwie " + 
																helpDocClassName + " dla " + resourceId);
													}else{
														if(rightLevel.equalsIgnoreCase("Modyfikacja")){
															Authorization.addRight("System.Archive.DocClasses." + docClassId + ".read", 
																	resourceId, Boolean.valueOf(isGroup));
															Authorization.addRight("System.Archive.DocClasses." + docClassId + ".modify", 
																	resourceId, Boolean.valueOf(isGroup));
															log.info("Dodanie praw do odczytu i modyfikacji klasy dokumentow o nazwie " + 
																	helpDocClassName + " dla " + resourceId);
														}else{
															if(rightLevel.equalsIgnoreCase("Usuwanie")){
																Authorization.addRight("System.Archive.DocClasses." + docClassId + ".read", 
																		resourceId, Boolean.valueOf(isGroup));
																Authorization.addRight("System.Archive.DocClasses." + docClassId + ".modify", 
																		resourceId, Boolean.valueOf(isGroup));
																Authorization.addRight("System.Archive.DocClasses." + docClassId + ".delete", 
																		resourceId, Boolean.valueOf(isGroup));
																log.info("Dodanie praw do odczytu, modyfikacji i usuwania klasy dokumentow o nazwie " + 
																		helpDocClassName + " dla " + resourceId);
															}else{
																throw new CUFException("Niedozwolona wartosc w kolumnie Poziom uprawnienia dla prawa do klasy dokumentow o nazwie " +
																		helpDocClassName + " dla zasobu " + resourceId);
															}
														}
													}
													//sprawdzanie czy ma byc dodane prawo do dodawania dokumentow
													if(addDocument.equalsIgnoreCase("true")){
														Authorization.addRight("System.Archive.DocClasses." + docClassId + ".release",
																resourceId, Boolean.valueOf(isGroup));
														log.info("Dodanie praw do dodawania dokumentow dla klasy dokumentow o nazwie " + 
																helpDocClassName + " dla " + resourceId);
													}
													// The condition row is stored only when a condition
													// type was given, after the rights above are already
													// granted. A failure here therefore leaves those
													// rights in place.
													if(!Tools.isNullOrEmpty(conditionType)){
														DocClassConditionProtectionTable docClassConditionProtectionTable = 
															new DocClassConditionProtectionTable(String.valueOf(docClassId),resourceId,
																	String.valueOf(isGroup),conditionType,condition);
														long conditionProtectionId = dbm.addDocClassConditionProtection(docClassConditionProtectionTable);
														if(conditionProtectionId == -1){
															throw new CUFException("Blad podczas dodawania uprawnien warunkowych dla klasy dokumentow o nazwie " +
																	helpDocClassName);
														}
													}
													log.info("Poprawnie dodano uprawniena dla " + resourceId);
												}else{
													throw new CUFException("Niedozwolona wartosc w kolumnie Grupa dla prawa do klasy dokumentow o nazwie " +
															helpDocClassName + " dla zasobu " + resourceId);
												}
											}else{
												throw new CUFException("Nie podano wszystkich danych dla praw do klasy dokumentow o nazwie " +
														helpDocClassName + " w pliku xls");
											}
										}
									}catch(CUFException e){
										// Second-phase errors go to both the task log and log4j.
										// Expected validation errors are logged as warnings.
										taskLog.error(e.getMessage());
										log.warn(e.getMessage());
									}catch(Exception e){
										taskLog.error(e.getMessage());
										log.error(e.getMessage(),e);
									}
								}
							}catch(CUFException e){
								// A class-creation CUFException goes only to log4j as a warning,
								// and bContinue was set false before the throw.
								log.warn(e.getMessage());
							}catch(Exception e){
								taskLog.error(e.getMessage());
								log.error(e.getMessage(),e);
							}
						}
						log.info("Zakonczono import klas dokumentow");
					}else{
						// Errors about the file itself stop the whole import, and no rows are
						// read.
						throw new CUFException("Brak arkusza Klasy dokumentów w pliku xls w lokalizacji " + sXLSPath);
					}
				}else{
					throw new CUFException("Plik xls nie istnieje w lokalizacji " + sXLSPath);
				}
			}else{
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}
		}catch(CUFException e){
			log.warn(e.getMessage());
		}catch(Exception e){
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}finally{
			// The workbook is closed on every path, including after an exception, if it was
			// opened.
			if(workbook != null){
				workbook.close();
			}
		}
		// The elapsed milliseconds are formatted for the closing log line.
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ImportDocClassesFromXLS: " +
				CUFTools.plannedTaskDuration(stopTime-startTime));
	}
	
	/**
	 * pobiera identyfikator dla podanego katalogu
	 * 
	 * @param sDirName nazwa katalogu dla ktorego ma zostac pobrany identyfikator
	 * @return -1 w przypadku niepowodzenia
	 * @throws Exception
	 */
	private static long getDirectoryId(String sDirName) throws Exception{
		log.trace("************ getDirectoryId(sDirName=" + 
				sDirName + ") ************");
		// Stays -1 when the list is null or empty, or when no name matches.
		long id = -1;
		ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
		// Every directory is fetched and scanned in order. The first match by name wins, case
		// ignored.
		List<Directory> allDirs = as.getAllDirectories();
		if((allDirs != null) && (allDirs.size() > 0)){
			for(Directory oneDir : allDirs){
				// Null entries in the list are skipped rather than failing the scan.
				if (oneDir == null){
					continue;
				}
				String sThisDirName = oneDir.getDirectoryName();
				if ((sThisDirName != null) && sThisDirName.equalsIgnoreCase(sDirName)){
					Long lId = oneDir.getId();
					// A matching directory with a null id still stops the scan, and -1 is
					// returned.
					if (lId != null){
						id = lId.longValue();
					}
					break;
				}
			}
		}
		
		return id;
	}
	
	/**
	 * Pobiera identyfikator indeksu o podanym docClassIndexName dla docClassId
	 * 
	 * @param sDocClassId identyfikator klasy dokumnetow, ktora ma zawierac indeks
	 * @param sDocClassIndexName nazwa indeksu
	 * @return -1 w przypadku niepowodzenia
	 * @throws Exception
	 */
	private static long getDocClassIndexId(String sDocClassId, String sDocClassIndexName) throws Exception{
		log.trace("************ getDocClassIndexId(sDocClassId=" + 
				sDocClassId + ", sDocClassIndexName=" + sDocClassIndexName +") ************");
		// Used both to reject a duplicate index name and to resolve mapping keys into index ids.
		long linkIndexId = -1;
		// A new DBManagement is created for each call, separate from the one in the import method.
		DBManagement dbm = new DBManagement();
		IndexTable indexTable = dbm.getIndexByNameInDocClass(sDocClassId, sDocClassIndexName);
		// Returns -1 when the class has no index with that name, or when the found index has a
		// null id.
		if(indexTable != null){
	   		Long id = indexTable.getId();
	   		if (id != null){
	   			linkIndexId = id.longValue();
	   		}
		}
		
		return linkIndexId;
	}

}
