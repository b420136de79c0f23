/*
 * Archives finished workflow processes of one process definition as PDF reports inside a document
 * archive class, run as a scheduled advanced task. RunArchiver checks that the definition exists,
 * finds or creates the target class and its storage folder, and makes sure the eight fixed indexes
 * and any requested per-variable indexes exist. It then searches closed processes and, for each
 * one, has preparePdf write a report, which is added to the archive with index values and removed
 * from disk. prepareConfigurationMap reads the definition's activity attributes to decide which
 * variables become plain rows, which form dynamic tables and what index type each gets, and its
 * map feeds both index creation and the PDF. One Shark transaction and administrator connection
 * serve all processes of a run, and when no process failed the task's stored finish-date parameter
 * is set to this run's start time, which the next run then uses as its finish search value.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.BaseFont;
import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksMethods;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.talrarex.util.workflowData.ActivityData;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.util.ServiceFactory;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Holds one piece of instance state, the volatile progress value, which preparePdf and RunArchiver
 * write during a run and getProgress reads; volatile lets a reader on another thread see the
 * latest write. All other data passes between methods as parameters and return values.
 */
public class ArchiveProcesses extends AbstractAdvancedTask {

	/**
	 * Class-wide logger; most steps write a message here and a shorter copy to taskLog, and only
	 * the log.error calls here carry stack traces.
	 */
	public static Logger		log					= Logger.getLogger(ArchiveProcesses.class);
	
	/**
	 * Wartosc postepu zadania zaplanowanego
	 */
	private volatile double progress = 0.0D;
	
	
	/**
	 * Entry point called with every parameter as a string. Flags count as set only when they equal
	 * TRUE ignoring case, and the words NEVER (expiration), ALL and NULL (other indexes) and NULL
	 * (device and folder) act as sentinels. Validation failures are raised as CUFException and,
	 * like any other exception in the main body, are caught at the end and only logged, so the
	 * caller sees a normal return. Most flag parameters are used as the receiver of
	 * equalsIgnoreCase or split, so a null flag ends the run through that same catch.
	 */
	@AdvancedTask(name = "Archiwizacja_procesow", description = "Archiwizacja_procesow_desc", 
 			  cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void RunArchiver(@TaskParam(name = "advancedTask.paramName.processDefId", description = "advancedTask.paramDesc.processDefIdAP") String sProcessDefId, 
							@TaskParam(name = "advancedTask.paramName.classNameAP", description = "advancedTask.paramDesc.classNameAP") String sClassName, 
							@TaskParam(name = "advancedTask.paramName.expirationDateAP", description = "advancedTask.paramDesc.expirationDateAP") String sExpirationDate, 
							@TaskParam(name = "advancedTask.paramName.deviceAP", description = "advancedTask.paramDesc.deviceAP") String sDevice, 
							@TaskParam(name = "advancedTask.paramName.folderAP", description = "advancedTask.paramDesc.folderAP") String sFolder,
							@TaskParam(name = "advancedTask.paramName.otherIndeciesAP", description = "advancedTask.paramDesc.otherIndeciesAP") String sOtherIndecies,
							@TaskParam(name = "advancedTask.paramName.finishDateAP", description = "advancedTask.paramDesc.finishDateAP") String sFinishDate,
							@TaskParam(name = "advancedTask.paramName.languageAP", description = "advancedTask.paramDesc.languageAP") String sLanguage,
							@TaskParam(name = "advancedTask.paramName.PDFIdsAP", description = "advancedTask.paramDesc.PDFIdsAP") String sPDFIds,
							@TaskParam(name = "advancedTask.paramName.PDFVariablesAP", description = "advancedTask.paramDesc.PDFVariablesAP") String sPDFVariables,
							@TaskParam(name = "advancedTask.paramName.PDFHistoryAP", description = "advancedTask.paramDesc.PDFHistoryAP") String sPDFHistory,
							@TaskParam(name = "advancedTask.paramName.PDFDocumentsAP", description = "advancedTask.paramDesc.PDFDocumentsAP") String sPDFDocuments,
							@TaskParam(name = "advancedTask.paramName.PDFCommentsAP", description = "advancedTask.paramDesc.PDFCommentsAP") String sPDFComments,
							@TaskParam(name = "advancedTask.paramName.AllClosedStatesAP", description = "advancedTask.paramDesc.AllClosedStatesAP") String sAllClosedStates,
							@TaskParam(name = "advancedTask.paramName.deleteProcessAP", description = "advancedTask.paramDesc.deleteProcessAP") String sDeleteProcess,
							@TaskParam(name = "advancedTask.paramName.login", description = "advancedTask.paramDesc.loginAP") String sLogin
							) {
	
		 log.info("************************ RunArchiver(" +
	 	 		"sProcessDefId=" + sProcessDefId +
	 	 		", sClassName=" + sClassName +
	 	 		", sExpirationDate=" + sExpirationDate +
	 	 		", sDevice=" + sDevice + ", sFolder=" + sFolder +
	 	 		", sOtherIndecies=" + sOtherIndecies + ", sFinishDate=" + sFinishDate +
	 	 		", sLanguage=" + sLanguage + ", sPDFIds=" + sPDFIds + ", sPDFVariables=" + sPDFVariables +
	 	 		", sPDFHistory=" + sPDFHistory + ", sPDFDocuments=" + sPDFDocuments + ", sPDFComments=" + sPDFComments +
	 	 		", sAllClosedStates=" + sAllClosedStates + ", sDeleteProcess=" + sDeleteProcess +
	 	 		", sLogin="+ sLogin +
				") *************************");
		
	     // Taken once before any work: it becomes the archive-date index value of every process
	     // archived in this run and, on success, the new finish-date parameter, so all records of
	     // one run share one timestamp.
	     long startTime = new Date().getTime();
		 
	 	 // Stays true only while no process fails; a missing Shark process, a PDF that ends as
	 	 // ERROR, a rejected archive call or any exception inside the per-process loop clears it,
	 	 // and the stored parameter is then left as it was, so the next run searches with the same
	 	 // finish value.
	 	 boolean changeParam = true;
	 	 // Copy of the incoming finish value, used at the end to pick the stored parameter row
	 	 // that still holds the value this run searched with.
	 	 String lastValueOfParam = sFinishDate;
	 	 
	 	 DBManagement dbm = new DBManagement();
	 	 
		 // Declared before the try so the finally block can disconnect and clear them on every
		 // path; both stay null when no matching process is found, and the finally block then
		 // skips them.
		 SharkTransaction st = null;
		 ExecutionAdministration ea = null; 
		 
		 try
		 {
	 		 ProcessData processData = new ProcessData();
	 		 // Maps each deployed definition id to its name; here it rejects an unknown
	 		 // sProcessDefId, and later it supplies a name for a process instance that has none.
	 		 Map<String, String> processDefIdsAndNamesMap = processData.getProcessDefIdsNames();
	 		 
	 		 // A null or empty map sends control to the else branch at the end, which raises a
	 		 // CUFException.
	 		 if(processDefIdsAndNamesMap != null && processDefIdsAndNamesMap.size() != 0)
	 		 {
	 			  Iterator<String> processDefIdIterator = processDefIdsAndNamesMap.keySet().iterator();	 			  
	 			  
	 			  boolean bProcDefIdExists = false;
	 			  // Plain key scan with case-sensitive equals, unlike most comparisons in this
	 			  // class, so an id that differs only in letter case is rejected.
	 			  while (processDefIdIterator.hasNext())
	 			  {
	 				  String oneProcDefId = processDefIdIterator.next();
	 				  
	 				  if(oneProcDefId.equals(sProcessDefId))
	 				  {
	 					  bProcDefIdExists = true;
	 					  break;
	 				  }
	 			  }
	 			  
	 			  if(!bProcDefIdExists)
	 			  {
	 				 taskLog.debug("W systemie nie istnieje proces o identyfikatorze definicji " + sProcessDefId);
		 			 throw new CUFException("W systemie nie istnieje proces o identyfikatorze definicji " + sProcessDefId);
	 			  }
	 			  
	 			  // Starts at the eight fixed indexes and later grows by the number of extra
	 			  // indexes, so it ends as the length of the index array built for each archived
	 			  // file.
	 			  int howManyIndicies = 8;
	 			  //Stworzenie listy indeksow obowiazkowych, ktore muszą pojawic sie w kazdej klasie
	 			  String[] mandatoryIndecies = new String[howManyIndicies];
	 			  String[] mandatoryIndeciesDesc = new String[howManyIndicies];
	 			  // Types line up by position with the names below: id, name and the two times as
	 			  // string, the three dates as date.
	 			  String[] mandatoryIndeciesTypes = {"string", "string", "date", "string" , "date", "string" , "date", "string"};
	 			  
	 			  //Oraz ich opisow
	 			  mandatoryIndecies[0] = "processId";
	 			  // Only the first index name is fixed; preparePdf looks for an earlier archive
	 			  // through processId, so this name and that check must stay in step. The other
	 			  // seven use the label from getMessageForLanguage as both name and description,
	 			  // so their names depend on sLanguage: a class filled under ENG and later run
	 			  // with another language would look up, and create, differently named indexes.
	 			  mandatoryIndeciesDesc[0] = getMessageForLanguage("Identyfikator procesu", sLanguage);
	 			  mandatoryIndecies[1] = getMessageForLanguage("Nazwa procesu", sLanguage);
	 			  mandatoryIndeciesDesc[1] = mandatoryIndecies[1];
	 			  mandatoryIndecies[2] = getMessageForLanguage("Data rozpoczęcia procesu", sLanguage);
	 			  mandatoryIndeciesDesc[2] = mandatoryIndecies[2];
	 			  mandatoryIndecies[3] = getMessageForLanguage("Czas rozpoczęcia procesu", sLanguage);
	 			  mandatoryIndeciesDesc[3] = mandatoryIndecies[3];
	 			  mandatoryIndecies[4] = getMessageForLanguage("Data zakończenia procesu", sLanguage);
	 			  mandatoryIndeciesDesc[4] = mandatoryIndecies[4];
	 			  mandatoryIndecies[5] = getMessageForLanguage("Czas zakończenia procesu", sLanguage);
	 			  mandatoryIndeciesDesc[5] = mandatoryIndecies[5];
	 			  mandatoryIndecies[6] = getMessageForLanguage("Data archiwizacji", sLanguage);
	 			  mandatoryIndeciesDesc[6] = mandatoryIndecies[6];
	 			  mandatoryIndecies[7] = getMessageForLanguage("Inicjator", sLanguage);
	 			  mandatoryIndeciesDesc[7] = mandatoryIndecies[7];
	 			 
	 			  // A null result sends the run into class creation; otherwise the existing class
	 			  // is checked against the device and folder parameters.
	 			  DocClassTable docClassTable = dbm.getDocClassByName(sClassName);
	 			  String docClassId = "";
	 			  String filesPath = "";
	 			  
	 			  // Storage service used both to find a device and folder for a new class and to
	 			  // read back where an existing class stores its files.
	 			  ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
	 			  
	 			  if(docClassTable == null)
	 			  {
	 				  log.debug("Klasa " + sClassName + " nie istnieje w systemie. Proces tworzenia klasy rozpoczety");
	
					  //Utworznie klasy
	 				  String sClassDescr = "";
	 				  // Under ENG the empty message translates to " process", so the description
	 				  // reads "Archive of " + id + " process"; example: id P1 gives "Archive of P1
	 				  // process". For other languages the empty message stays empty and only the
	 				  // untranslated label, a space and the id remain.
	 				  sClassDescr = getMessageForLanguage("Archiwum procesów", sLanguage) + " " + sProcessDefId +
	 				  		getMessageForLanguage("", sLanguage);

	 				  String sExpireDocumentType = "dayCnt";
	 				  // NEVER, in any letter case, is stored as a null expiration; any other text
	 				  // goes into the new class as given, paired with the fixed expiration type
	 				  // dayCnt.
	 				  if(sExpirationDate.equalsIgnoreCase("NEVER"))
					  {
						  sExpirationDate = null;						
					  }
	 				  
	 				  String dirId = "";
	 				  
	 					  // Only devices of kind directories are searched. A null list stops the
	 					  // run here; an empty list falls through and is rejected by the empty
	 					  // dirId check below.
	 					  List<Device> allDevices = as.getAllDevices("directories");
	
	 					  if(allDevices == null)
	 					  {
	 						  taskLog.debug("Brak urzadzen w systemie. Nie mozna wiec zlokalizowac urzadzenia " + sDevice);
	 						  throw new CUFException("Brak urzadzen w systemie. Nie mozna wiec zlokalizowac urzadzenia " + sDevice);
	 					  }
	 					  else
	 					  {
	 						  Iterator iterator = allDevices.iterator();
	 						  
	 						  while (iterator.hasNext())
	 						  {
	 							  Device oneDeviceTable = (Device)iterator.next();
	 							  
	 							  if(oneDeviceTable != null)
	 							  {							
	 								  String devName = oneDeviceTable.getDeviceName();
	 								  
	 								  if(devName != null)
	 								  {
	 									  // The first device whose name equals sDevice ignoring
	 									  // case is the only one examined: the break after its
	 									  // folder loop ends the device search whether or not a
	 									  // folder matched, and an unmatched folder leaves dirId
	 									  // empty.
	 									  if(sDevice.equalsIgnoreCase(devName))
	 									  {								
	 										  oneDeviceTable.getId().toString();
	 										  
	 										  Set<Directory> allDirs = oneDeviceTable.getDirectories();
	 										  
	 										  if((allDirs != null) && (allDirs.size() != 0))
	 										  {
	 											  Iterator iterator2 = allDirs.iterator();
	 											  
	 											  while (iterator2.hasNext()) 
	 											  {
	 												  Directory oneDirTable = (Directory)iterator2.next();
	 												  
	 												  if(oneDirTable != null)
	 												  {
	 													  String dirName = oneDirTable.getDirectoryName();
	 													  
	 													  if(dirName != null)
	 													  {
	 														  // Folder names also match ignoring case; the first
	 														  // match sets dirId even when the device path is
	 														  // empty, and in that case filesPath stays empty and
	 														  // the run stops at the later filesPath check.
	 														  if(sFolder.equalsIgnoreCase(dirName))
	 														  {
	 															  String path = oneDeviceTable.getDevicePath();
										 
	 															  if(!Tools.isNullOrEmpty(path))
	 															  {
	 																	// Device path and folder name are joined with no
	 																	// separator, so the device path has to end with its
	 																	// own separator for the result to name a folder
	 																	// inside it.
	 																	filesPath = path + dirName;
	 															   }
	 															
	 															  dirId = String.valueOf(oneDirTable.getId());
	 															  break;
	 														  }												  
	 													  }
	 												  }					 
	 											  }
	 											  
	 											  break;
	 										  }
	 									  }									  
	 								  }							  
	 							  }
	 						  }	
	 						  
	 						  // dirId is still empty when no device matched or the matched device
	 						  // had no folder named sFolder.
	 						  if(Tools.isNullOrEmpty(dirId))
	 						  {
	 							 taskLog.debug("Nie mozna zlokalizowac w systemie katalogu " + sFolder);
	 							 throw new CUFException("Nie mozna zlokalizowac w systemie katalogu " + sFolder);
	 						  }
	 						  else
	 						  {
	 							 log.debug("Urzadzenie " + sDevice + " oraz folder " + sFolder + " zidentyfikowane dla klasy dokumnetow " + sClassName);
	 							  
	 							 // The index path is not set here because it contains the id that
	 							 // only exists after the insert, so it is filled in after
	 							 // addDocClass and the class is saved a second time.
	 							 docClassTable = new DocClassTable(sClassName, sClassDescr, sExpirationDate, sExpireDocumentType, new Long(dirId), "false", "false");
								 docClassTable.setCipherAlgorithm("");
								 docClassTable.setKeyLength(new Long("0"));
								 docClassTable.setDocClassIndex("true");
								 docClassTable.setDocClassDirectoryName(sFolder);
								  
								 //Ustalanie kolejnosci klasy dokumentow
								 Long lMaxIdx = dbm.getMaxOrderDocClass();
								 // The new class goes after all others: the highest order id plus
								 // one, or 0 when no class has an order yet, since null becomes
								 // -1. Example: highest order 4 gives 5.
								 if(lMaxIdx == null)
									 lMaxIdx = new Long(-1);
								 docClassTable.setDocClassOrderId(lMaxIdx + 1L);
							  					  
								 // The new id is read back from the same object right after the
								 // insert.
								 dbm.addDocClass(docClassTable);
								  
								  //Pobranie wlasnie dodanego docClassId
								 docClassId = String.valueOf(docClassTable.getId());
								  
								  //Ewentualna kratka brzegowa
								  if(Tools.isNullOrEmpty(docClassId))
								  {
									 taskLog.debug("Nieznany identyfikator klasy dokumentow " + sClassName);
									 throw new CUFException("Nieznany identyfikator klasy dokumentow " + sClassName);
								  }
								  
								  //Ustawienie sciezki do indeksu w klasie dokumentow
								  String sFullDirPath = Tools.GetFullDirPath(docClassId);
								  // Index path is the directory returned for the class id followed
								  // by indexDir_ and the id; example: id 42 gives
								  // GetFullDirPath("42") + "indexDir_42".
								  docClassTable.setDocClassIndexPath(sFullDirPath + "indexDir_" + docClassId);
								  
								  dbm.changeDocClass(docClassTable);
								  
								  log.debug("Stworzono klase dokumentu o nazwie " + sClassName + " oraz identyfikatorze " + docClassId);

	 						  }
	 					  }						 		
	 			  }
	 			  else
	 			  {
	 				  // Existing class: its id must be known, and where its files go is resolved
	 				  // in one of two ways depending on the device and folder parameters.
	 				  log.debug("Klasa " + sClassName + " istnieje juz w systemie");
	 				  
	 				  //Ewentualna kratka brzegowa
					  docClassId = String.valueOf(docClassTable.getId());
	 					  
					  if(Tools.isNullOrEmpty(docClassId))
					  {
						  taskLog.debug("Nieznany identyfikator klasy dokumentow " + sClassName);
						  throw new CUFException("Nieznany identyfikator klasy dokumentow " + sClassName);
					  }
	 				  
					  //Urzadzenie i katalog klasy sprawdzane tylko gdy oba parametry zadania sa rozne od NULL
					  if((!sDevice.equalsIgnoreCase("NULL")) && (!sFolder.equalsIgnoreCase("NULL")))
					  {
						  //Ewentualna kratka brzegowa czy klasa jest skonfigurowana poprawnie
						  Device deviceTable = as.getDeviceForDocumentClass(new Long(docClassId), "directories");
		 				  // When device and folder are both given, the class's device of kind
		 				  // directories must exist, carry the name sDevice ignoring case, and
		 				  // contain a folder named sFolder; each mismatch stops the run with its
		 				  // own CUFException.
		 				  if(deviceTable == null)
		 				  {
		 					  taskLog.debug("Brak urzadzenia dla klasy dokumentow " + sClassName); 
		 					  throw new CUFException("Brak urzadzenia dla klasy dokumentow " + sClassName); 
		 				  }
		 				  else
		 				  { 
		 					 String deviceName = deviceTable.getDeviceName();
		 					 // A device with no name counts as a name mismatch.
		 					 if((deviceName != null) && deviceName.equalsIgnoreCase(sDevice))
		 					 { 		    		  
		 						 deviceTable.getId().toString();
		 						 
		 						 Set<Directory> allDirs = deviceTable.getDirectories();
		 						  
		 						 // A device without folders cannot hold sFolder, so the run stops.
		 						 if((allDirs != null) && (allDirs.size() != 0))
		 						 { 
		 							  boolean bFoundDir = false;
		 							  
		 							  Iterator iterator2 = allDirs.iterator();
		 							  while (iterator2.hasNext()) 
		 							  {
		 								  Directory oneDirTable = (Directory)iterator2.next();
			 							  
			 							  if(oneDirTable != null)
			 							  {
			 								  String dirName = oneDirTable.getDirectoryName();
			 								  
			 								  if(dirName != null)
			 								  {
			 									  // This loop does not stop at the first match, so if
			 									  // several folder names equal sFolder ignoring case
			 									  // the last one sets filesPath; a device with an
			 									  // empty path leaves filesPath empty.
			 									  if(sFolder.equalsIgnoreCase(dirName))
			 									  {
			 										  bFoundDir = true;
			 										  
			 										  String path = deviceTable.getDevicePath();
			 										  
			 										  if(!Tools.isNullOrEmpty(path))
			 										 	{
			 												filesPath = path + dirName;
			 												
			 												log.debug("Klasa zapisuje dokumenty w lokalizacji: " + filesPath + ". Zgodnosc urzadzenia i katalogu klasy dokumentow " + sClassName + " z parametrami zadania zaplanowanego");
			 										   	}
			 									  }
			 								  } 
			 							  }
		 							  }
		 							  
		 							  if(!bFoundDir)
		 							  {
		 								  taskLog.debug("Folder zapisu dokumentow " + sFolder + " nie istnieje w urzadzeniu " + sDevice);
		 								  throw new CUFException("Folder zapisu dokumentow " + sFolder + " nie istnieje w urzadzeniu " + sDevice);
		 							  }
		 						  }
		 						  else
		 						  {
		 							  taskLog.debug("Brak katalogow dla urzadzenia " + sDevice);
		 							  throw new CUFException("Brak katalogow dla urzadzenia " + sDevice);
		 						  }						 					 						 
		 					 }
		 					 else
		 					 {
		 						 taskLog.debug("Niezgodnosc nazw urzadzenia klasy " + sClassName + " z parametrem zadania zaplanowanego");
		 						 throw new CUFException("Niezgodnosc nazw urzadzenia klasy " + sClassName + " z parametrem zadania zaplanowanego");
		 					 }
		 				  }	
	 				  }
					  else
					  {
						  //Ustalenie lokalizacji klasy dokumentow
						  Device deviceTable = as.getDeviceForDocumentClass(new Long(docClassId));
		 				  
						  // With device or folder given as NULL the location comes from the class
						  // itself: its device's path joined to the name of the class's directory
						  // id. A missing directory id, directory or name leaves filesPath empty
						  // for the check below.
						  if(deviceTable == null)
		 				  {
		 					  taskLog.debug("Brak urzadzenia dla klasy dokumentow " + sClassName); 
		 					  throw new CUFException("Brak urzadzenia dla klasy dokumentow " + sClassName); 
		 				  }
						  
						  String path = deviceTable.getDevicePath();
						  Long dirId = docClassTable.getDocClassDirectoryId();
						  
						  if(dirId != null)
						  {
							  Directory dirTable = as.getDirectory(dirId);
							  
							  if(dirTable != null)
							  {
								  String dirName = dirTable.getDirectoryName();
								  
								  if(!Tools.isNullOrEmpty(path) && !Tools.isNullOrEmpty(dirName))
								  {
									  filesPath = path + dirName;
								  }
							  }	
						  }
					  }
	 			  }
	 			  
	 			  // Every branch above must yield a target folder, because each PDF is written
	 			  // there before it is archived.
	 			  if(Tools.isNullOrEmpty(filesPath))
				  {
					 taskLog.debug("Nieznana sciezka do zapisu zarchiwizowanych procesow");
					 throw new CUFException("Nieznana sciezka do zapisu zarchiwizowanych procesow");
				  }
	 			 
	 			  //Sprawdzanie istnienia indeksow obowiazkowych, ktore musza być w kazdej klasie
	 			  log.debug("Sprawdzanie wystepowania obowiazkowych indeksow w klasie dokumentow " + sClassName);
	 			  // Mandatory indexes are created only when absent, so repeated runs reuse them; a
	 			  // failed creation, reported as -1, is logged and the run goes on.
	 			  for(int i = 0; (i < mandatoryIndecies.length && mandatoryIndecies.length == mandatoryIndeciesDesc.length); i++)
	 			  {
	 				  Long existingIndexId = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[i]);
	 				  if(existingIndexId == null)
	 				  {
	 					  log.debug("Obowiazkowy indeks " + mandatoryIndecies[i] + " nie istnieje dla klasy dokumentow " + sClassName + ". Tworzenie indeksu");
	 					  
	 					  // Name, description and type come from the three parallel arrays at the
	 					  // same position; the last argument is passed empty.
	 					  long indexId = ArchiveServices.CreateIndexForDocClass(docClassId, mandatoryIndecies[i], mandatoryIndeciesDesc[i], mandatoryIndeciesTypes[i], "");
	 					  if(indexId != -1)
	 					  {
	 						  log.debug("Obowiazkowy indeks o nazwie " + mandatoryIndecies[i] + " i typie " + mandatoryIndeciesTypes[i] + " stworzony poprawnie w klasie dokumentow " + sClassName);
	 					  }
	 					  else
	 					  {
	 						  log.debug("Blad podczas dodawania obowiazkowego indeksu o nazwie " + mandatoryIndecies[i] + " i typie " + mandatoryIndeciesTypes[i] + " w klasie dokumentow " + sClassName);
	 					  }
	 				  }
	 				  else
	 				  {
	 					  log.debug("Obowiazkowy indeks " + mandatoryIndecies[i] + " istnieje dla klasy dokumentow " + sClassName);
	 				  }
	 			  }
	 			 
	 			  //Sprawdzenie struktury procesu
	 			  
	 			  org.enhydra.shark.xpdl.elements.Package pack = null;
	 			  WorkflowProcess wp = null;
	 			  
	 			  // Package holding the definition; a definition found in no package leaves pack
	 			  // null, and its first use ends the run through the generic catch.
	 			  pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
	 			  // Field lists handed to ProcessData.search: process variable ids, built-in
	 			  // process fields, and built-in activity fields.
	 			  ArrayList<String> activeProcVar = new ArrayList<String>();
	 			  ArrayList<String> activeDefVar = new ArrayList<String>();
	 			  ArrayList<String> activeDefVarForActivities = new ArrayList<String>();
	 			  HashMap<String, String> hmAdSearchVar = new HashMap<String, String>();
	 			  Map<String, Object> mAllProcVar = null;
	 			  ArrayList<AdvanceSearchResult> processes = null;
	 			  ArrayList<AdvanceSearchResult> activities = null;
	 			  
	 			  // Built-in process fields requested for each process; procInitiator and
	 			  // procStart are later read back from each result for the index values.
	 			  String[] activeDefVarTable = {"procDescr", "procInitiator", "procStart", "processType"};
	 			  for(String oneActDef : activeDefVarTable) 
	 			  {
	 				  activeDefVar.add(oneActDef);
	 			  }
	 			  
	 			  // Built-in activity fields, the same five that preparePdf prints as the history
	 			  // columns.
	 			  String[] activeDefVarTableForActivities = {"taskName",  "taskStateSelect", "taskUser", "taskStart", "taskFinish"};
	 			  for(String oneActDefForActivity : activeDefVarTableForActivities)
	 			  {
	 				  activeDefVarForActivities.add(oneActDefForActivity);
	 			  }
		
	 		      String sProcessName = "";
	 			  
	 			  wp = pack.getWorkflowProcess(sProcessDefId);
	 			  
	 			  if(wp != null)
	 			  {
	 				  log.debug("Proces o identyfikatorze definicji " + sProcessDefId + " istnieje");
	 				  
	 				  // Maps each process variable id to its display name; keys are ids, values
	 				  // are the names shown in the PDF and used as extra index names.
	 				  mAllProcVar = ProcessData.getProcessVariableIdNameMap(sProcessDefId);
	 				  
	 				  Iterator<String> valuesIds = mAllProcVar.keySet().iterator();
	 				  
	 				  boolean indiciesForAllVars = false;
	 				  // ALL, in any letter case, is replaced by a comma list of every variable id
	 				  // in the map's key order, built in the loop below; example: ids a, b, c give
	 				  // "a,b,c".
	 				  if(sOtherIndecies.equalsIgnoreCase("ALL"))
	 				  {
	 					 sOtherIndecies = "";
	 					 indiciesForAllVars = true;
	 				  }
	 						  
	 				  while(valuesIds.hasNext())
	 				  {
	 					  String VarId = valuesIds.next();
	 					  
	 					  if(VarId != null)
	 					  {
	 						  activeProcVar.add(VarId);
	 						  
	 						  if(indiciesForAllVars)
	 						  {
	 							 if(sOtherIndecies.equalsIgnoreCase(""))
	 							 {
	 								sOtherIndecies = VarId;
	 							 }
	 							 else
	 							 {
	 								sOtherIndecies += ("," + VarId);
	 							 }
	 						  }
	 					  }
	 				  }
	 				  
	 				  //Pobieranie lub tworzenie mapy konfiguracji
	 				  Map<String, Map<String, String>> confMap = prepareConfigurationMap(wp, sProcessDefId, mAllProcVar);
	 				  
	 				  String[] namesForOtherIndecies = null;
	 				  
	 				  // NULL, in any letter case, means no extra indexes; any other text is a
	 				  // comma list of variable ids.
	 				  if(!sOtherIndecies.equalsIgnoreCase("NULL"))
	 				  {
	 					  log.debug("Sprawdzanie wystepowania dodatkowych indeksow w klasie dokumentow " + sClassName);
	 					  
	 					  // Ids are sorted ignoring case, and the same split and sort is repeated
	 					  // when each process's index values are built, so the names computed here
	 					  // and the values read there line up by position.
	 					  String[] otherIndeciesTable = sOtherIndecies.split(",");
	
	 					  String temp[] = sortOtherIndiciesTable(otherIndeciesTable);
	 					  if(temp.length == otherIndeciesTable.length)
	 						  otherIndeciesTable = temp;
	 					  
	 					  //Dodatkowa tablica z nazwami indeksow
	 					  namesForOtherIndecies = new String[otherIndeciesTable.length];
	 					  int counterForOtherIndecies = 0;
	 					  
	 					  // Each extra id adds a slot after the eight fixed ones; example: three
	 					  // ids make eleven index entries per file.
	 					  howManyIndicies += otherIndeciesTable.length;
	 					  
	 					  for(String oneOtherIndex : otherIndeciesTable)
	 					  {
	 						 //Sprawdzanie wystepowania indeksu w klasie
	 						 Object oOtherIndexName = mAllProcVar.get(oneOtherIndex);
	 						 
	 						 if(oOtherIndexName != null)
	 						 {
	 							 oneOtherIndex = checkDuplicateVarViewName(mAllProcVar, oOtherIndexName.toString(), oneOtherIndex);
	 						 }
	 						 
	 						 namesForOtherIndecies[counterForOtherIndecies] = oneOtherIndex;
	 						 Long existingIndexId = ArchiveServices.GetIndexIdForDocClass(sClassName, oneOtherIndex);
	
	 						 if(existingIndexId == null)
	 						 {
	 							 log.debug("Dodatkowy indeks " + oneOtherIndex + " nie istnieje dla klasy dokumentow " + sClassName + ". Tworzenie indeksu");
	 							 
	 							 String sType = "";
	 							 // Type is looked up by the same display name that
	 							 // prepareConfigurationMap used as key; no map, no entry or an
	 							 // empty entry falls back to string.
	 							 if(confMap != null && confMap.size() > 0 && confMap.get("indeciestypes") != null && confMap.get("indeciestypes").size() > 0)
								 {
	 								sType = confMap.get("indeciestypes").get(oneOtherIndex);
								}
	 							 
	 							 if(Tools.isNullOrEmpty(sType))
								 { 
	 								sType = "string";
	 							 }
	 							   
	 							 // The display name serves as both index name and index
	 							 // description.
	 							 long indexId = ArchiveServices.CreateIndexForDocClass(docClassId, oneOtherIndex, oneOtherIndex, sType, "");
	 							 
	 							 if(indexId != -1)
	 							 {
	 								 log.debug("Dodatkowy indeks o nazwie " + oneOtherIndex + " i typie " + sType + " stworzony poprawnie w klasie dokumentow " + sClassName);
	 							 }
	 							 else
	 							 {
	 								 log.debug("Blad podczas dodawania dodatkowego indeksu o nazwie " + oneOtherIndex + " i typie " + sType + " w klasie dokumentow " + sClassName);
	 							 }
	 						 }
	 						 else
	 						 {
	 							 log.debug("Dodatkowy indeks " + oneOtherIndex + " istnieje dla klasy dokumentow " + sClassName);
	 						 }
	 						 
	 						 counterForOtherIndecies++;
	 					  }
	 				  }
	 				  else
	 				  {
	 					  log.debug("Parametr zadania nie definiuje dodatkowych indeksow dla klasy dokumentow " + sClassName);
	 				  }
	 				  
	 				  log.debug("Wyszukiwanie procesow dla indentyfikatora definicji: " + sProcessDefId);
	 				  
	 				  //Przygotowanie zapytania
	 		 		  hmAdSearchVar.put("procDefId", sProcessDefId);
	 		 		  hmAdSearchVar.put("procStateSelect", "closed.completed");
	 				  hmAdSearchVar.put("procFinish", sFinishDate);
	 				  	 				  
	 		 		  processes = processData.search(activeProcVar, activeDefVar, hmAdSearchVar, wp);
	
	 		 		  // With TRUE the same filter map is searched twice more, with the state
	 		 		  // switched to closed.terminated and then closed.aborted, and both result
	 		 		  // lists are appended; the map keeps the aborted state until the per-process
	 		 		  // loop overwrites it.
	 		 		  if(sAllClosedStates.equalsIgnoreCase("TRUE"))
	 		 		  {
	 		 			  hmAdSearchVar.put("procStateSelect", "closed.terminated");
	 		 			  ArrayList<AdvanceSearchResult> processesTerminated = processData.search(activeProcVar, activeDefVar, hmAdSearchVar, wp);
	 		 			  
	 		 			  if(processesTerminated != null && processesTerminated.size() > 0)
	 		 			  {
	 		 				  if(processes == null)
	 		 					  processes = new ArrayList<AdvanceSearchResult>();
	 		 				  
	 		 				  for(AdvanceSearchResult oneTerminatedProcess : processesTerminated)
	 		 				  {
	 		 					 processes.add(oneTerminatedProcess);
	 		 				  }
	 		 			  }
	 		 			  
	 		 			  
	 		 			  hmAdSearchVar.put("procStateSelect", "closed.aborted");
	 		 			  ArrayList<AdvanceSearchResult> processesAborted = processData.search(activeProcVar, activeDefVar, hmAdSearchVar, wp);
	 		 			 
	 		 			  if(processesAborted != null && processesAborted.size() > 0)
	 		 			  {
	 		 				  if(processes == null)
	 		 					  processes = new ArrayList<AdvanceSearchResult>();
	 		 				  
	 		 				  for(AdvanceSearchResult oneAbortedProcess : processesAborted)
	 		 				  {
	 		 					 processes.add(oneAbortedProcess);
	 		 				  }
	 		 			  }					  
	 		 		  }
	 		 		  
	 		 		  //Wystepuja duplikaty procesow (rozne rekordy z tym samym identyfikatorem procesu)
		 			  processes = eliminateDuplicateProcesses(processes);
	 		 		  
	 		 		  // Nothing is opened against Shark when no process qualifies.
	 		 		  if(processes != null && processes.size() > 0)
	 		 		  {
	 		 			  log.debug("Znaleziono " + processes.size() + " procesow dla podanych parametrow wyszukiwania oraz dla identyfikatora definicji procesu: " + sProcessDefId);
	 				  
	 		 			  try {
	 		 				  // One transaction serves the whole loop and is committed once after
	 		 				  // it, so every instance lookup, context read and deletion of this
	 		 				  // run shares it.
	 		 				  st = Shark.getInstance().createTransaction();					
	 		 			  } catch (Throwable ex) {
	 		 				  taskLog.debug(ex.getMessage());
	 		 				  log.error(ex.getMessage(), ex);
	 		 				  try {
	 		 					  Shark.getInstance().emptyCaches(st);
	 		 				  } catch (Exception e) {
	 		 					  taskLog.debug(e.getMessage());
	 		 					  log.error(e.getMessage(), e);
	 		 				  }
	 		 				  try {
	 		 					  st.rollback();
	 		 				  } catch (Exception e1) {
	 		 					  taskLog.debug(e1.getMessage());
	 		 					  log.error(e1.getMessage(), e1);
	 		 				  }
	 		 			  }
	 		 			  
	 		 			  try {
	 		 				  // Administrator login comes from the Shark property with
	 		 				  // double-quote characters removed, and the password from system
	 		 				  // properties; a failed connect is only logged, and process deletion
	 		 				  // later needs both st and ea to be non-null.
	 		 				  String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
	 		 				  String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
	 		 				  ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
	 		 				  //connect to Shark as administrator
	 		 				  ea.connect(st, username, password, "KlientTestowy", null);
		
	 		 			  } catch (Exception e) {
	 		 				  taskLog.debug(e.getMessage());
	 		 				  log.error(e.getMessage(), e);
	 		 			  }	 		 			  
		 			  
	 		 			  // Each process has its own try, so one failure clears changeParam and
	 		 			  // the loop moves on to the next process.
	 		 			  for (int i = 0; i < processes.size(); i++) 
	 		 			  {
	 		 				  try {
	 		 					log.debug("------> Analizowanie procesu numer: " + (i+1));
	 		 					
			 		 			AdvanceSearchResult advanceSearchResult = processes.get(i);
			 		 			
			 		 			if(advanceSearchResult != null)
			 		 			{
			 		 				String processId = advanceSearchResult.getProcessId();
			 		 				// The live Shark instance supplies the name and state; a
			 		 				// search hit without an instance clears changeParam.
			 		 				WfProcess wfprocess = SharkFunctions.getWfProcess(st, processId);
			 		 				
			 		 				if(wfprocess != null)
			 		 				{
			 		 					String wfprocessName = wfprocess.name(st);
			 		 					
			 		 					if(!Tools.isNullOrEmpty(wfprocessName))
			 		 					{
			 		 					 	sProcessName = wfprocessName;
			 		 					 	// procName and procStateSelect are copied into the
			 		 					 	// shared search map, so the activity search for each
			 		 					 	// process is narrowed by them; procName is removed
			 		 					 	// for a process that has no name.
			 		 					 	hmAdSearchVar.put("procName", wfprocessName);
			 		 					}
			 		 					else
		 		 		 		 		{
			 		 					 	// Fallback name is the definition's name from the map
			 		 					 	// read at the start.
			 		 					 	sProcessName = processDefIdsAndNamesMap.get(sProcessDefId);
			 		 					 	hmAdSearchVar.remove("procName");
			 		 					}
			 		 					
			 		 					// The instance's own state replaces the closed-state
			 		 					// filter for the activity search that follows.
			 		 					String processState = wfprocess.state(st);
			 		 					hmAdSearchVar.put("procStateSelect", processState);
			 		 					
			 		 					// The activity search can return activities of several
			 		 					// processes; getActivitiesForProcessId keeps only those of
			 		 					// this process.
			 		 					activities = processData.search(activeProcVar, activeDefVarForActivities, hmAdSearchVar, wp);
			 		 					ArrayList<AdvanceSearchResult> activitiesForProcessId = getActivitiesForProcessId(activities, processId);
					 		 			
					 		 			//Utworzenie pliku PDF z informacjami na temat procesu
					 		 			File file = preparePdf(st, confMap, mAllProcVar, filesPath, sClassName, sProcessName, advanceSearchResult, activitiesForProcessId, sPDFIds, sPDFVariables, sPDFHistory, sPDFDocuments, sPDFComments, sLanguage);
					 		 		    		
					 		 			// preparePdf has three outcomes: a real file, which is
					 		 			// archived; a file named ERROR, which marks a failure; and
					 		 			// null, when the process is already archived in this class
					 		 			// or has no id, which is skipped without clearing
					 		 			// changeParam.
					 		 			if(file != null &&  !file.getName().equalsIgnoreCase("ERROR"))
					 		 			{
					 		 				log.debug("Plik PDF stworzony");
					 		 				
					 		 				//opis
					 		 				String sDescription = sProcessName + " id: " + processId;
							 		 		
							 		 		//start czas
							 		 		String processStartTime = getValueFromAdvancedSearchResult(advanceSearchResult, "procStart", "name");
							 		 		// Dates are split on spaces into date and time parts,
							 		 		// as in "yyyy-MM-dd HH:mm:ss"; a missing or space-free
							 		 		// value makes index 1 throw, and the per-process catch
							 		 		// then clears changeParam.
							 		 		String processStartTimeSplit[] = processStartTime.split(" ");
							 		 		
							 		 		//stop czas
							 		 		String processEndTime = getValueFromAdvancedSearchResult(advanceSearchResult, "procFinish", "name");
							 		 		String processEndTimeSplit[] = processEndTime.split(" ");
					 		 				
							 		 		//archived czas
							 		 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							 		 		// Archive date is this run's start time, formatted the
							 		 		// same way for every process.
							 		 		String whenArchived = sdf.format(new Date(startTime));
							 		 		
							 		 		//inicjator
							 		 		String processInitiatorId = getValueFromAdvancedSearchResult(advanceSearchResult, "procInitiator", "name");
							 		 		// The initiator index stores the resolved first and
							 		 		// last name rather than the login.
							 		 		String processInitiatorName = getRealNameForUserId(processInitiatorId);
							 		 		
					 		 				// Each entry has the form indexId=value, the id being
					 		 				// looked up by index name in this class; the first
					 		 				// eight follow the order of mandatoryIndecies.
					 		 				String[] asIndicies = new String[howManyIndicies];
					 		 				  
					 		 				//Zgodnie z obowiazkowymi indeksami przygotowanie tablicy do zarchiwizowania pliku
					 		 				asIndicies[0] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[0]) + "=" + processId;
					 		 				asIndicies[1] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[1]) + "=" + sProcessName;
					 		 				asIndicies[2] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[2]) + "=" + processStartTimeSplit[0];
					 		 				asIndicies[3] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[3]) + "=" + processStartTimeSplit[1];
					 		 				asIndicies[4] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[4]) + "=" + processEndTimeSplit[0];
					 		 				asIndicies[5] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[5]) + "=" + processEndTimeSplit[1];
					 		 				asIndicies[6] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[6]) + "=" + whenArchived;
					 		 				asIndicies[7] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[7]) + "=" + processInitiatorName;
					 		 				
					 		 				// Extra index values come from the live process
					 		 				// context keyed by variable id, while the index id is
					 		 				// looked up by the display name computed before the
					 		 				// loop; a variable with no value is stored with an
					 		 				// empty value.
					 		 				if(!sOtherIndecies.equalsIgnoreCase("NULL"))
					 		 				{
					 		 					Map<String, Object> processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);
					 		 					String[] otherIndeciesTable = sOtherIndecies.split(",");
					 		 					
					 		 					String temp[] = sortOtherIndiciesTable(otherIndeciesTable);
					 		 				  	if(temp.length == otherIndeciesTable.length)
					 		 						otherIndeciesTable = temp;
					 		 					
					 		 					// z starts at 8 so extra entries follow the fixed
					 		 					// ones, and z-8 walks the name and id arrays from 0.
					 		 					for(int z= 8; z < otherIndeciesTable.length + 8; z++)
					 		 					{
					 		 						Long id = ArchiveServices.GetIndexIdForDocClass(sClassName, namesForOtherIndecies[z-8]);
					 		 						
					 		 						String value = "";
					 		 						
					 		 						Object oValue = processContextMap.get(otherIndeciesTable[z-8]);
					 		 						
					 		 						if(oValue != null)
					 		 						{
					 		 							value = oValue.toString();
					 		 						}
					 		 						
					 		 						asIndicies[z] = id + "=" + value;
					 		 					}
					 		 				}
					 		 				
					 		 				//Zarchiwizowanie pliku PDF
					 		 				int result = ArchiveServices.AddFileToArchive(sClassName, asIndicies, file, sDescription, "TRUE", sLogin);
	
					 		 				if(result > 0)
					 		 				{
					 		 					log.debug("Plik PDF poprawnie zapisany w archiwum w klasie dokumentow " + sClassName + " z identyfikatorem pliku " + String.valueOf(result));
					 		 					
					 		 					// The local PDF is removed only after a successful
					 		 					// archive; after a failed one it stays in filesPath.
					 		 					file.delete();
					 		 					
					 		 					// Deletion needs TRUE and an administrator
					 		 					// connection; a failed deleteClosedProcess is only
					 		 					// logged and does not clear changeParam.
					 		 					if(sDeleteProcess.equalsIgnoreCase("TRUE"))
					 		 					{
					 		 						if(st != null && ea != null)
					 		 						{
					 		 							try {
															ea.deleteClosedProcess(st, processId);
															log.debug("Proces o identyfikatorze " + processId + " usuniety");
														} catch (Exception e) {
									 		 				taskLog.debug("Proces o identyfikatorze " + processId + " nie zostal usuniety. Wystapil blad usuwania");
									 		 				log.debug("Proces o identyfikatorze " + processId + " nie zostal usuniety. Wystapil blad usuwania");
									 		 				log.error(e.getMessage(), e);
														}
					 		 						}
					 		 						else
					 		 						{
					 		 							log.debug("Proces o identyfikatorze " + processId + " nie zostanie usuniety. Brak uprawnien administratorskich");
					 		 						}
					 		 					}
					 		 				}
					 		 				else
					 		 				{
					 		 					// A rejected archive call keeps the finish-date
					 		 					// parameter from advancing.
					 		 					log.debug("Blad podczas zapisywania pliku PDF do archiwum");
					 		 					changeParam = false;
					 		 				}
					 		 			}
					 		 			else
					 		 			{
					 		 				if(file != null && file.getName().equalsIgnoreCase("ERROR"))
					 		 				{
					 		 					log.debug("Blad podczas archiwizowania procesu. Plik PDF nie zostal stworzony");
						 		 				changeParam = false;
					 		 				}
					 		 				else
					 		 				{
					 		 					log.debug("Plik PDF nie zostal stworzony");
					 		 				}
					 		 			} 
			 		 				}
			 		 				else
			 		 				{
			 		 					log.debug("Brak obiektu procesu dla identyfikatora procesu " + processId);
				 		 				changeParam = false;
			 		 				}
			 		 			}
	 		 				  } catch (Exception e) {
	 		 					 taskLog.debug(e.getMessage());
		 		 				 log.error(e.getMessage(), e);
		 		 				 changeParam = false;
	 		 				  }
	 		 			  }
		 			  
		 			  	  // Progress is set to 1.0 after every process has been handled.
		 			  	  progress = 1.0D;
		 			  
		 			      try {
		 			    	 // The commit covers every deletion of the run; on failure the caches
		 			    	 // are emptied and the transaction rolled back, and changeParam is not
		 			    	 // touched.
		 			    	 st.commit();
	 		 		      } catch (Throwable ex) {
	 		 			  taskLog.debug(ex.getMessage());
	 		 				  log.error(ex.getMessage(), ex);
	 		 				  try {
	 		 					  Shark.getInstance().emptyCaches(st);
	 		 				  } catch (Exception e) {
	 		 					  taskLog.debug(e.getMessage());
	 		 					  log.error(e.getMessage(), e);
	 		 				  }
	 		 				  try {
	 		 					  st.rollback();
	 		 				  } catch (Exception e1) {
	 		 					  taskLog.debug(e1.getMessage());
	 		 					  log.error(e1.getMessage(), e1);
	 		 				  }
	 		 			  }
	 		 		  }
	 		 		  else
	 		 		  {
	 		 			  taskLog.debug("Brak procesow dla podanych parametrow wyszukiwania dla identyfikatora definicji procesu: " + sProcessDefId);
	 		 			  log.debug("Brak procesow dla podanych parametrow wyszukiwania dla identyfikatora definicji procesu: " + sProcessDefId);
	 		 		  }	  
	 			}
	 			  
	 			// Only a run with no per-process failure advances the finish-date parameter; the
	 			// block finds this task among all scheduled tasks and rewrites one of its stored
	 			// parameters.
	 			if(changeParam)
	 			{
	 				try {
	 					List<ScheduledTasksTable> ListOfScheduledTasksTable = ScheduledTasksMethods.getAllScheduledTasks();
						
	 					// A fresh instance is made only to read this class's package and name.
	 					ArchiveProcesses archiver = new ArchiveProcesses();  
	 	  				String thisFunctionName = "";
	 	  	    		// Element 1 of the current stack trace is normally the method that called
	 	  	    		// getStackTrace, here RunArchiver, which becomes the method part of the
	 	  	    		// task key.
	 	  	    		StackTraceElement[] e = Thread.currentThread().getStackTrace();
	 	  	    		if(e != null && e.length > 1) thisFunctionName = e[1].getMethodName();
	 	  				String thisPackageName = archiver.getClass().getPackage().getName();
	 	  				String thisClassName = archiver.getClass().getName();
	 	  				// 46 is the character code of '.', so this cuts the fully qualified name
	 	  				// down to the simple class name, and the key becomes package +
	 	  				// ".ArchiveProcesses." + method name.
	 	  				if(thisClassName.lastIndexOf(46) > 0)
	 	  				{
	 	  					thisClassName = thisClassName.substring(thisClassName.lastIndexOf(46) + 1);
	 	  				}
	 	  				String thisTask = thisPackageName + "." + thisClassName + "." + thisFunctionName;
	 	  				
	 	  				if(ListOfScheduledTasksTable != null)
	 	  				{
	 	  					 for (ScheduledTasksTable scheduledTasksTable: ListOfScheduledTasksTable) 
		  					 {
	 	  						if(scheduledTasksTable != null)
	 	  						{
	 	  							String className = scheduledTasksTable.getClass_name();
	 	  							String methodName = scheduledTasksTable.getMethod_name();
	 	  							String task = className + "." + methodName;
	 	  							
	 	  							boolean processing = scheduledTasksTable.getIs_processing();
	 	  							
	 	  	    			    		// Only a task row marked as processing whose
	 	  	    			    		// class_name.method_name equals that key ignoring case is
	 	  	    			    		// updated, and the outer break stops after the first such
	 	  	    			    		// row in list order.
	 	  	    			    		if(processing && thisTask.equalsIgnoreCase(task))
	 	  	    			    		{
	 	  	    			    			long taskId = scheduledTasksTable.getId();
	 	  	    			    			List<ScheduledTasksParametersTable> ListOfParams = getListOfParams(taskId);
	 	  	    			    			
	 	  	    			    			if(ListOfParams != null)
	 	  	    			    			{
	 	  	    			    				for (ScheduledTasksParametersTable scheduledTasksParametersTable : ListOfParams) 
	 	  	    			    			    {
	 	  	    			    			    	if(scheduledTasksParametersTable != null)
	 	  	    			    			    	{
	 	  	    			    			    		int pos = scheduledTasksParametersTable.getParameter_position();
	 	  	    			    			    		String value = scheduledTasksParametersTable.getParameter_value();
	    		  	    			    			
	 	  	    			    			    		// The row to change is the one whose value equals
	 	  	    			    			    		// this run's incoming finish value ignoring case and
	 	  	    			    			    		// whose position is 6; it is set to the run's start
	 	  	    			    			    		// time as "yyyy-MM-dd HH:mm:ss", and the inner break
	 	  	    			    			    		// stops after one row.
	 	  	    			    			    		if(value != null && value.equalsIgnoreCase(lastValueOfParam) && pos == 6)
	 	  	    			    			    		{
	 	  	    			    			    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 	  	    			    			    			String oneParamValue = sdf.format(new Date(startTime));
	    		  	    			    			    	
	 	  	    			    			    			scheduledTasksParametersTable.setParameter_value(oneParamValue);
	 	  	    			    			    			ScheduledTasksMethods.changeScheduledTaskParameter(scheduledTasksParametersTable);
	 	  	    			    			    			
	 	  	    			    			    			log.debug("Zmieniono parametr wykonywania zadania zaplanowanego RunArchiver. Parametr od kiedy szukac zakonczone procesy zmieniony na czas rozpoczecia wykonywania zadania: " + oneParamValue);
	 	  	    			    			    			
	 	  	    			    			    			break;
	 	  	    			    			    		}
	 	  	    			    			    	}
	 	  	    			    			    }
	 	  	    			    			}							
	 	  	    			    			break;
	 	  	    			    		}							
	 	  						}
	 						}
	 	  				}
		 			} catch (Exception e) {
		 				taskLog.debug(e.getMessage());
	 		 			log.error(e.getMessage(), e);
		 			}
	 			}
	 		  }
	 		  else
	 		  {
	 			 taskLog.debug("Brak identyfikatorow definicji procesow w systemie");
	 			 throw new CUFException("Brak identyfikatorow definicji procesow w systemie");
	 		  }
	 	  	}
			catch (CUFException ex)
			{
				// Validation failures are logged by message only, without a stack trace.
				taskLog.debug(ex.getMessage());
				log.error(ex.getMessage());
			}
			catch(Exception ex)
			{
				// Any other failure in the main body is logged with its stack trace.
				taskLog.debug(ex.getMessage());
				log.error(ex.getMessage(), ex);
			}
			finally
			{
				// Disconnect and transaction cleanup sit in separate tries, so a failure in the
				// first does not skip the second.
				try {
					if(st != null && ea != null){
						ea.disconnect(st);
					}
				} catch (Exception e) {
					taskLog.debug(e.getMessage());
					log.error(e.getMessage(), e);
				}
			
				try {
					if(st != null){
						SharkFunctions.ClearSharkTransaction(st);
					}
				} catch (Exception e) {
					taskLog.debug(e.getMessage());
					log.error(e.getMessage(), e);
				}
			}
		
		// Duration covers the whole run from startTime, including the parameter update.
		long stopTime = new Date().getTime();
		log.debug("Czas wykonywania zadania zaplanowanego RunArchiver: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	/**
	 * Loads every parameter row of one scheduled task with an HQL query on scheduled_task_id,
	 * inside its own Hibernate session and transaction. A missing or closed session raises a
	 * HibernateException; such exceptions are logged and rethrown, and the session is closed in
	 * every case. An unknown task id gives an empty list.
	 */
	private List<ScheduledTasksParametersTable> getListOfParams(long id)
	{
		log.trace("************ getListOfParams(id=" + String.valueOf(id) + ") ************");
		List<ScheduledTasksParametersTable> result = null;
		Session session = null;
		Transaction transaction = null;
		
		try
		{
			session = HibernateUtil.getSession();
			
			 if (session == null || !session.isOpen()) {
		            throw new HibernateException("Sesja jest null lub zamknieta!");
		        }

	        // The read runs inside a transaction that is committed right after the list is
	        // fetched.
	        transaction = session.beginTransaction();
	        
	        result = session.createQuery("from ScheduledTasksParametersTable where scheduled_task_id=:ident")
	        		.setParameter("ident", id).list();
	        
	        transaction.commit();
		}
		catch(HibernateException e)
		{
			taskLog.debug(e.getMessage());
	        throw e;
		}
		finally
		{
			if (session != null && session.isOpen()) {
                session.close();
            }
		}
		
		return result;
	}
	
	/**
	 * Funkcja tworzaca plik PDF z odpowiednimi informacjami
	 * @param st
	 * @param confMap - mapa konfiguracji zmiennych procesu
	 * @param mAllProcVar - mapa informacji o zmiennych procesu
	 * @param filesPath
	 * @param sClassName
	 * @param sProcessName
	 * @param advanceSearchResult
	 * @param activitiesForProcessId
	 * @param sPDFIds
	 * @param sPDFVariables
	 * @param sPDFHistory
	 * @param sPDFDocuments
	 * @param sPDFComments
	 * @param sLanguage
	 * @return Plik PDF zapisany w katalogu filesPath lub plik z nazwa "ERROR" gdy wystapil blad
	 */
	private File preparePdf(SharkTransaction st, Map<String, Map<String, String>> confMap, Map<String, Object> mAllProcVar, String filesPath, String sClassName, String sProcessName, AdvanceSearchResult advanceSearchResult, ArrayList<AdvanceSearchResult> activitiesForProcessId, String sPDFIds, String sPDFVariables, String sPDFHistory, String sPDFDocuments, String sPDFComments, String sLanguage)
	{
		// Writes one PDF report for one process into filesPath and returns it, unless the class
		// already holds a document whose processId index equals this process id, in which case it
		// returns null. After the general data, sections appear only for their TRUE flags, in the
		// order variables, history, documents, comments, each on a new page, and chapter numbers
		// count only the sections shown. Any exception deletes the partly written file and returns
		// a File named ERROR.
		log.trace("************ preparePdf(SharkTransaction, Map<String, Map<String, String>>, Map<String, Object>, filesPath=" + filesPath + ", sClassName=" + sClassName + ", sProcessName=" + sProcessName + ", AdvanceSearchResult, ArrayList<AdvanceSearchResult>, sPDFIds=" + sPDFIds + ", sPDFVariables=" + sPDFVariables + ", sPDFHistory=" + sPDFHistory + ", sPDFDocuments=" + sPDFDocuments + ", sPDFComments=" + sPDFComments + ", sLanguage=" + sLanguage + " ************");
		File file = null;
		FileOutputStream pdfStream = null;
		File pdfFile = null;
		
		DBManagement dbm = new DBManagement();
		
		// Chapter counter; example: with variables off and history on, general data is chapter 1
		// and history chapter 2.
		int chapterNr = 1; 
		try
		{
			if(advanceSearchResult != null)
 		    {
				String sProcessId = advanceSearchResult.getProcessId();
				if (!Tools.isNullOrEmpty(sProcessId))
				{
					// Variable values of this process keyed by variable id; the variables and
					// documents sections read from this map, including the DocIds list.
					Map<String, Object> processContextMap = SharkClientFunctions.getProcessContextMap(st, sProcessId);

					String indexes[] = {"processId=" + sProcessId};
					String foundFileId;

					// The check uses the index name processId, the fixed first mandatory index;
					// "-1" means no earlier archive in this class.
					foundFileId = ArchiveServices.CheckIfDocumentExists(sClassName, indexes);

					if(foundFileId.equalsIgnoreCase("-1"))
					{
						log.debug("Proces o identyfikatorze " + sProcessId + " nie zostal jeszcze zarchiwizowany");

						// Values come back by position, so index 3 is the state, translated before
						// printing, and index 6 the process type; labels missing from the result
						// read N/A.
						String[] mainLabelsForProcess = {"procDefId", "procDescr", "procInitiator", "procStateSelect", "procStart", "procFinish", "processType"};
						String[] mainLabelsValuesForProcess = prepareValuesTableForMainLabels(advanceSearchResult, mainLabelsForProcess);
						mainLabelsValuesForProcess[3] = CUFTools.getStatusNameForLanguage(mainLabelsValuesForProcess[3], sLanguage, true);

						// A4 page with 50-point margins on all four sides.
						com.lowagie.text.Document document = new com.lowagie.text.Document(PageSize.A4, 50, 50, 50, 50);

						com.lowagie.text.Font font = null;
						BaseFont baseFont;
						// Helvetica with the Cp1250 encoding, which covers the Polish letters in
						// the labels; the third argument is the embed flag.
						baseFont = BaseFont.createFont("Helvetica","Cp1250",true);
						com.lowagie.text.Paragraph paragraph = null;
						com.lowagie.text.Phrase phrase = null;
						com.lowagie.text.Table table = null;
						com.lowagie.text.Cell cell = null;

						// File name is the process id with .pdf, joined to filesPath by a
						// backslash; the stream is held in a local so the failure path can close
						// it before deleting the file.
						pdfFile = new File(filesPath + "\\" + sProcessId + ".pdf");
						pdfStream = new FileOutputStream(pdfFile);
						com.lowagie.text.pdf.PdfWriter.getInstance(document, pdfStream);

						document.open();
						document.addAuthor("admin");
						// Metadata title and the heading below use the same text; under ENG it
						// reads "Informations about " + name + " process".
						document.addTitle(getMessageForLanguage("Informacje o procesie", sLanguage) + " " + sProcessName + getMessageForLanguage("", sLanguage));
						document.addCreationDate();

						font = new com.lowagie.text.Font(baseFont, 20, com.lowagie.text.Font.BOLD, new Color(0, 0, 153));
						paragraph = new com.lowagie.text.Paragraph(getMessageForLanguage("Informacje o procesie", sLanguage) + " " + sProcessName + getMessageForLanguage("", sLanguage), font);
						paragraph.setAlignment(com.lowagie.text.Paragraph.ALIGN_CENTER);
						paragraph.setSpacingAfter(30);

						document.add(paragraph);

						font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 153));
						paragraph = new com.lowagie.text.Paragraph(chapterNr + ". " + getMessageForLanguage("Dane ogólne procesu", sLanguage), font);
						chapterNr++;
						paragraph.setSpacingAfter(12);


						document.add(paragraph);

						paragraph = new com.lowagie.text.Paragraph();
						paragraph.setAlignment(com.lowagie.text.Paragraph.ALIGN_JUSTIFIED);

						// Identifier rows, here and in the other sections, appear only when
						// sPDFIds is TRUE.
						if(sPDFIds.equalsIgnoreCase("TRUE")) 
						{
							font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
							phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Identyfikator definicji procesu", sLanguage) + ": ", font);
							paragraph.add(phrase);

							font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
							phrase = new com.lowagie.text.Phrase(mainLabelsValuesForProcess[0] + "\n", font);
							paragraph.add(phrase);
						}

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Typ procesu", sLanguage) + ": ", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(mainLabelsValuesForProcess[6] + "\n", font);
						paragraph.add(phrase);

						if(sPDFIds.equalsIgnoreCase("TRUE")) 
						{
							font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
							phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Identyfikator procesu", sLanguage) + ": ", font);
							paragraph.add(phrase);

							font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
							phrase = new com.lowagie.text.Phrase(sProcessId + "\n", font);
							paragraph.add(phrase);
						}

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Nazwa procesu", sLanguage) + ": ", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(sProcessName + "\n", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Opis procesu", sLanguage) + ": ", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(mainLabelsValuesForProcess[1] + "\n", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Inicjator procesu", sLanguage) + ": ", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
						// The initiator is printed as the raw value from the search result,
						// whereas the archive index stores the resolved name.
						phrase = new com.lowagie.text.Phrase(mainLabelsValuesForProcess[2] + "\n", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Status procesu", sLanguage) + ": ", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(mainLabelsValuesForProcess[3] + "\n", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Data rozpoczęcia procesu", sLanguage) + ": ", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(mainLabelsValuesForProcess[4] + "\n", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Data zakończenia procesu", sLanguage) + ": ", font);
						paragraph.add(phrase);

						font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
						phrase = new com.lowagie.text.Phrase(mainLabelsValuesForProcess[5] + "\n", font);
						paragraph.add(phrase);

						document.add(paragraph);
						
						if(sPDFVariables.equalsIgnoreCase("TRUE"))
					 	{					 		
							document.newPage();

							font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 153));
							paragraph = new com.lowagie.text.Paragraph(chapterNr + ". " + getMessageForLanguage("Tabele zmiennych procesu", sLanguage), font);
							chapterNr++;
							paragraph.setSpacingAfter(2);
						
							document.add(paragraph);
						
							// Variable tables are printed if there is at least one plain
							// variable or at least one dynamic table; if both are missing, the
							// whole section says that there are no process variables.
							if(confMap != null && ((confMap.get("variabletoprocess") != null && confMap.get("variabletoprocess").size() > 0) || (confMap.get("variableset1") != null && confMap.get("variableset1").size() > 0)))
							{
								font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
								paragraph = new com.lowagie.text.Paragraph(getMessageForLanguage("Zmienne nietabelaryczne", sLanguage), font);
								paragraph.setSpacingAfter(8);
							
								document.add(paragraph);			
						
								font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(255, 255, 255));
						
								// Column count: name and value, plus an id column between them
								// when ids are shown.
								int nrOfCells = 0;
								if(sPDFIds.equalsIgnoreCase("TRUE")) 
								{
									nrOfCells = 3;
								}
								else
								{
									nrOfCells = 2;
								}
							
								table = new com.lowagie.text.Table(nrOfCells);
								table.setBorderWidth(1);
								table.setWidth(100);
								table.setBorderColor(new Color(0, 0, 0));
								table.setAlignment(com.lowagie.text.Table.ALIGN_CENTER);
								table.setPadding(4);
								table.setCellsFitPage(true);
						
								// Header cells are marked as headers and closed by endHeaders,
								// which lets the table repeat them when it breaks across pages.
								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Nazwa zmiennej procesu", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
						
								table.addCell(cell);
							
								if(sPDFIds.equalsIgnoreCase("TRUE")) 
								{
									cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Identyfikator zmiennej procesu", sLanguage), font));
									cell.setHeader(true);
									cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
									cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
									cell.setBackgroundColor(new Color(0, 0, 153));
								
									table.addCell(cell);
								}
							
								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Wartość zmiennej procesu", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
						
								table.addCell(cell);
							
								//Koniec naglowka tabeli
								table.endHeaders();
							
								font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
						
								// Plain variables are stored under the keys "1", "2", ... in
								// order; the loop reads them one after another and stops at the
								// first missing key. An empty map gives one cell spanning every
								// column with the no-variables text instead.
								Map<String, String> variablesToProcessMap = confMap.get("variabletoprocess");
						 		int counterForVariableToProcess = 1;
						 		
								String sVariableToProcessId = null;
						 		if((variablesToProcessMap != null) && (variablesToProcessMap.size() > 0))
						 		{
									sVariableToProcessId = variablesToProcessMap.get(String.valueOf(counterForVariableToProcess));
						 		}
						 		else
						 		{
						 			cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Brak zmiennych poza tabelami dynamicznymi", sLanguage), font));
						 			cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
						 			cell.setColspan(nrOfCells);
						 			table.addCell(cell);
						 		}
						 		
								while (sVariableToProcessId != null)
						 		{
									String sVariableName = "";
								 	// Name comes from the id-to-name map and value from the
								 	// process context; a missing name prints N/A, a missing value
								 	// prints empty.
								 	Object oVariableName = mAllProcVar.get(sVariableToProcessId);
								 	String sVariableValue = ""; 
									Object oVariableValue = processContextMap.get(sVariableToProcessId);
								 	
								 	if(oVariableName != null)
								 	{
								 		sVariableName = oVariableName.toString();
								 	}
								 	if(oVariableValue != null)
								 	{
								 		sVariableValue = oVariableValue.toString();
								 	}		
								 	
		
								 	if(!Tools.isNullOrEmpty(sVariableName))
								 	{
										cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(sVariableName, font));
										cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
										table.addCell(cell);
									}
								 	else
								 	{
								 		cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase("N/A", font));
										cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
										table.addCell(cell);
								 	}
									
									if(sPDFIds.equalsIgnoreCase("TRUE")) 
									{
										if(!Tools.isNullOrEmpty(sVariableToProcessId))
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(sVariableToProcessId, font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
									 	{
									 		cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase("N/A", font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
									 	}	
									}
								 	
								 	if(sVariableValue == null) sVariableValue = "";
								 	
									cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(sVariableValue, font));
									cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
									table.addCell(cell);
								
									counterForVariableToProcess++;
									sVariableToProcessId = variablesToProcessMap.get(String.valueOf(counterForVariableToProcess));
								}
							
								document.add(table);
								
								// Dynamic tables are stored as variableset1, variableset2, ... and
								// are printed in that order up to the first missing number, all
								// after one new page and heading.
								int dynamicTableCounter = 1;
							 	Map<String, String> dynamicTableMap = confMap.get("variableset" + String.valueOf(dynamicTableCounter));
							 	
							 	if((dynamicTableMap != null) && (dynamicTableMap.size() > 0))
							 	{							 		
							 		document.newPage();
							 		
							 		font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
									paragraph = new com.lowagie.text.Paragraph(getMessageForLanguage("Tabele dynamiczne", sLanguage), font);
									paragraph.setSpacingAfter(2);
								
									document.add(paragraph);								 		
							 		
							 		while((dynamicTableMap != null) && (dynamicTableMap.size() > 0))
								 	{								 		
								 		document.add(new com.lowagie.text.Phrase("\n"));
								 		
								 		font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.BOLD, new Color(255, 255, 255));
								 		
								 		// One column per variable in the set.
								 		table = new com.lowagie.text.Table(dynamicTableMap.size());
										table.setBorderWidth(1);
										table.setWidth(100);
										table.setBorderColor(new Color(0, 0, 0));
										table.setAlignment(com.lowagie.text.Table.ALIGN_CENTER);
										table.setPadding(4);
										table.setCellsFitPage(true);
									
									 	int varInTableOrder = 1;
								 		String sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
							 		 				
								 		while (sVariableId != null)
								 		{ 							 		
								 			String sVariableName = "";
								 			Object oVariableName = mAllProcVar.get(sVariableId);
							 		 	
								 			if(oVariableName != null)
								 			{
								 				sVariableName = oVariableName.toString();
								 			}
							 		 	
								 			// With ids shown the header reads "name (id)", or just
								 			// the id when the variable has no name.
								 			if(sPDFIds.equalsIgnoreCase("TRUE"))
								 			{	 		 				
								 				if(sVariableName.equalsIgnoreCase(""))
								 				{
								 					sVariableName = sVariableId;
								 				}
								 				else
								 				{
								 					sVariableName += (" (" + sVariableId + ")");
								 				}
								 			}
								 			
								 			cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(sVariableName, font));
								 			cell.setHeader(true);
								 			cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								 			cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								 			cell.setBackgroundColor(new Color(0, 0, 153));

									 		table.addCell(cell);
									 		
									 		varInTableOrder++;
									 		sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
								 		}
								 		
								 		table.endHeaders();
								 		
								 		varInTableOrder = 1;
								 		sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
								 		int columnNr = 0;
								 		
								 		// Each column's value is one string with rows separated by
								 		// ';', and each part is placed at (row, column) with rows
								 		// starting at 1 because row 0 holds the header. Example:
								 		// values "x;y" and "1;2" give rows x,1 and y,2.
								 		while (sVariableId != null)
								 		{ 							 		
								 			 int rowNr = 1;	
									 		 
									 		 String sVariableValue = "";
									 		 Object oVariableValue = processContextMap.get(sVariableId);
									 		 if(oVariableValue != null)
									 		 {
									 			 sVariableValue = oVariableValue.toString();
									 		 }
									 		 // The -1 limit keeps trailing empty fields, so "a;;"
									 		 // yields three rows, a and two empty ones.
									 		 String[] variableValuesTable = sVariableValue.split(";", -1);
									 		 
									 		 // An empty first column starts a scan of the
									 		 // remaining columns; if all are empty the table gets
									 		 // one spanning Empty table cell and the fill loop
									 		 // stops. If another column has a value, the first
									 		 // column gets no cells and filling goes on from the
									 		 // second.
									 		 if((varInTableOrder == 1) && (variableValuesTable.length == 1) && (variableValuesTable[0].equalsIgnoreCase("")))
									 		 {
									 			 boolean emptyTable = true;
									 			 
									 			varInTableOrder++;
											 	String sVariableIdTest = dynamicTableMap.get(String.valueOf(varInTableOrder));				   
											 		 	
												 while (sVariableIdTest != null)
												 { 							 		
													 String sVariableValueTest = "";
													 Object oVariableValueTest = processContextMap.get(sVariableIdTest);
														 		 
													 if(oVariableValueTest != null)
													 {
														 sVariableValueTest = oVariableValueTest.toString();
													 }
													 
													 if(!sVariableValueTest.equalsIgnoreCase(""))
													 {
														 emptyTable = false;
														 break;
													 }
														 
													 varInTableOrder++;
													 sVariableIdTest = dynamicTableMap.get(String.valueOf(varInTableOrder));
												}
												
												varInTableOrder = 1;
												 		 		 
									 			 if(emptyTable)
									 			 {
									 				 font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
									 				 cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Pusta tabela", sLanguage), font));
													 cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
													 cell.setColspan(dynamicTableMap.size());
													 table.addCell(cell);
									 				 break;
									 			 }
									 		 }
									 		 else
									 		 {
									 			font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
										 		 
									 			for (String oneVar : variableValuesTable) 
									 			{
									 				cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(oneVar, font));
										 			cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
										 			table.addCell(cell, rowNr, columnNr);
										 				
										 			rowNr++;
									 			}	
									 		 }
									 		 
									 		columnNr++;
									 		varInTableOrder++;
									 		sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
								 		}
								 		
								 		document.add(table);
								 		
								 		dynamicTableCounter++;
								 		dynamicTableMap = confMap.get("variableset" + String.valueOf(dynamicTableCounter));
								 	}
							 	}
							}
							else
							{							
								paragraph.add("\n");
	
								font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
								phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Brak zmiennych procesu", sLanguage), font);
								// Reached when confMap is null or has neither plain variables nor
								// a first dynamic table; the text is added straight to the
								// document.
								document.add(phrase);
							}
					 	}
						
						// Progress marks within one report: 0.5 after variables, 0.8 after
						// documents, 1.0 on return; RunArchiver sets 1.0 again after its loop.
						progress = 0.5D;
						
						if(sPDFHistory.equalsIgnoreCase("TRUE")) 
					 	{
							document.newPage();
							
							paragraph = new com.lowagie.text.Paragraph();

							font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 153));
							phrase = new com.lowagie.text.Phrase(chapterNr + ". " + getMessageForLanguage("Historia procesu", sLanguage) + "\n", font);
							chapterNr++;
							paragraph.add(phrase);

							font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
							phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Historia procesu zawiera poszczególne zadania posortowane według dat rozpoczęcia zadania", sLanguage) + ":\n", font);
							paragraph.add(phrase);

							paragraph.add("\n");

							paragraph.setKeepTogether(true);
							paragraph.setAlignment(com.lowagie.text.Paragraph.ALIGN_JUSTIFIED);
						
							// Without activities, the heading paragraph gets the no-activities
							// text appended and is added alone.
							if(activitiesForProcessId != null && activitiesForProcessId.size() > 0)
							{
								document.add(paragraph);

								font = new com.lowagie.text.Font(baseFont, 13, com.lowagie.text.Font.BOLD, new Color(255, 255, 255));

								int nrOfCells = 0;
								float[] widths = null;
								// Relative widths add up to 100 in both layouts; with ids, the
								// other columns narrow to make room for the id column.
								if(sPDFIds.equalsIgnoreCase("TRUE")) 
								{
									nrOfCells = 7;
									float[] help = {5, 17, 16, 17, 12, 16, 17};
									widths = help;
								}
								else
								{	
									nrOfCells = 6;
									float[] help = {5, 19, 19, 19, 19, 19};
									widths = help;
								}

								table = new com.lowagie.text.Table(nrOfCells);
								table.setBorderWidth(1);
								table.setWidth(100);
								table.setBorderColor(new Color(0, 0, 0));
								table.setAlignment(com.lowagie.text.Table.ALIGN_CENTER);
								table.setPadding(4);
								table.setCellsFitPage(true);
								table.setWidths(widths);

								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Nr", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);

								if(sPDFIds.equalsIgnoreCase("TRUE")) 
								{
									cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Identyfikator zadania", sLanguage), font));
									cell.setHeader(true);
									cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
									cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
									cell.setBackgroundColor(new Color(0, 0, 153));

									table.addCell(cell);
								}

								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Nazwa zadania", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);

								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Status", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);

								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Inicjator", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);

								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Data rozpoczęcia zadania", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);

								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Data zakończenia zadania", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);

								//Koniec naglowka tabeli
								table.endHeaders();

								font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
							 	
							 	String[] mainLabelsForActivity = {"taskName", "taskStateSelect", "taskUser", "taskStart", "taskFinish"};
							 	String[] mainLabelsValuesForActivity = new String[mainLabelsForActivity.length];
							 	
							 	//Sortowanie zadan wedlug daty rozpoczecia zadania, a przy rownych datach wedlug identyfikatora zadania
							 	ArrayList<AdvanceSearchResult> sortedActivitiesForProcessId = sortActivities(activitiesForProcessId, "taskStart");						 	
							 	
							 	// If sorting dropped entries or failed, the activities are printed
							 	// in their search order instead.
							 	if(sortedActivitiesForProcessId == null || sortedActivitiesForProcessId.size() < activitiesForProcessId.size())
							 	{
							 		sortedActivitiesForProcessId = new ArrayList<AdvanceSearchResult>();
							 		sortedActivitiesForProcessId = activitiesForProcessId;
							 	}
							 	
							 	// Row numbers count printed activities from 1; null entries are
							 	// skipped without using a number.
							 	int nrOfActivity = 0;
								
								for (AdvanceSearchResult oneActivity : sortedActivitiesForProcessId) 
								{
									if(oneActivity != null)
									{
										mainLabelsValuesForActivity = prepareValuesTableForMainLabels(oneActivity, mainLabelsForActivity);

										String activityId = oneActivity.getActivityId();
										if(activityId == null) activityId = "";

										nrOfActivity++;

										cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(String.valueOf(nrOfActivity), font));
										cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
										table.addCell(cell);

										if(sPDFIds.equalsIgnoreCase("TRUE")) 
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(activityId, font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}

										if(!Tools.isNullOrEmpty(mainLabelsValuesForActivity[0]))
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(mainLabelsValuesForActivity[0], font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase("N/A", font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}

										// Activity states go through the same translator as the
										// process state, with false instead of true as the last
										// argument.
										mainLabelsValuesForActivity[1] = CUFTools.getStatusNameForLanguage(mainLabelsValuesForActivity[1], sLanguage, false);

										if(!Tools.isNullOrEmpty(mainLabelsValuesForActivity[1]))
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(mainLabelsValuesForActivity[1], font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase("N/A", font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}

										// A user id is shown by real name; an empty value, which
										// prepareValuesTableForMainLabels gives when taskUser is
										// present but empty, is shown as System; a null falls to
										// N/A.
										if(!Tools.isNullOrEmpty(mainLabelsValuesForActivity[2]))
										{
											String userName = getRealNameForUserId(mainLabelsValuesForActivity[2]);

											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(userName, font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else if (mainLabelsValuesForActivity[2] != null && mainLabelsValuesForActivity[2].equalsIgnoreCase(""))
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase("System", font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase("N/A", font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}

										if(!Tools.isNullOrEmpty(mainLabelsValuesForActivity[3]))
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(mainLabelsValuesForActivity[3], font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase("N/A", font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}

										if(!Tools.isNullOrEmpty(mainLabelsValuesForActivity[4]))
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(mainLabelsValuesForActivity[4], font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase("N/A", font));
											cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
									}
								}
								document.add(table);
							}
							else
							{	
								paragraph.add("\n");

								font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
								phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Brak zadań w procesie", sLanguage), font);
								paragraph.add(phrase);

								document.add(paragraph);
							}
					 	}

						if(sPDFDocuments.equalsIgnoreCase("TRUE")) 
					 	{
							document.newPage();

							paragraph = new com.lowagie.text.Paragraph();

							font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 153));
							phrase = new com.lowagie.text.Phrase(chapterNr + ". " + getMessageForLanguage("Dokumenty procesu", sLanguage) + "\n", font);
							chapterNr++;
							paragraph.add(phrase);

							font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
							phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Dokumenty podpięte do procesu", sLanguage) + " " + sProcessName + getMessageForLanguage("", sLanguage) + ":", font);
							paragraph.add(phrase);

							paragraph.add("\n");

							paragraph.setKeepTogether(true);

							String DocIds = "";
							// DocIds is a comma-separated list of document ids held as a process
							// variable; empty entries are skipped.
							Object oDocIds = processContextMap.get("DocIds");
							if(oDocIds != null)
							{
								DocIds = oDocIds.toString();
							}

							if(!Tools.isNullOrEmpty(DocIds))
							{							
								document.add(paragraph);

								font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(255, 255, 255));

								// Six relative widths totalling 100.
								float[] widths = {17, 18, 17, 17, 14, 17};
								table = new com.lowagie.text.Table(6);
								table.setBorderWidth(1);
								table.setWidth(100);
								table.setBorderColor(new Color(0, 0, 0));
								table.setAlignment(com.lowagie.text.Table.ALIGN_CENTER);
								table.setPadding(4);
								table.setCellsFitPage(true);
								table.setWidths(widths);

								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Nazwa dokumentu", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);

								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Nazwa klasy dokumentów", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);
								
								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Opis dokumentu", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);
								
								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Data dodania dokumentu", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);
								
								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Rozmiar (bajty)", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);
								
								
								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Właściciel", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);
								
								table.endHeaders();

								String docIdsTable[] = DocIds.split(",");
								for(String oneDocId : docIdsTable)
								{	
									if(!Tools.isNullOrEmpty(oneDocId))
									{
										String fileIdForDocId = "";
										String classNameForDoc = "";
										
										// The class list is fetched again for each document id,
										// and each class is asked in list order for the newest
										// version of that id; the first class that answers fills
										// the class column. If none answers, the document gets no
										// row.
										ArrayList<DocClassTable> docClassesList = dbm.GetAllDocClasses();
										for(DocClassTable oneClass : docClassesList)
										{
											if(oneClass != null)
											{
												 classNameForDoc = oneClass.getDocClassName();
												 if(classNameForDoc != null )
												 {
													fileIdForDocId = ArchiveServices.GetNewestVersionDocFileId(classNameForDoc, oneDocId);
													if(!Tools.isNullOrEmpty(fileIdForDocId))
													{
														break;
													}	 
												 }
												 
											}
										}
									
										if(!Tools.isNullOrEmpty(fileIdForDocId))
										{
											FilesManager fm = new FilesManager();
											// File metadata fills the row; missing fields print
											// empty, and the uploader login is resolved to a real
											// name.
											Files fileForDoc = fm.GetFile(Long.valueOf(fileIdForDocId));
										
											if(fileForDoc != null)
											{
												String sFileDate = "";
												String sFileSize = "";
											
												String sFileName = fileForDoc.getOrg_name();
												
												String sFileClass = classNameForDoc;
												
												String sFileDesc = fileForDoc.getDescription();
												Date fileDate = fileForDoc.getDate();
												Long fileSize = fileForDoc.getSize();
												String sFileUploader = fileForDoc.getUploader();
											
												if(sFileName == null) sFileName = "";
												if(sFileClass == null) sFileClass = "";
												if(sFileDesc == null) sFileDesc = "";
												if(fileDate != null)
												{
													SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
													sFileDate = sdf.format(fileDate);
												}	
												if(fileSize != null) sFileSize = fileSize.toString();
												if(sFileUploader == null) sFileUploader = "";
											
												sFileUploader = getRealNameForUserId(sFileUploader);
											
												font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
											
												cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(sFileName, font));
												cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
												table.addCell(cell);
											
												cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(sFileClass, font));
												cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
												table.addCell(cell);
											
												cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(sFileDesc, font));
												cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
												table.addCell(cell);
											
												cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(sFileDate, font));
												cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
												table.addCell(cell);
												
												cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(sFileSize, font));
												cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
												table.addCell(cell);
												
												cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(sFileUploader, font));
												cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
												table.addCell(cell);											
											}									
										}	
									}
								}
							
								document.add(table);
							}
							else
							{	
								paragraph.add("\n");

								font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
								phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Brak dokumentów dołączonych do procesu", sLanguage), font);
								paragraph.add(phrase);

								document.add(paragraph);
							}						
					 	}	

						progress = 0.8D;
						
						if(sPDFComments.equalsIgnoreCase("TRUE")) 
					 	{
							document.newPage();
									 
							paragraph = new com.lowagie.text.Paragraph();

							font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 153));
							phrase = new com.lowagie.text.Phrase(chapterNr + ". " + getMessageForLanguage("Komentarze", sLanguage) + "\n", font);
							chapterNr++;
							paragraph.add(phrase);

							font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
							phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Komentarze wyświetlone w odwrotnej kolejności dodawania", sLanguage), font);
							paragraph.add(phrase);

							paragraph.add("\n");

							paragraph.setKeepTogether(true);

							// Comments come straight from the database by process id; sortComments
							// then orders them newest first.
							ArrayList<CommentsTable> commentsList = dbm.GetAllCommentsForProcess(sProcessId);
							
							if(commentsList != null && commentsList.size() > 0)
							{
								document.add(paragraph);

								font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(255, 255, 255));

								// Widths 25, 15 and 60 of 100 leave most room to the comment text.
								float[] widths = {25, 15, 60};
								table = new com.lowagie.text.Table(3);
								table.setBorderWidth(1);
								table.setWidth(100);
								table.setBorderColor(new Color(0, 0, 0));
								table.setAlignment(com.lowagie.text.Table.ALIGN_CENTER);
								table.setPadding(4);
								table.setCellsFitPage(true);
								table.setWidths(widths);

								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Użytkownik", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);
								
								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Data", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);

								cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(getMessageForLanguage("Komentarz", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(com.lowagie.text.Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));

								table.addCell(cell);

								table.endHeaders();

								font = new com.lowagie.text.Font(baseFont, 12, com.lowagie.text.Font.NORMAL, new Color(0, 0, 0));
								
								ArrayList<CommentsTable> sortedCommentsList = sortComments(commentsList);
							 	
							 	// Any loss in sorting, such as null entries or an exception, falls
							 	// back to the fetched order.
							 	if(sortedCommentsList == null || sortedCommentsList.size() < commentsList.size())
							 	{
							 		sortedCommentsList = new ArrayList<CommentsTable>();
							 		sortedCommentsList = commentsList;
							 	}
								
								for (CommentsTable oneCommentsTable : sortedCommentsList) 
								{	
									Long time = oneCommentsTable.getTimestamp();
									String userId = oneCommentsTable.getUserId();
								 	String comment =  oneCommentsTable.getComment();

								 	// A comment missing its time, user or text gets no row.
								 	if(time != null && userId != null && comment != null)
								 	{
								 		String userName = getRealNameForUserId(userId);

									 	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									 	
									 	// Timestamps are milliseconds since the epoch, formatted
									 	// as "yyyy-MM-dd HH:mm:ss".
									 	Date d = new Date(time);
									 	String date = sdf.format(d);

								 		cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(userName, font));
										cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
										table.addCell(cell);

										cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(date, font));
										cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
										table.addCell(cell);

										cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(comment, font));
										cell.setHorizontalAlignment(com.lowagie.text.Cell.ALIGN_LEFT);
										table.addCell(cell);								
								 	}
								}
							
								document.add(table);
							}
							else
							{	
								paragraph.add("\n");

								font = new com.lowagie.text.Font(baseFont, 14, com.lowagie.text.Font.BOLD, new Color(0, 0, 0));
								phrase = new com.lowagie.text.Phrase(getMessageForLanguage("Brak komentarzy w procesie", sLanguage), font);
								paragraph.add(phrase);

								document.add(paragraph);
							}						
					 	}			

						// Closing the document finishes the PDF, so the file is complete only
						// after this call.
						document.close();
					
						// A new File for the same path is returned; its name is processId.pdf,
						// never ERROR.
						file = new File(filesPath + "\\" + sProcessId + ".pdf");
					}
					else
					{
						log.debug("Proces o identyfikatorze " + sProcessId + " zostal juz zarchiwizowany");
					}
				}			
 		    }
		}
		catch (Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
			
			// Failure cleanup: the stream, if opened, is closed and the partial file deleted; the
			// returned File named ERROR tells RunArchiver to clear changeParam. An exception
			// before the stream opens leaves nothing to delete.
			if(pdfStream != null)
			{
				try {
					pdfStream.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				pdfFile.delete();
			}
			
			file = new File("ERROR");
		}
		
		// Set on every return, including the already-archived and error cases.
		progress = 1.0D;
		
		return file;	
	}
	
	
	/**
	 * Usuniecie zduplikowanych procesow (rozne rekordy z tym samym identyfikatorem procesu)
	 * @param processes - tablica z procesami
	 * @return tablica bez zduplikowanych procesow
	 */
	private ArrayList<AdvanceSearchResult> eliminateDuplicateProcesses(ArrayList<AdvanceSearchResult> processes)
	{
		// Keeps the first record of each process id, comparing ids ignoring case, in the original
		// order; later records with the same id are dropped. Records with a null or empty id are
		// never matched, so all of them are kept, while null records are dropped. Null or empty
		// input gives null, which RunArchiver treats as no processes.
		log.trace("************ eliminateDuplicateProcesses(ArrayList<AdvanceSearchResult>) ************");
		ArrayList<AdvanceSearchResult> newProcesses = null;
		
		try
		{
			if(processes != null && processes.size() > 0)
			{
				newProcesses = new ArrayList<AdvanceSearchResult>();
				
				for(AdvanceSearchResult asr : processes)
				{
					if(asr != null)
					{
						boolean bAdd = true;
						
						if(newProcesses.size() == 0)
						{
							newProcesses.add(asr);
						}
						else
						{
							String asrProcessId = asr.getProcessId();
							
							for(AdvanceSearchResult newASR : newProcesses)
							{
								if(newASR != null)
								{
									String newASRProcessId = newASR.getProcessId();
									if(!Tools.isNullOrEmpty(asrProcessId) && !Tools.isNullOrEmpty(newASRProcessId))
									{
										if(asrProcessId.equalsIgnoreCase(newASRProcessId))
										{
											bAdd = false;
											break;
										}
									}
								}
							}
							
							if(bAdd)
								newProcesses.add(asr);
						}
					}			
				}
			}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
		
		return newProcesses;
	}
	
	
	/**
	 * Sortowanie zadan procesu
	 * @param activitiesForProcessId
	 * @param label - nazwa daty, po ktorej obowiazuje sortowanie
	 * @return tablica z dzialaniami uporzadkowana wartoscia
	 */
	private ArrayList<AdvanceSearchResult> sortActivities(ArrayList<AdvanceSearchResult> activitiesForProcessId, String label)
	{		
		// Builds a new list by insertion: each activity goes before the first sorted entry that
		// starts later, or that starts at the same second with a larger numeric id prefix;
		// otherwise it goes to the end. Entries whose label value is empty on either side are not
		// compared and the scan moves on. An exception stops sorting and returns what was built so
		// far, which preparePdf detects by the shorter size.
		log.trace("************ sortActivities(ArrayList<AdvanceSearchResult>, label=" + label + ") ************");
		ArrayList<AdvanceSearchResult> sortedActivitiesForProcessId = new ArrayList<AdvanceSearchResult>();
	 	
	 	try
	 	{
		 	if(activitiesForProcessId != null && activitiesForProcessId.size() > 0)
		 	{
			 	for(AdvanceSearchResult advanceSearchResult : activitiesForProcessId)
			 	{
			 		if(advanceSearchResult != null)
			 		{
			 			if(sortedActivitiesForProcessId.size() == 0)
			 			{
			 				sortedActivitiesForProcessId.add(advanceSearchResult);
			 			}
			 			else
			 			{
			 				// Insertion sort by the label date in "yyyy-MM-dd HH:mm:ss" form: the
			 				// new activity goes in front of the first sorted one that starts after
			 				// it, or at the same time with a larger numeric id prefix before '_'.
			 				for(int counter = 0; sortedActivitiesForProcessId.size() >= counter; counter++)
			 				{
			 					if(counter == sortedActivitiesForProcessId.size())
			 					{
			 						sortedActivitiesForProcessId.add(advanceSearchResult);
			 						break;
			 					}
			 					
			 					ArrayList<AdvanceVariable> advanceVariableList = advanceSearchResult.getAlVariables();
			 					ArrayList<AdvanceVariable> advanceVariableListFromSorted = sortedActivitiesForProcessId.get(counter).getAlVariables();
		 		 			
			 					if(advanceVariableList != null && advanceVariableList.size() > 0 && advanceVariableListFromSorted != null && advanceVariableListFromSorted.size() > 0)
			 					{
			 						String oldListValue = "";			 			
			 						for(AdvanceVariable oneAdvanceVariable : advanceVariableList)
		 		 			 		{
			 							oldListValue = oneAdvanceVariable.getValue();
			 							String thisLabel = oneAdvanceVariable.getName();
			 							if(thisLabel != null)
			 							{
				 		 			 		if(thisLabel.equalsIgnoreCase(label)) 
				 		 			 		{
				 		 			 			break;
				 		 			 		}
			 							}
		 		 			 		}
			 						
			 						String newListValue = "";
			 						for(AdvanceVariable oneAdvanceVariableFromSorted : advanceVariableListFromSorted)
		 		 				 	{
			 							newListValue = oneAdvanceVariableFromSorted.getValue();
			 							String thisLabel = oneAdvanceVariableFromSorted.getName();
			 							if(thisLabel != null)
			 							{
				 		 			 		if(thisLabel.equalsIgnoreCase(label)) 
				 		 			 		{
				 		 			 			break;
				 		 			 		}
			 							}
		 		 				 	}
			 						
			 						if(!Tools.isNullOrEmpty(oldListValue) && !Tools.isNullOrEmpty(newListValue))
			 						{
			 							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 		 				
			 							Date oldListDate = sdf.parse(oldListValue);
			 							Date newListDate = sdf.parse(newListValue);
			 							
			 							if(oldListDate != null && newListDate != null)
			 							{
			 								// oldListDate belongs to the activity being inserted
			 								// and newListDate to the sorted entry at counter;
			 								// inserting when the new one is earlier gives
			 								// ascending start order. Example: 09:30:00 goes before
			 								// an entry at 10:00:00 on the same day.
			 								if(oldListDate.before(newListDate))
			 								{
			 									sortedActivitiesForProcessId.add(counter, advanceSearchResult);
			 									break;
			 								}
			 								else if(oldListDate.equals(newListDate))
			 								{
			 									//Dodatkowe sprawdzenie kolejnosci przez porownanie identyfikatorow zadan
			 									String oldActivityId = advanceSearchResult.getActivityId();
			 									String newActivityId = sortedActivitiesForProcessId.get(counter).getActivityId();
			 									
			 									if(!Tools.isNullOrEmpty(oldActivityId) && !Tools.isNullOrEmpty(newActivityId))
			 									{
			 										// The id prefix before the first '_' is compared as
			 										// a number, so "7_..." goes before "12_...", unlike
			 										// a text comparison; a non-numeric prefix throws and
			 										// ends the sort.
			 										int intOldActivityId = Integer.valueOf(oldActivityId.split("_")[0]);
			 										int intNewActivityId = Integer.valueOf(newActivityId.split("_")[0]);
				 									
			 										if(intOldActivityId < intNewActivityId)
			 										{
			 											sortedActivitiesForProcessId.add(counter, advanceSearchResult);
			 											break;
			 										}
			 									}
			 								}
			 							}
			 						}
			 					}
			 				}
			 			}
			 		}
			 	}
		 	}
	 	}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
	 	
	 	return sortedActivitiesForProcessId;
	}
	
	
	/**
	 * Pobranie wartosci wybranego pola z AdvanceSearchResult
	 * @param advanceSearchResult
	 * @param searchedLabel - poszukiwana etykieta
	 * @param typeOfLabel - typ etykiety
	 * @return wartosc pola
	 */
	private String getValueFromAdvancedSearchResult(AdvanceSearchResult advanceSearchResult, String searchedLabel, String typeOfLabel)
	{
		// Returns the value of the first variable whose label matches searchedLabel ignoring case,
		// matching on the view name when typeOfLabel is viewname and on the plain name otherwise.
		// No match, a null variable list or a null typeOfLabel gives an empty string, the last two
		// through the catch.
		log.trace("************ getValueFromAdvancedSearchResult(AdvanceSearchResult, searchedLabel=" + searchedLabel + ", typeOfLabel=" + typeOfLabel + ") ************");
		String value = "";
		
		try
		{		
			ArrayList<AdvanceVariable> advanceVariableList = advanceSearchResult.getAlVariables();
			
			for(AdvanceVariable oneAdvanceVariable : advanceVariableList)
			{
				if(typeOfLabel.equalsIgnoreCase("viewname"))
				{
					String label = oneAdvanceVariable.getViewname();

					if(label != null && label.equalsIgnoreCase(searchedLabel)) 
					{
						value = oneAdvanceVariable.getValue();
						break;
					}
				}
				else
				{
					String label = oneAdvanceVariable.getName();

					if(label != null && label.equalsIgnoreCase(searchedLabel)) 
					{
						value = oneAdvanceVariable.getValue();
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
		
		return value;
	}
	
	
	/**
	 * Pobranie dzialan dla procesu o otrzymanym identyfikatorze, dla listy pobranych wczesniej z bazy wszystkich procesow spelniajacch parametry zadania zaplanowanego
	 * @param activities - pobrane z bazy wszystkie dzialania wszystkich procesów
	 * @param processId - identyfikator procesu
	 * @return tablica zadan procesu o otrzymanym identyfikatorze
	 */
	private ArrayList<AdvanceSearchResult> getActivitiesForProcessId(ArrayList<AdvanceSearchResult> activities, String processId)
	{
		// Filters activity search results down to one process. Returns null when the input is
		// empty or the process id is empty, which preparePdf prints as a process with no
		// activities. Example: process id 12 matches activity id 5_12_a but not 5_123_a.
		log.trace("************ getActivitiesForProcessId(ArrayList<AdvanceSearchResult>, processId=" + processId + ") ************");
		ArrayList<AdvanceSearchResult> activitiesForProcessId = null;
		
		try
		{
			if(activities != null && activities.size() > 0 && !Tools.isNullOrEmpty(processId))
			{
				activitiesForProcessId = new ArrayList<AdvanceSearchResult>();
				
				for (AdvanceSearchResult oneActivity : activities) 
				{
					if(oneActivity != null)
					{
						String activityId = oneActivity.getActivityId();
						// Activities are matched when their id holds the process id between '_'
						// separators, and duplicate activity ids, compared ignoring case, are added only once.
						if((!Tools.isNullOrEmpty(activityId)) && ("_" + activityId + "_").contains("_" + processId + "_"))
						{
							boolean addOrNot = true;
							for(AdvanceSearchResult asr : activitiesForProcessId)
							{
								String onListActivityId = asr.getActivityId();
								if((!Tools.isNullOrEmpty(onListActivityId)) && onListActivityId.equalsIgnoreCase(activityId))
								{
									addOrNot = false;
									break;
								}
							}
							
							if(addOrNot) activitiesForProcessId.add(oneActivity);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}			
		
		return activitiesForProcessId;
	}
	
	
	/**
	 * Przygotowanie tabeli wartosci zmiennych procesu dla zmiennych z tablicy mainLabelsForProcess
	 * @param advanceSearchResult
	 * @param mainLabelsTable - tablica z nazwami zmiennych
	 * @return tablica wartosci zmiennych z mainLabelsTable
	 */
	private String[] prepareValuesTableForMainLabels(AdvanceSearchResult advanceSearchResult, String[] mainLabelsTable)
	{		
		// Returns one value per requested label in the same order: the value of a matching
		// variable name ignoring case, empty when that value is empty, N/A when no variable
		// matches or the result has no variables. Every matching variable is visited, so with
		// duplicates the last one wins. Null or empty labels give null, and a null result object
		// ends in the catch with the array still holding nulls.
		log.trace("************ prepareValuesTableForMainLabels(AdvanceSearchResult, String[]) ************");
		String[] mainLabelsValuesTable = null;
	 	
	 	try
	 	{		
		 	if(mainLabelsTable != null && mainLabelsTable.length > 0)
		 	{
		 		mainLabelsValuesTable = new String[mainLabelsTable.length];
		 	
			 	ArrayList<AdvanceVariable> advanceVariableList = advanceSearchResult.getAlVariables();
			 	
			 	if(advanceVariableList != null && advanceVariableList.size() > 0)
			 	{	
				 	for(int j = 0; j < mainLabelsTable.length; j++)
				 	{
				 		boolean labelFound = false;
				 		
				 		for(AdvanceVariable oneAdvanceVariable : advanceVariableList)
			 		 	{
			 		 		String label = oneAdvanceVariable.getName();
			 		 		if(label != null)
			 		 		{
				 		 		if(mainLabelsTable[j].equalsIgnoreCase(label)) 
				 		 		{
				 		 			String valueOfLabel = oneAdvanceVariable.getValue();
				 		 			if(!Tools.isNullOrEmpty(valueOfLabel))
				 				 	{
						 		 		mainLabelsValuesTable[j] = valueOfLabel;
				 				 	}
				 		 			else
				 		 			{
				 		 				mainLabelsValuesTable[j] = "";
				 		 			}
				 		 			
				 		 			labelFound = true;
				 		 		}
			 		 		}
			 		 	}
					 
				 		if(!labelFound)
				 		{
				 			mainLabelsValuesTable[j] = "N/A";
				 		}	
				 	}
			 	}
			 	else
			 	{
			 		for(int j = 0; j < mainLabelsTable.length; j++)
			 		{
			 			mainLabelsValuesTable[j] = "N/A";
			 		}
			 	}
		 	}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
	
		return mainLabelsValuesTable;
	} 
	
	
	/**
	 * Sprawdza ewenualnie wystepowanie zduplikowanych zmiennych - taki sam tekst ViewName
	 * @param mAllProcVar - mapa zmiennych procesu
	 * @param oneOtherIndex - nazwa zmiennej
	 * @param forBrackets - wartosc ktora powinna zostac wpisana w nawiasy
	 * @return <code>oneOtherIndex</code> z kopia zmiennej <code>forBrackets</code>
	 */
	private String checkDuplicateVarViewName(Map<String, Object> mAllProcVar, String oneOtherIndex, String forBrackets)
	{
		// Counts the map values equal to oneOtherIndex, case-sensitive; once the count passes one
		// it appends " (" + forBrackets + ")" and stops. A unique, unknown or null name, or an
		// empty map, returns oneOtherIndex unchanged. Example: two variables named Amount with x1
		// passed give "Amount (x1)". Index creation and prepareConfigurationMap both call it, so
		// their type keys agree.
		log.trace("************ checkDuplicateVarViewName(Map<String, Object>, oneOtherIndex=" + oneOtherIndex + ", forBrackets=" + forBrackets + ") ************");
		
		try
		{	
			if(mAllProcVar != null && mAllProcVar.size() > 0)
			{
				int howManyCopies = 0;
				Iterator<String> k = mAllProcVar.keySet().iterator();
			
				while(k.hasNext())
				{
					String key = k.next();
					Object value = mAllProcVar.get(key);
					String name = "";
				
					if(value != null)
					{
						name = value.toString();
					
						if(oneOtherIndex != null)
						{
							if(oneOtherIndex.equals(name)) howManyCopies++;
						}
					}
				
					if(howManyCopies > 1)
					{
						//Do nazwy zmiennej dodawany jest podany parametr w nawiasach
						oneOtherIndex = oneOtherIndex + " (" + forBrackets + ")";
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
		 
		return oneOtherIndex;
	}
	
	
	/**
	 * Sortowanie tablicy tekstu
	 * @param sIndiciesTable - tablica z indeksami
	 * @return <code>sortedIndicies</code> posortowana alfabetycznie tablica sIndiciesTable
	 */
	private String[] sortOtherIndiciesTable(String[] sIndiciesTable)
	{
		// Insertion sort ignoring case: each entry goes before the first kept entry that compares
		// greater, so equal entries keep input order. Example: b, A, c becomes A, b, c. Null or
		// empty input, or an exception, gives null.
		log.trace("************ sortOtherIndiciesTable(String[]) ************");
		String[] sortedIndicies = null;
		
		try
		{
			if(sIndiciesTable != null && sIndiciesTable.length > 0)
			{
				List<String> helpList = new ArrayList<String>();
				
				for (String oneIndex : sIndiciesTable) 
				{
					if(helpList.size() != 0)
					{
						for(int counter = 0; helpList.size() >= counter; counter++)
						{
							if(counter == helpList.size())
							{
								helpList.add(oneIndex);
								break;
							}
							
							String listValue = helpList.get(counter);
							
							if(listValue != null)
							{							
								if(oneIndex.compareToIgnoreCase(listValue) < 0)
								{
									helpList.add(counter, oneIndex);
									break;
								}
							}
						}
					}
					else
					{
						helpList.add(oneIndex);
					}
				}
				
				sortedIndicies = new String[helpList.size()];
				
				for(int i = 0; i < helpList.size(); i++)
				{
					sortedIndicies[i] = helpList.get(i);
				}
			}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
		
		return sortedIndicies;
	}
	
	
	/**
	 * Sortowanie komentarzy od najpozniej dodanego
	 * @param commentsList - lista komentarzy procesu
	 * @return <code>sortedCommentsList</code> lista komentarzy posortowana malejaco wedlug czasu dodania
	 */
	private ArrayList<CommentsTable> sortComments(ArrayList<CommentsTable> commentsList)
	{	
		// Newest first: each comment goes before the first kept comment with an earlier timestamp,
		// so equal timestamps keep fetch order, and a comment without a timestamp is appended at
		// the end when inserted. Null comments are dropped, and a null list gives an empty list.
		log.trace("************ sortComments(ArrayList<CommentsTable>) ************");
		ArrayList<CommentsTable> sortedCommentsList = new ArrayList<CommentsTable>();
	 	
	 	try
	 	{
		 	if(commentsList != null)
		 	{
			 	for(CommentsTable oneCommentTable : commentsList)
			 	{
			 		if(oneCommentTable != null)
			 		{
			 			if(sortedCommentsList.size() == 0)
			 			{
			 				sortedCommentsList.add(oneCommentTable);
			 			}
			 			else
			 			{
			 				for(int counter = 0; sortedCommentsList.size() >= counter; counter++)
			 				{
			 					if(counter == sortedCommentsList.size())
			 					{
			 						sortedCommentsList.add(oneCommentTable);
			 						break;
			 					}
			 					
			 					Long oldListValue = oneCommentTable.getTimestamp();
			 					Long newListValue = sortedCommentsList.get(counter).getTimestamp();
			 					
			 					if(oldListValue != null && newListValue != null)
			 					{	
			 						Timestamp oldListDate = new Timestamp(oldListValue);
				 					Timestamp newListDate = new Timestamp(newListValue);
				 					
				 					if(oldListDate != null && newListDate != null)
				 					{
				 						if(oldListDate.after(newListDate))
				 						{
				 							sortedCommentsList.add(counter, oneCommentTable);
				 							break;
				 						}
				 					}
			 					}
			 				}
			 			}
			 		}
			 	}
		 	}
	 	}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
		
		return sortedCommentsList;
	}

	
	/**
	 * Zwrocenie napisu tekstowego dla akceptowanego jezyka w zadaniu zaplanowanym
	 * @param sMessage - tekst, dla którego bedzie szukane tlumaczenie
	 * @param sLanguage - jezyk; dla "ENG" zwracane jest tlumaczenie angielskie
	 * @return <code>sMessage</code> w tlumaczeniu lub bez zmian, gdy brak tlumaczenia
	 */
	private String getMessageForLanguage(String sMessage, String sLanguage)
	{
		// Translates fixed Polish labels to English only when sLanguage is ENG in any letter case;
		// every other language, and any label not listed, returns the text unchanged. The empty
		// message maps to " process" under ENG, which callers append after a name so that
		// "Informations about" + " " + name + " process" reads as one phrase.
		log.trace("************ getMessageForLanguage(sMessage=" + sMessage + ", sLanguage=" + sLanguage + ") ************");
		
		try
		{
			// A null language returns the message as given, and a null message becomes empty.
			if(sMessage == null || sLanguage == null)
			{
				if(sMessage == null) sMessage = "";
				return sMessage;
			}
			else
			{
				if(sLanguage.equalsIgnoreCase("ENG"))
				{
					if(sMessage.equalsIgnoreCase("Identyfikator definicji procesu")) sMessage = "Process definition ID";
					else if(sMessage.equalsIgnoreCase("Typ procesu")) sMessage = "Process type";
					else if(sMessage.equalsIgnoreCase("Identyfikator procesu")) sMessage = "Process ID";
					else if(sMessage.equalsIgnoreCase("Nazwa procesu")) sMessage = "Process name";
					else if(sMessage.equalsIgnoreCase("Opis procesu")) sMessage = "Process description";
					else if(sMessage.equalsIgnoreCase("Inicjator procesu")) sMessage = "Process initiator";
					else if(sMessage.equalsIgnoreCase("Status procesu")) sMessage = "Process state";
					else if(sMessage.equalsIgnoreCase("Data rozpoczęcia procesu")) sMessage = "Process start date";
					else if(sMessage.equalsIgnoreCase("Data zakończenia procesu")) sMessage = "Process finish date";
					else if(sMessage.equalsIgnoreCase("Czas rozpoczęcia procesu")) sMessage = "Process start time";
					else if(sMessage.equalsIgnoreCase("Czas zakończenia procesu")) sMessage = "Process stop time";
					else if(sMessage.equalsIgnoreCase("Data archiwizacji")) sMessage = "Date of archive";
					else if(sMessage.equalsIgnoreCase("Tabele zmiennych procesu")) sMessage = "Process variables tables";
					else if(sMessage.equalsIgnoreCase("Tabele dynamiczne")) sMessage = "Dynamic tables";
					else if(sMessage.equalsIgnoreCase("Pusta tabela")) sMessage = "Empty table";
					else if(sMessage.equalsIgnoreCase("Brak zmiennych poza tabelami dynamicznymi")) sMessage = "No variables outside dynamic tables";
					else if(sMessage.equalsIgnoreCase("Zmienne nietabelaryczne")) sMessage = "Non dynamic table variables";
					else if(sMessage.equalsIgnoreCase("Informacje o procesie")) sMessage = "Informations about";
					else if(sMessage.equalsIgnoreCase("")) sMessage = " process"; 
					else if(sMessage.equalsIgnoreCase("Dane ogólne procesu")) sMessage = "General process data";
					else if(sMessage.equalsIgnoreCase("Nazwa zmiennej procesu")) sMessage = "Process variable name";
					else if(sMessage.equalsIgnoreCase("Identyfikator zmiennej procesu")) sMessage = "Process variable ID";
					else if(sMessage.equalsIgnoreCase("Wartość zmiennej procesu")) sMessage = "Process variable value";
					else if(sMessage.equalsIgnoreCase("Brak zmiennych procesu")) sMessage = "There are no process variables";
					else if(sMessage.equalsIgnoreCase("Historia procesu")) sMessage = "Process history";
					else if(sMessage.equalsIgnoreCase("Historia procesu zawiera poszczególne zadania posortowane według dat rozpoczęcia zadania")) sMessage = "Process history contains individual activities sorted by activity start date";
					else if(sMessage.equalsIgnoreCase("Nr")) sMessage = "No";
					else if(sMessage.equalsIgnoreCase("Identyfikator zadania")) sMessage = "Activity ID";
					else if(sMessage.equalsIgnoreCase("Nazwa zadania")) sMessage = "Activity name";
					else if(sMessage.equalsIgnoreCase("Status")) sMessage = "State";
					else if(sMessage.equalsIgnoreCase("Inicjator")) sMessage = "Initiator";
					else if(sMessage.equalsIgnoreCase("Data rozpoczęcia zadania")) sMessage = "Activity start date";
					else if(sMessage.equalsIgnoreCase("Data zakończenia zadania")) sMessage = "Activity finish date";
					else if(sMessage.equalsIgnoreCase("Brak zadań w procesie")) sMessage = "There are no activities in process";
					else if(sMessage.equalsIgnoreCase("Dokumenty procesu")) sMessage = "Process documents";
					else if(sMessage.equalsIgnoreCase("Dokumenty podpięte do procesu")) sMessage = "Documents attached to";
					else if(sMessage.equalsIgnoreCase("Nazwa dokumentu")) sMessage = "Document name";
					else if(sMessage.equalsIgnoreCase("Nazwa klasy dokumentów")) sMessage = "Document class name";
					else if(sMessage.equalsIgnoreCase("Opis dokumentu")) sMessage = "Document description";
					else if(sMessage.equalsIgnoreCase("Data dodania dokumentu")) sMessage = "Document attach date";
					else if(sMessage.equalsIgnoreCase("Rozmiar (bajty)")) sMessage = "Size (bytes)";
					else if(sMessage.equalsIgnoreCase("Właściciel")) sMessage = "Owner";
					else if(sMessage.equalsIgnoreCase("Brak dokumentów dołączonych do procesu")) sMessage = "There are no documents attached to process";
					else if(sMessage.equalsIgnoreCase("Komentarze")) sMessage = "Comments";
					else if(sMessage.equalsIgnoreCase("Komentarze wyświetlone w odwrotnej kolejności dodawania")) sMessage = "Comments are listed in reverse order of addition";
					else if(sMessage.equalsIgnoreCase("Użytkownik")) sMessage = "User";
					else if(sMessage.equalsIgnoreCase("Data")) sMessage = "Date";
					else if(sMessage.equalsIgnoreCase("Komentarz")) sMessage = "Comment";
					else if(sMessage.equalsIgnoreCase("Brak komentarzy w procesie")) sMessage = "There are no comments in process";
					else if(sMessage.equalsIgnoreCase("Archiwum procesów")) sMessage = "Archive of";
				}
			}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
		
		return sMessage;
	}
	
	
	/**
	 * Pobranie rzeczywistej nazwy uzytkownika o identyfikatorze userId
	 * @param userId - identyfikatora uzytkownika
	 * @return <code>userName</code> rzeczywista nazwa uzytkownika
	 */
	private String getRealNameForUserId (String userId)
	{
		// Joins first and last name from Shark's user administration with one space, uses
		// whichever exists when the other is null, and falls back to the id followed by " (login)"
		// when both are missing or empty. An empty id returns an empty string. The user
		// administration is fetched before the try, so a failure there reaches the caller.
		log.trace("************ getRealNameForUserId(userId=" + userId + ") ************");
		String userName = "";
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		try
		{
			if(!Tools.isNullOrEmpty(userId))
			{
				String userFirstName = uga.getUserFirstName(userId);
				String userLastName = uga.getUserLastName(userId);
				 
				if(userFirstName != null) userName = userFirstName;
				if(userLastName != null)
				{
				 	if(!userName.equalsIgnoreCase(""))
				 	{
				 		userName += (" " + userLastName);
				 	}
				 	else
				 	{
				 		userName = userLastName;
				 	}
				}
				
				 if(Tools.isNullOrEmpty(userName))
				 {
					 userName = userId + " (login)";
				 }
			}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
		
		return userName;
	}
	
	
	
	/**
	 * Pobranie nazwy zmiennej procesu
	 * @param mAllProcVar - mapa wszystkich zmiennych procesu
	 * @param sID - identyfikator otrzymanej zmiennej
	 * @return <code>sName</code> - nazwa otrzymanej zmiennej
	 */
	private String getVarNameForVarId(Map<String, Object> mAllProcVar, String sID)
	{
		// Finds the display name for a variable id by scanning keys ignoring case, so it also
		// matches an id differing in case from the map key. Returns null when nothing matches, and
		// checkDuplicateVarViewName passes that null through.
		log.trace("************ getVarNameForVarId(Map<String, Object>, sID=" + sID + ") ************");
		String sName = null;
		
		try
		{
			if(mAllProcVar != null && mAllProcVar.size() > 0 && !Tools.isNullOrEmpty(sID))
			{
				Iterator<String> iter = mAllProcVar.keySet().iterator();
				while (iter.hasNext()) 
				{
					String id = iter.next();
					Object oName = mAllProcVar.get(id);
					
					if(id.equalsIgnoreCase(sID) && oName != null)
					{
						sName = oName.toString();
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
		
		return sName;
	}

	
	/**
	 * Zwraca typ zmiennej z definicji procesu zadania zaplanowanego 
	 * @param wp - definicja procesu
	 * @param sID - identyfikator sprawdzanej zmiennej
	 * @param bIsVariableSet - czy jest to zmienna tabelaryczna z mapy dynamicznych zmiennych (wszystko potraktowane jako tekst)
	 * @return <code>sType</code> - typ indeksu dla zmiennej (string, date, float lub integer)
	 */
	private String getVarTypeForVarId(WorkflowProcess wp, String sID, boolean bIsVariableSet)
	{
		// Maps a definition data field to one of four index types. The basic XPDL type is the
		// start; a variable-set field is forced to STRING, otherwise a SUBTYPE extended attribute
		// replaces it. A type containing DATE becomes date, one containing AMOUNT becomes float,
		// and anything outside string, date, float and integer becomes string. Example: SUBTYPE
		// AMOUNT gives float, basic BOOLEAN gives string. An unknown field gives null, which index
		// creation treats as string.
		log.trace("************ getVarTypeForVarId(WorkflowProcess, sID=" + sID + ", bIsVariableSet=" + String.valueOf(bIsVariableSet) + ") ************");
		String sType = null;
		
		try
		{
			if(wp != null && sID != null)
			{
	            DataField dataField = wp.getDataField(sID);
	            if(dataField != null)
	            {
	            	DataType dataType = dataField.getDataType();
	            	if(dataType != null)
	            	{
	            		sType = dataType.getDataTypes().getBasicType().getType();
	            	}
	            	
	            	if(bIsVariableSet)
	            	{
	            		sType = "STRING";
	            	}
	            	else
	            	{
	            		ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
		            	if(extAttrs != null)
		            	{
		            		ExtendedAttribute oneExtAttr = extAttrs.getFirstExtendedAttributeForName("SUBTYPE");
		            		if(oneExtAttr != null)
		            		{
		            			String subType = oneExtAttr.getVValue();
		            		
		            			if(subType != null)
		            			{
		            				sType = subType;
		            			}
		            		}
		            	}
	            	}
	            }
			}
			
			if(sType != null)
			{
				if(sType.contains("DATE") || sType.contains("date"))
				{
					sType = "DATE";
				}
				
				if(sType.contains("AMOUNT") || sType.contains("amount"))
				{
					sType = "FLOAT";
				}
				
				sType = sType.toLowerCase();
			
				if(!sType.equalsIgnoreCase("string") && !sType.equalsIgnoreCase("date") && !sType.equalsIgnoreCase("float") && !sType.equalsIgnoreCase("integer"))
				{
					sType = "string";
				}
			}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
		
		return sType;
	}
	
	
	/**
	 * Pobiera mapę konfiguracji zgodnie z przekazanym identyfikatorem procesu 
	 * @param wp
	 * @param sProcDefId
	 * @param mAllProcVar - mapa wszystkich zmiennych procesu
	 * @return mapa konfiguracji zgodna z indentyfikatorem procesu
	 */
	private Map<String, Map<String, String>> prepareConfigurationMap(WorkflowProcess wp, String sProcDefId, Map<String, Object> mAllProcVar)
	{
		// Builds the map behind extra index types and the PDF variable section from the extended
		// attributes of every activity of the definition. Keys: indeciestypes (display name to
		// index type), variabletoprocess (order "1", "2", ... to variable id, for plain rows) and
		// variableset1, variableset2, ... (order to id, one map per dynamic table). Numbering
		// follows the activity map's iteration order. A null activity map gives an empty result,
		// so RunArchiver falls back to string types and preparePdf prints the no-variables text.
		log.trace("************ prepareConfigurationMap(WorkflowProcess, sProcDefId=" + sProcDefId + ", Map<String, Object>) ************");
		Map<String, Map<String, String>> configurationMap = new HashMap<String, Map<String, String>>();
 		
		try
		{
			ProcessData processData = new ProcessData();
			ActivityData activityData = new ActivityData();
			
			HashMap<String, String> activityIdAndNameMap = processData.GetProcessActivitiesDefIdsDefNamesPairs(sProcDefId);
			if(activityIdAndNameMap != null)
			{
		 		Iterator<String> iter = activityIdAndNameMap.keySet().iterator();
		 	 	
		 		Map<String, String> indeciesTypesMap = new HashMap<String, String>();
		 		configurationMap.put("indeciestypes", indeciesTypesMap);
		 		
		 		Map<String, String> variableToProcessMap = new HashMap<String, String>();
		 		configurationMap.put("variabletoprocess", variableToProcessMap);
		 		
		 		int counterForDynamicTables = 1;
		 		int counterForVariableToProcess = 1;
		 		
		 		while (iter.hasNext()) 
		 	 	{
		 			String id = iter.next();
		 			String name = activityIdAndNameMap.get(id);
		 			
		 			ExtendedAttributes extAttrs = null;
		 			
		 			try
		 			{
		 				// An activity whose attributes cannot be read is logged and skipped, so
		 				// the rest of the definition still counts.
		 				extAttrs = activityData.GetActivityExtendedAttributesByActivityName(sProcDefId, name);
		 			}
		 			catch(Exception e)
		 			{
		 				log.error(e.getMessage());
		 			}
		 			
		 			if(extAttrs != null)
		 			{	
		 				for(int i = 0; i < extAttrs.size(); i++)
		 				{
		 					ExtendedAttribute oneExtAttr = (ExtendedAttribute) extAttrs.get(i);
		 					if(oneExtAttr != null)
		 					{	
		 						String attrName = oneExtAttr.getName();
		 						String attrValue = oneExtAttr.getVValue(); 
							
		 						// VARIABLE_SET and VARIABLE_SET_VIEW hold one variable id per
		 						// line; each listed variable gets a string index type and a column
		 						// in one dynamic table. Empty lines and lines containing DT_ are
		 						// skipped.
		 						if(attrName.equalsIgnoreCase("VARIABLE_SET") || attrName.equalsIgnoreCase("VARIABLE_SET_VIEW"))
		 						{
		 							Map<String, String> variableSetMap = new HashMap<String, String>();
		 							int nrOfVar = 1;
		 							
		 							String[] enterSplit = attrValue.split("\n", -1);
		 							
			 						for(String oneEnter : enterSplit)
			 						{
			 							if(!Tools.isNullOrEmpty(oneEnter) && !oneEnter.contains("DT_"))
			 							{
			 								String sType = "string";
			 								
			 								String variableName = getVarNameForVarId(mAllProcVar, oneEnter);
			 								variableName = checkDuplicateVarViewName(mAllProcVar, variableName, oneEnter);
			 								
			 								if (variableName != null)
			 								{
			 									// The first type recorded for a name is kept, so a
			 									// name typed here as string keeps that type even if
			 									// a VariableToProcess attribute later names it.
			 									if(configurationMap.get("indeciestypes").get(variableName) == null)
			 									indeciesTypesMap.put(variableName, sType);
			 								}
			 								
			 								if(!Tools.isNullOrEmpty(attrValue))
			 								{
			 									variableSetMap.put(String.valueOf(nrOfVar), oneEnter);
			 									nrOfVar++;
			 								}
			 							}
			 						}
			 						
			 						if(variableSetMap != null && variableSetMap.size() > 0)
								 	{	
			 							boolean bAdd = true;
			 							
			 							Iterator<String> variableSetMapIter = variableSetMap.keySet().iterator();
			 							
			 							// configurationMap.size() - 2 is the number of tables so
			 							// far, because the map also holds indeciestypes and
			 							// variabletoprocess. A new table matching an earlier one,
			 							// same size and the same id at each order key ignoring
			 							// case, is not added; example: two activities both listing
			 							// a, b give only variableset1.
			 							for(int j = 1; j <= (configurationMap.size() - 2); j++)
									 	{
			 								Map<String, String> helpMap = configurationMap.get("variableset" + String.valueOf(j));
									 		
									 		if(helpMap != null && helpMap.size() == variableSetMap.size())
									 		{
									 			int identityCounter = 0;
									 			// The iterator is restarted for each table of the
									 			// same size, so every such table is compared against
									 			// all keys.
									 			variableSetMapIter = variableSetMap.keySet().iterator();
									 			while (variableSetMapIter.hasNext()) 
									 			{
									 				String key = variableSetMapIter.next();
									 				
									 				String valueFromHelpMap = helpMap.get(key);
									 				String valueFromVariableSetMap = variableSetMap.get(key);
									 				
									 				if(valueFromHelpMap == null) 
									 				{
									 					break;
									 				}
									 				else
									 				{
									 					if(valueFromVariableSetMap.equalsIgnoreCase(valueFromHelpMap))
									 					{
									 						identityCounter++;
									 					}
									 				}
									 			}
									 			
									 			if(identityCounter == variableSetMap.size())
									 			{
									 				bAdd = false;
									 			}
									 		}
									 		
				 							if(!bAdd) break;
									 	}
			 							
			 							if(bAdd)
			 							{
			 								configurationMap.put("variableset" + String.valueOf(counterForDynamicTables), variableSetMap);
			 								counterForDynamicTables++;
			 							}
								 	}
		 						}
		 						else if (attrName.equalsIgnoreCase("VariableToProcess_VIEW") || attrName.equalsIgnoreCase("VariableToProcess_UPDATE"))
		 						{
		 							// VariableToProcess_VIEW and _UPDATE name a single variable
		 							// id; it gets a type from the definition and joins the plain
		 							// rows once, ids compared ignoring case.
		 							String sType = getVarTypeForVarId(wp, attrValue, false);
									 	
		 							String variableName = getVarNameForVarId(mAllProcVar, attrValue);
		 							
		 							variableName = checkDuplicateVarViewName(mAllProcVar, variableName, attrValue);
		 							
		 							if (variableName != null)
		 							{
		 								if(configurationMap.get("indeciestypes").get(variableName) == null)
		 								indeciesTypesMap.put(variableName, sType);
		 							}
		 							
		 							if(!Tools.isNullOrEmpty(attrValue))
		 							{
		 								boolean bAdd = true;
		 								
		 								for(int j = 1; j < counterForVariableToProcess; j++)
									 	{
		 									String oldValue = configurationMap.get("variabletoprocess").get(String.valueOf(j));
		
									 		if(!Tools.isNullOrEmpty(oldValue) && oldValue.equalsIgnoreCase(attrValue))
									 		{
									 			bAdd = false;
									 			break;
									 		}
									 	}
							 							
				 						if(bAdd)
										{
										 	variableToProcessMap.put(String.valueOf(counterForVariableToProcess), attrValue);
											counterForVariableToProcess++;
				 						}
		 							}
		 						}
		 					}
		 				}
		 			}
		 		}
		 	 	
		 		//Zmienne procesu nieuzyte w zadnym zadaniu
	 			Iterator<String> nonActivityVarIDsIter = mAllProcVar.keySet().iterator();
	 		
	 			// Every process variable not yet a plain row or inside a table is appended as a
	 			// plain row, so the PDF lists all variables even when no activity names them;
	 			// these rows get no entry in indeciestypes.
	 			while(nonActivityVarIDsIter.hasNext())
		 		{
	 				String attrValue = nonActivityVarIDsIter.next();
	 			
	 				if(!Tools.isNullOrEmpty(attrValue))
	 				{
	 					boolean bAdd = true;
	 				
	 					for(int j = 1; j < counterForVariableToProcess; j++)
				 		{
	 						String oldValue = configurationMap.get("variabletoprocess").get(String.valueOf(j));

				 			if(!Tools.isNullOrEmpty(oldValue) && oldValue.equalsIgnoreCase(attrValue))
				 			{
				 				bAdd = false;
				 				break;
				 			}
				 		}
		 	
	 		 			if(bAdd)
						{	
	 		 				boolean bBreak = false;
	 		 			
	 		 				// Counts tables the same way as above; the search stops at the first
	 		 				// table that contains the id.
	 		 				for(int j = 1; j <= (configurationMap.size() - 2); j++)
					 		{
	 		 					Map<String, String> helpMap = configurationMap.get("variableset" + String.valueOf(j));
							 		
	 		 					if(helpMap != null)
	 		 					{
	 		 						Iterator<String> helpMapIter = helpMap.keySet().iterator();
	 		 					
	 		 						while(helpMapIter.hasNext())
	 		 						{
	 		 							String oldID = helpMapIter.next();
	 		 							String oldValue = helpMap.get(String.valueOf(oldID));
	 		 						
	 		 							if(!Tools.isNullOrEmpty(oldValue) && oldValue.equalsIgnoreCase(attrValue))
	 		 							{
	 		 								bAdd = false;
	 		 								bBreak = true;
	 		 								break;
	 		 							}
	 		 						}
	 		 					}
	 		 				
	 		 					if(bBreak) break;
					 		}
	 		 			}
	 					
	 		 			if(bAdd)
	 		 			{
		 	 				variableToProcessMap.put(String.valueOf(counterForVariableToProcess), attrValue);
			 	 			counterForVariableToProcess++;
	 		 			}
	 				}
	 			}
	 	 		
		 		// The same two map objects are put again under their keys; entries were added
		 		// through these references all along.
		 		configurationMap.put("indeciestypes", indeciesTypesMap);
		 		configurationMap.put("variabletoprocess", variableToProcessMap); 
			}
		}
		catch(Exception ex)
		{
			taskLog.debug(ex.getMessage());
			log.error(ex.getMessage(), ex);
		}
		
		return configurationMap;
	}
	
	/**
	 * Boxed copy of the current progress for callers polling the task.
	 */
	public Double getProgress()
	{
		return Double.valueOf(this.progress);
	}
}
