/*
 * Reads notification definitions from the "Powiadomienia" sheet of an .xls workbook and stores
 * them, with their recipients and linked activities, through DBManagement. The sheet is read row
 * by row. A row with a process name opens a new notification. Rows with an empty process name add
 * further recipients or activities to the last notification that was created. That link rests on
 * local variables carried from one loop iteration to the next. Recipients are checked against the
 * Shark user and group administration and the position finder before they are stored.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class ImportNotifications extends AbstractAdvancedTask {
	public static Logger log = Logger.getLogger(ImportNotifications.class);
	/**
	 * Registered under the given name and description keys. It is marked non-cancelable, so once
	 * started it runs through the whole sheet. sXLSPath is the only task parameter.
	 */
	@AdvancedTask(name = "ImportNotificationsFromXLS",
			     description="ImportNotificationsFromXLS_desc",
			     cancelable = false,
			     translator = AdvancedTask.Translator.I18N)
		public void ImportNotificationsFromXLS(
				@TaskParam(name="pathXls",description="pathXls_desc")String sXLSPath){
		
		log.info("************ ImportNotificationsFromXLS(sXLSPath=" + sXLSPath + ") ************");
		// Start timestamp in milliseconds, used for the duration logged at the end.
		long startTime=new Date().getTime();
		
		File xls=null;
		WorkbookSettings wbs=null;
		Workbook workbook=null;
		// Column title to column index, filled from row 0, so the twelve columns may appear in any
		// order.
		HashMap<String, Integer> header=new HashMap<String, Integer>();
		
		DBManagement dbm=new DBManagement();
		// uga and ps serve only the existence checks for user, group and position recipients.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		PositionFinder ps = FinderFactory.getPositionFinder();
		
		// These values survive across rows. The row that defines a notification sets them, and the
		// continuation rows below it reuse notificationId, procDefId and the names in their
		// messages. bContinue says whether the last definition succeeded.
		boolean bContinue=false;
		String procDefId="",helpNotificationName="",helpProcessName="";
		long notificationId=-1;
		try{
			// Converts the path to forward slashes before the suffix check and the File lookup.
			sXLSPath=CUFTools.convertBackslashesToSlashes(sXLSPath);
			
			// Only these two spellings pass: "a.xls" and "a.XLS" are accepted, while "a.Xls" or
			// "a.xlsx" reach the final else and abort the import.
			if(sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS")){
				xls=new File(sXLSPath);
				if(xls==null || xls.exists()==false){
					throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
				}
				
				wbs=new WorkbookSettings();
				// ISO-8859-2 is the encoding jxl uses to read the sheet's text.
				wbs.setEncoding("ISO-8859-2");
				workbook=Workbook.getWorkbook(xls, wbs);
				Sheet sheet = workbook.getSheet("Powiadomienia");
				if (sheet==null) {
					throw new CUFException("Brak arkusza Powiadomienia w pliku xls w lokalizacji " + sXLSPath);
				} else {
					// map column titles from the first row to their column indexes
					for (int i=0; i < 12; i++) {
						String cell=sheet.getCell(i, 0).getContents();
						header.put(cell, Integer.valueOf(i));
					}
					
					log.info("Poprawne rozpoznanie arkusza z powiadomieniami");
					
					// Row 0 holds the titles, so data starts at row 1.
					for(int i=1;i<sheet.getRows();i++){
						try{
							String processName=sheet.getCell(header.get("Nazwa procesu").intValue(), i).getContents();
							
							String notificationName=sheet.getCell(header.get("Nazwa powiadomienia").intValue(), i).getContents();
							String notificationSubject=sheet.getCell(header.get("Temat").intValue(), i).getContents();
							String notificationTemplatePath=sheet.getCell(header.get("Ścieżka szablonu").intValue(), i).getContents();
							String notificationCondType=sheet.getCell(header.get("Typ warunku wysłania").intValue(), i).getContents();
							String notificationCondVal=sheet.getCell(header.get("Wartość warunku wysłania").intValue(), i).getContents();
							String notificationCondVar=sheet.getCell(header.get("Zmienna").intValue(), i).getContents();
							
							String recipientPerformer=sheet.getCell(header.get("Tylko własne zadania").intValue(), i).getContents();
							boolean bRecipientPerformer=false;
							String recipientType=sheet.getCell(header.get("Typ odbiorcy").intValue(), i).getContents();
							String recipientValue=sheet.getCell(header.get("Odbiorca").intValue(), i).getContents();
							String recipientExcluded=sheet.getCell(header.get("Wykluczony").intValue(), i).getContents();
							
							String activityName=sheet.getCell(header.get("Nazwa zadania").intValue(), i).getContents();
							String activityDefId="";
							
							
							// A filled process name starts a new notification. For example, row 1
							// "P, N, Temat, szablon, Utworzenie, Grupa, G" creates notification N
							// for P and adds group G. A following row 2 with an empty process
							// name, "Stanowisko, X", only adds position X to N.
							if(Tools.isNullOrEmpty(processName)==false){
								notificationId=-1;
								if(Tools.isNullOrEmpty(notificationName)){
									// Each failed check clears bContinue before throwing.
									// Continuation rows are then skipped until the next row that
									// has a process name, so they cannot attach to an earlier
									// notification.
									bContinue=false;
									throw new CUFException("Brak nazwy powiadomienia");
								}
								helpNotificationName=notificationName;
								if(Tools.isNullOrEmpty(notificationSubject)){
									bContinue=false;
									throw new CUFException("Brak tematu powiadomienia o nazwie " + notificationName);
								}
								if(Tools.isNullOrEmpty(notificationTemplatePath)){
									bContinue=false;
									throw new CUFException("Brak sciezki do szablonu powiadomienia o nazwie " + notificationName);
								}
								if(Tools.isNullOrEmpty(notificationCondType)){
									bContinue=false;
									throw new CUFException("Brak typu warunku wysłania dla powiadomienia o nazwie " + notificationName);
								}else{
									// The Polish labels map to the stored codes create, end and
									// deadline. The English codes are also accepted in any case
									// and lowercased, so "END" becomes "end".
									if(notificationCondType.equalsIgnoreCase("Utworzenie")){
										notificationCondType="create";
									}else if(notificationCondType.equalsIgnoreCase("Zakończenie")){
										notificationCondType="end";
									}else if(notificationCondType.equalsIgnoreCase("Przekroczenie terminu")){
										notificationCondType="deadline";
									}else{
										if(notificationCondType.equalsIgnoreCase("create") 
												|| notificationCondType.equalsIgnoreCase("end")
												|| notificationCondType.equalsIgnoreCase("deadline")){
											notificationCondType=notificationCondType.toLowerCase();
										}else{
											bContinue=false;
											throw new CUFException("Nieznany typ warunku wyslania dla powiadomienia o nazwie "+notificationName);
										}
									}	
								}
								
								// The process is resolved by name. Continuation rows reuse the
								// resulting procDefId for their activity lookups.
								procDefId=CUFTools.getProcDefIdForProcessName(processName);
								if(Tools.isNullOrEmpty(procDefId)){
									bContinue=false;
									throw new CUFException("W systemie nie istnieje proces o nazwie "+processName);
								}
								helpProcessName=processName;
								// A notification name may occur only once per process. A repeat
								// rejects this row and its continuation rows.
								if(CUFTools.doesNotificationDefExist(procDefId, notificationName)){
									bContinue=false;
									throw new CUFException("Powiadomienie o nazwie " + notificationName + " istnieje juz dla procesu " + processName);
								}
								
								// "tak" or "true" in any case turns the flag on. Any other text,
								// including an empty cell, leaves it false.
								if(recipientPerformer!=null && 
										(recipientPerformer.equalsIgnoreCase("tak") || recipientPerformer.equalsIgnoreCase("true"))){
									bRecipientPerformer=true;
								}
								
								// An empty variable cell is stored as null rather than as an empty
								// string.
								if(notificationCondVar.equalsIgnoreCase("")){
									notificationCondVar=null;
								}
								
								NotificationDefTable notificationDefTable=new NotificationDefTable();
								notificationDefTable.setName(notificationName);
								notificationDefTable.setSubject(notificationSubject);
								notificationDefTable.setTemplatePath(notificationTemplatePath);
								notificationDefTable.setConditionType(notificationCondType);
								notificationDefTable.setConditionVarName(notificationCondVar);
								notificationDefTable.setConditionVal(notificationCondVal);
								notificationDefTable.setRecipientPerformer(bRecipientPerformer);
								notificationId=dbm.addNotificationDef(notificationDefTable);
								// addNotificationDef returns -1 on failure. Otherwise its value
								// becomes the id that recipients and activities reference.
								if(notificationId==-1){
									bContinue=false;
									throw new CUFException("Blad podczas dodawania do systemu powiadomienia o nazwie " + notificationName + " dla procesu o nazwie " + processName);
								}
								// Enables recipient and activity handling for this row and for the
								// continuation rows that follow.
								bContinue=true;
								log.info("Poprawnie dodano do systemu powiadomienie o nazwie " + notificationName + " dla procesu o nazwie " + processName);
							}
							
							if(bContinue){
								// Recipient and activity share one try block. A recipient error
								// therefore also skips the activity in the same row, but it does
								// not clear bContinue, so later continuation rows still run.
								try{
									// The recipient is optional on each row. The Polish type
									// labels and the English codes both normalize to the lowercase
									// codes.
									if(Tools.isNullOrEmpty(recipientType)==false){
										if(recipientType.equalsIgnoreCase("Użytkownik")){
											recipientType="user";
										}else if(recipientType.equalsIgnoreCase("Grupa")){
											recipientType="group";
										}else if(recipientType.equalsIgnoreCase("Stanowisko")){
											recipientType="position";
										}else if(recipientType.equalsIgnoreCase("Przełożony")){
											recipientType="participanthigherposition";
										}else if(recipientType.equalsIgnoreCase("Wykonawca")){
											recipientType="participant";
										}else{
											if(recipientType.equalsIgnoreCase("user") 
													|| recipientType.equalsIgnoreCase("group")
													|| recipientType.equalsIgnoreCase("position")
													|| recipientType.equalsIgnoreCase("participanthigherposition")
													|| recipientType.equalsIgnoreCase("participant")){
												recipientType=recipientType.toLowerCase();
											}else{
												throw new CUFException("Nieznany typ odbiorcy powiadomienia o nazwie "+helpNotificationName);
											}
										}	
										
										// A participant recipient is stored with an empty value.
										// Every other type requires a value in the Odbiorca
										// column.
										if(recipientType.equalsIgnoreCase("participant")){
											recipientValue="";
										}else{
											if(Tools.isNullOrEmpty(recipientValue)){
												throw new CUFException("Brak odbiorcy powiadomienia o nazwie "+helpNotificationName);
											}
										}

										// user, group and position are checked for existence.
										// participanthigherposition is stored without a lookup.
										if(recipientType.equalsIgnoreCase("user")){
											if(uga.doesUserExist(recipientValue)==false){
												throw new CUFException("Odbiorca "+recipientValue+" typu Użytkownik powiadomienia o nazwie "+helpNotificationName+" nie istnieje w systemie");
											}
										}else if(recipientType.equalsIgnoreCase("group")){
											if(uga.doesGroupExist(recipientValue)==false){
												throw new CUFException("Odbiorca "+recipientValue+" typu Grupa powiadomienia o nazwie "+helpNotificationName+" nie istnieje w systemie");
											}
										}else if(recipientType.equalsIgnoreCase("position")){
											
											// Linear scan over all positions. A recipient matches
											// when it equals a position's name or its symbol,
											// ignoring case, and null positions or null fields are
											// skipped.
											List<Position> allPositions=ps.getAll();
				    				        boolean bFound=false;
				    				        for (Position position : allPositions) {
				    				        	if(position==null){
				    				        		continue;
				    				        	}
				    				        	String thisPositionName=position.getName();
				    				        	String thisPositionSymbol=position.getSymbol();
				    				        	if((thisPositionName!=null && thisPositionName.equalsIgnoreCase(recipientValue)) 
				    				        			|| (thisPositionSymbol!=null && thisPositionSymbol.equalsIgnoreCase(recipientValue))){
				    				        		bFound=true;
				    				        		break;
				    				        	}
											}
				    				        
				    				        if(bFound==false){
				    				        	throw new CUFException("Odbiorca "+recipientValue+" typu Stanowisko powiadomienia o nazwie "+helpNotificationName+" nie istnieje w systemie");
				    				        }
				    				        
										}
										
										// The same type and value may be attached to a given
										// notification only once.
										if(CUFTools.doesNotificationRecipientExist(String.valueOf(notificationId), recipientType, recipientValue)){
											throw new CUFException("Odbiorca powiadomienia o nazwie "+helpNotificationName+" istnieje juz dla tego powiadomienia");
										}
										
										// The exclusion flag is stored as the string "true" or
										// "false", using the same "tak"/"true" test as the
										// performer flag.
										if(recipientExcluded!=null && 
												(recipientExcluded.equalsIgnoreCase("tak") || recipientExcluded.equalsIgnoreCase("true"))){
											recipientExcluded="true";
										}else{
											recipientExcluded="false";
										}
										
										NotificationRecipientTable notificationRecipientTable=new NotificationRecipientTable(String.valueOf(notificationId), recipientType, recipientValue, recipientExcluded);
										long id=dbm.addNotificationRecipient(notificationRecipientTable);
										if(id==-1){
											throw new CUFException("Blad podczas dodawania do systemu odbiorcy "+recipientValue+" dla powiadomienia o nazwie "+helpNotificationName);
										}
										
										log.info("Poprawnie dodano do systemu odbiorce "+recipientValue+" dla powiadomienia o nazwie "+helpNotificationName);
									}
									// The activity is optional. Its definition id is looked up
									// inside the process of the current notification, so the same
									// activity name in another process does not match.
									if(Tools.isNullOrEmpty(activityName)==false){
										if(activityDefId!=null && activityDefId.equalsIgnoreCase("brak")){
											activityDefId="";
										}else{
											activityDefId=CUFTools.getActDefIdForActivityName(procDefId, activityName);
										}
										
										// An activity name that is not found in the process
										// rejects this row's activity link.
										if(Tools.isNullOrEmpty(activityDefId)){
											throw new CUFException("Zadanie o nazwie "+activityName+" nie istnieje w procesie o nazwie "+helpProcessName);
										}
										if(CUFTools.doesNotificationActivityExist(String.valueOf(notificationId), activityDefId)){
											throw new CUFException("Zadanie o nazwie "+activityName+" istnieje juz dla powiadomienia "+helpNotificationName);
										}
										
										NotificationProcActTable notificationProcActTable=new NotificationProcActTable();
										notificationProcActTable.setActivityDefId(activityDefId);
										notificationProcActTable.setProcessDefId(procDefId);
										notificationProcActTable.setNotificationDefId(String.valueOf(notificationId));
										long id=dbm.addNotificationProcAct(notificationProcActTable);
										if(id==-1){
											throw new CUFException("Blad podczas dodawania do systemu zadania "+activityName+" dla powiadomienia "+helpNotificationName);
										}
										
										log.info("Poprawnie dodano do systemu zadanie "+activityName+" dla powiadomienia "+helpNotificationName);
									}
								} catch (CUFException e) {
									log.warn(e.getMessage());
								}catch (Exception e) {
									taskLog.error(e.getMessage());
									log.error(e.getMessage(),e);
								}
							}
							
						} catch (CUFException e) {
							log.warn(e.getMessage());
						}catch (Exception e) {
							taskLog.error(e.getMessage());
							log.error(e.getMessage(),e);
						}
						
					}
					log.info("Zakonczono import powiadomien");
				}
			}else{
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
		} catch (CUFException e) {
			log.warn(e.getMessage());
		}catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		
		// Placed after the catch blocks, so the workbook is closed after a normal run as well as
		// after any caught exception. workbook is null if the file was never opened.
		if(workbook!=null){
			workbook.close();
		}
		
		// The elapsed milliseconds are formatted by CUFTools.plannedTaskDuration for the final log
		// line.
		long stopTime=new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ImportNotificationsFromXLS: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}
}
