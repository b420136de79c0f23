/*
 * Copies documents added within a date window from a local document class into a class of a remote
 * Workflow system, through the ArchiveServices web-service calls. CopyArchive resolves the source
 * class and its indexes, searches local documents between sFrom and sTo, and looks up the
 * destination class and its index IDs. For each document and chosen version it then either adds a
 * new file or adds a new version, depending on the action and on whether the destination already
 * holds the document. If no step cleared the changeParam flag, the stored sFrom parameter of the
 * running scheduled task is moved to this run's start time, with getListOfParams supplying that
 * task's parameters.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksMethods;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.WfFileVersion;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Scheduled task whose single task method copies archive documents between a local class and a
 * remote Workflow class.
 */
public class CopyArchiveBetweenWorkflows extends AbstractAdvancedTask {
    /**
     * Shared class logger; the inherited taskLog receives only exception messages.
     */
    public static Logger log = Logger.getLogger(CopyArchiveBetweenWorkflows.class);
    
    /**
     * Entry point invoked by the scheduler, not cancelable. sKeys may be "ALL" or a
     * comma-separated list of index names, sTo may be "NOW", and sAction selects ALLVERSIONS,
     * NEWVERSION or NEWFILE handling for documents that already exist in the destination. A null
     * sKeys, sTo or sAction throws NullPointerException, which the outer catch logs, so the
     * parameter update never runs.
     */
    @AdvancedTask(name = "CopyArchive", description = "CopyArchive_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void CopyArchive(@TaskParam(name = "advancedTask.paramName.sourceClassCABW", description = "advancedTask.paramDesc.sourceClassCABW") String sSourceClass,
    					    @TaskParam(name = "advancedTask.paramName.destClassCABW", description = "advancedTask.paramDesc.destClassCABW") String sDestClass, 
                            @TaskParam(name = "advancedTask.paramName.urlCABW", description = "advancedTask.paramDesc.urlCABW") String sURL, 
    						@TaskParam(name = "advancedTask.paramName.keysCABW", description = "advancedTask.paramDesc.keysCABW") String sKeys,
    						@TaskParam(name = "advancedTask.paramName.fromCABW", description = "advancedTask.paramDesc.fromCABW") String sFrom, 
    						@TaskParam(name = "advancedTask.paramName.toCABW", description = "advancedTask.paramDesc.toCABW") String sTo,
                            @TaskParam(name = "advancedTask.paramName.actionCABW", description = "advancedTask.paramDesc.actionCABW") String sAction, 
                            @TaskParam(name = "advancedTask.paramName.login", description = "advancedTask.paramDesc.loginCABW") String sLogin, 
                            @TaskParam(name = "advancedTask.paramName.password", description = "advancedTask.paramDesc.passwordCABW") String sPassword) {          
        
    	// Every argument except the password is written to the log.
    	log.info("************************ CopyArchive(sSourceClass=" + sSourceClass + ", sDestClass=" + sDestClass + ", sURL=" + sURL 
    			+ ", sKeys=" + sKeys + ", sFrom=" + sFrom + ", sTo=" + sTo + ", sAction=" + sAction 
    			+ ", sLogin=" + sLogin + ", sPassword=****) *************************");
    	
    	// Captured once and reused as the "NOW" upper bound, as the new sFrom value and for the
    	// duration log, so all three refer to the same instant.
    	long startTime = new Date().getTime();
        
        // jesli wszystko zakonczy sie powodzeniem parametr bedzie zmieniony
    	boolean changeParam = true;
        
    	DBManagement dbm = new DBManagement();
        try {        	
        	// A null result means the source class name is unknown; that path clears changeParam
        	// so the search window is not moved.
        	DocClassTable docClassTable = dbm.getDocClassByName(sSourceClass);
        	if (docClassTable != null) {
	        	String sDocClassId = docClassTable.getId().toString();
	        	// The class's index definitions drive both the search criteria and the allKeys
	        	// list; a class with no indexes cannot be copied.
	        	ArrayList<IndexTable> indexesForDocClass = DBManagement.GetAllIndecies(sDocClassId);
	        	if (indexesForDocClass != null && indexesForDocClass.size() > 0) {
	        		// Raw map from each IndexTable to an empty string, handed to SearchDocClass as
	        		// the index criteria.
	        		HashMap hmIndecies = new HashMap();
	            	String allKeys = "";
	            	String destClassId = "";
	            	// Joins the index names with commas and no trailing comma, e.g. indexes A, B,
	            	// C give "A,B,C".
	            	for (int i=0; i<indexesForDocClass.size(); i++) {
	                    hmIndecies.put(indexesForDocClass.get(i), "");
	                    if (i!=indexesForDocClass.size()-1) {
	                    	allKeys = allKeys + indexesForDocClass.get(i).getIndexName() + ",";
	                    }
	                    else {
	                    	allKeys = allKeys + indexesForDocClass.get(i).getIndexName();
	                    }           
	            	}
	            	// "ALL" is matched case-insensitively and replaced by every index name of the
	            	// source class.
	            	if (sKeys.equalsIgnoreCase("ALL")) {
	            		sKeys = allKeys;
	            	}
	            	
                    // "NOW" becomes the run's start time in the same yyyy-MM-dd HH:mm:ss pattern
                    // used later for the stored sFrom value.
                    if(sTo.equalsIgnoreCase("NOW")) {
                    	SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    	sTo = sdf.format(new Date(startTime));
                    }	            	
	            	log.debug("Szukanie dokumentow dodanych od dnia " + sFrom + " do dnia " + sTo);
	            	// An empty or null result is not an error: changeParam stays true and the
	            	// sFrom parameter is still advanced.
	            	ArrayList<DocumentData> listOfDocs = DBManagement.SearchDocClass(hmIndecies, sDocClassId, "admin", sFrom, sTo, 0,0,0,0,0L);	            	
	            	if (listOfDocs != null && listOfDocs.size() > 0) {
	            		log.debug("Znaleziona ilosc dokumentow: " + listOfDocs.size());
	                    log.debug("Proces pobierania identyfikatorow indeksow z systemu Workflow " + sURL);
	                    // Each returned entry is expected as "id;name"; an entry without a ';'
	                    // makes IDAndName[1] throw, ending the task through the outer catch.
	                    String [] docClassesIDs = ArchiveServices.GetDocClassesIDsWithNamesWS(sURL, sLogin, sPassword);
	                    String [] indeciesIDs = null;	                    
	                    if (docClassesIDs != null) {
	                        // szukamy klasy docelowej
	                        for (int a=0; a<docClassesIDs.length; a++) {
	                            // The first entry whose name matches sDestClass case-insensitively
	                            // wins, and the loop breaks after it.
	                            String [] IDAndName = docClassesIDs[a].split(";");
	                            if (IDAndName[1].equalsIgnoreCase(sDestClass)) {
	                            	destClassId = IDAndName[0];
	                                // If no class name matches, destClassId stays empty and
	                                // indeciesIDs stays null, which lands in the index-ID error
	                                // branch below.
	                                String [] help = ArchiveServices.GetIndeciesIDsWithNamesWS(sURL, IDAndName[0], sLogin, sPassword);
	                                if (help!=null) {
	                                    indeciesIDs = new String[help.length];
	                                    indeciesIDs = help;
	                                }
	                                else {
	                                    log.debug("Blad podczas pobierania identyfikatorow indeksow z systemu Workflow " + sURL);
	                                }
	                                break;
	                            }
	                        }
	                        log.debug("Proces sprawdzanie istnienia dokumentow w systemie Workflow " + sURL);
	                        // Null here covers both a missing destination class and a failed index
	                        // lookup.
	                        if (indeciesIDs!=null) {
	                        	// kontrola czy ilosc indeksow grupy dokumentow zrodlowej i docelowej jest zgodna
	                        	if (indeciesIDs.length == hmIndecies.size()) {                        	
		                        	// Documents are processed independently; a failure on one
		                        	// clears changeParam but the loop goes on with the next.
		                        	for (int i=0; i<listOfDocs.size(); i++) {
		                        	    log.debug("------> Analizowanie dokumentu numer: " + (i+1));
		                        	    // A new FilesManager is created per document and used to
		                        	    // load each version's file record.
		                        	    FilesManager fm = new FilesManager();
		                        		String docId = String.valueOf(listOfDocs.get(i).getLDocumentId());
		                        		Long fileIdMain = listOfDocs.get(i).getLFileId();
		                        		log.debug("Id znalezionego dokumentu: " + docId);
		                    		    log.debug("Id pliku: " + fileIdMain.toString());
		                        		// If this returns null, the null check below records the
		                        		// error for this document.
		                        		List<WfFileVersion> fileVersionsList = ArchiveServices.GetAllVersionsOfFile(fileIdMain); 
		                        		// Under ALLVERSIONS every version is copied, otherwise
		                        		// only one. With a null list the count is 1, but the check
		                        		// below routes that case to the error branch first.
		                        		int howManyVersions = 0;
		                        		if (sAction.equalsIgnoreCase("ALLVERSIONS") && fileVersionsList != null) {
		                        			howManyVersions = fileVersionsList.size();
		                        		}
		                        		else {
		                        			howManyVersions = 1;
		                        		}
		                        		// An empty version list counts as a failure, just as a
		                        		// null one does.
		                        		if (fileVersionsList != null && fileVersionsList.size() > 0) {
		                        			// iteracja po wersjach znalezionego dokumentu (wszystkich dla ALLVERSIONS, inaczej tylko pierwszej)
			                        		for (int c=(howManyVersions-1); c >= 0; c--) {
			                        			// id pliku danej wersji
			                        			Long fileId = fileVersionsList.get(c).getFile().getId();
			                        			// id pliku wersji z indeksem bazowym czyli stąd pobieraj wartosc indeksow bazowyhc
			                        			Long fileIdForPrepareIndeciesFunc = fileVersionsList.get(0).getFile().getId();
			                        			// Index values for the existence check come from
			                        			// version 0 and cover only the sKeys indexes, so the
			                        			// same lookup is repeated for each version of a
			                        			// document.
			                        			String[] prepareIndecies = ArchiveServices.PrepareIndeciesValuesForKeys(sDocClassId, fileIdForPrepareIndeciesFunc.toString(), sKeys);
			                        			// Version number of the entry being copied; it is
			                        			// compared numerically with the destination version
			                        			// under ALLVERSIONS.
			                        			String sVersion = String.valueOf(fileVersionsList.get(c).getVersion());
			                        			// Returns "-1" when the destination class holds no
			                        			// matching document; any other value is taken as the
			                        			// destination file ID.
			                        			String foundFileId = ArchiveServices.CheckIfDocumentExistsWS(sURL, sDestClass, prepareIndecies, sLogin, sPassword);   
			                        			Files file = fm.GetFile(fileId);			                        			
			                        			// Path and name are joined without a separator, so
			                        			// the stored path must already end in one for the
			                        			// file to be found.
			                        			File fileToCopy = new File(file.getPath() + file.getName());
			                        			String sDescription = file.getDescription();
			                        			if (fileToCopy.exists()) {
			                        			    // Unlike the existence check, the copied index
			                        			    // values cover every source index (allKeys) so that
			                        			    // they line up with indeciesIDs.
			                        			    String[] indeciesValuesForDocument = ArchiveServices.PrepareIndeciesValuesForKeys(sDocClassId, fileIdForPrepareIndeciesFunc.toString(), allKeys); 
					                        		// Pairs each destination index ID with a source
					                        		// value; null signals a mapping failure and blocks
					                        		// the parameter update.
					                        		Object[] asIndecies = ArchiveServices.ConnectIndexesWithIDs(indeciesIDs, indeciesValuesForDocument);
			                        				// jesli wszystko sie powiodlo i nie ma bledów mapowania miedzy indeksami
					                       			if (asIndecies != null) {
					                        			// dokument istnieje juz w docelowym systemie
					                        			if (!foundFileId.equalsIgnoreCase("-1")) {
				                        				    log.debug("Dokument o fileId=" + fileId + " w obecnym systemie istnieje juz w systemie " + sURL + " w klasie " + sDestClass);
					                        				// jesli akcja to wszystkie wersje
					                        				if (sAction.equalsIgnoreCase("ALLVERSIONS")) {
				                        					    log.debug("Sprawdzanie wersji dokumentu");
					                        					// Asks the destination for the current version of
					                        					// the found document; an empty or null answer counts
					                        					// as a failure.
					                        					String ver = ArchiveServices.CheckVersionWS(sURL, foundFileId, sLogin, sPassword);
					                        					if (!com.talrarex.util.Tools.isNullOrEmpty(ver)) {
					                        					    // Both versions must parse as integers, or
					                        					    // NumberFormatException aborts the whole run through
					                        					    // the outer catch.
					                        					    int firstSysVer = Integer.valueOf(sVersion);
					                        					    int secondSysVer = Integer.valueOf(ver);
					                        					    // A new version is added only when the destination
					                        					    // is behind, e.g. source 3 over destination 2 adds
					                        					    // it, while destination 3 or 4 is left untouched.
					                        					    if (secondSysVer < firstSysVer) {
					                        		                	// A result above zero is treated as success; zero or
					                        		                	// less clears changeParam.
					                        		                	int res = ArchiveServices.AddFileToArchiveWS(sURL, destClassId, asIndecies, fileToCopy, sDescription, sAction, sLogin, sPassword);
					                        		                	if (res>0) {
					                          		                	    log.debug("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowa wersja dokumentu w systemie Workflow " + sURL + " w klasie " + sDestClass + " zakonczony powodzeniem");
					                        		                	}
					                        		                	else {
					                        		                	    log.debug("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowa wersja dokumentu w systemie Workflow " + sURL + " w klasie " + sDestClass + " zakonczony niepowodzeniem");
					                        		                	    // zmienna okresla czy parametr zaplanowanego zadania zostanie zmieniony
					                        		                	    changeParam = false;
					                        		                	}
					                        					    }
					                        					    else {
					                        					        // An up-to-date destination is not a failure, so
					                        					        // changeParam is left unchanged.
					                        					        log.debug("Obecna wersja dokumentu juz istnieje. Dokument nie bedzie dodany do archiwum w systemie " + sURL + " w klasie " + sDestClass);
					                        					    }
					                        					}
					                        					else {
					                        					    log.debug("Blad podczas pobierania wersji dokumentu z systemu " + sURL);
					                        					    changeParam = false;
					                        					}
					                        				}
					                        				else if (sAction.equalsIgnoreCase("NEWVERSION")) {
					                        				    // NEWVERSION adds the file as a new version without
					                        				    // any version comparison, so repeated runs over the
					                        				    // same window add it again.
					                        				    int res = ArchiveServices.AddFileToArchiveWS(sURL, destClassId, asIndecies, fileToCopy, sDescription, sAction, sLogin, sPassword);
						                        				if (res>0) {
				                          		                	log.debug("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowa wersja dokumentu w systemie Workflow " + sURL + " w klasie " + sDestClass + " zakonczony powodzeniem");
						                        				}
						                        				else {
						                        					log.debug("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowa wersja dokumentu w systemie Workflow " + sURL + " w klasie " + sDestClass + " zakonczony niepowodzeniem");
				                        		                	// zmienna okresla czy parametr zaplanowanego zadania zostanie zmieniony
				                        		                	changeParam = false;
						                        				}					                        					
					                        				}
					                        				else if (sAction.equalsIgnoreCase("NEWFILE")) {
					                        				    // NEWFILE passes the action through, so an existing
					                        				    // document is added again as a new document.
					                        				    int res = ArchiveServices.AddFileToArchiveWS(sURL, destClassId, asIndecies, fileToCopy, sDescription, sAction, sLogin, sPassword);
						                        				if (res>0) {
				                          		                	log.debug("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowy dokument w systemie Workflow " + sURL + " w klasie " + sDestClass + " zakonczony powodzeniem");
						                        				}
						                        				else {
						                        					log.debug("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum jako nowy dokument w systemie Workflow " + sURL + " w klasie " + sDestClass + " zakonczony niepowodzeniem");
				                        		                	// zmienna okresla czy parametr zaplanowanego zadania zostanie zmieniony
				                        		                	changeParam = false;
						                        				}
					                        				}
					                        				else {
					                        					// An unrecognised action copies nothing but does not
					                        					// clear changeParam, so the search window still
					                        					// moves forward.
					                        					log.debug("Nieznana akcja. Dokument nie zostanie przekopiowany do systemu Workflow " + sURL);
					                        				}
					                        			}
				                        				else {
	                                                        log.debug("Dokument o fileId=" + fileId + " w obecnym systemie nie istnieje w systemie " + sURL + " w klasie " + sDestClass);
	                                                        // A document that is missing in the destination is
	                                                        // always created with "NEWFILE", whatever the
	                                                        // action. A failure here blocks the parameter update.
	                                                        int res = ArchiveServices.AddFileToArchiveWS(sURL, destClassId, asIndecies, fileToCopy, sDescription, "NEWFILE", sLogin, sPassword);
						                        				if (res > 0) {
				                          		                	log.debug("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum w systemie Workflow " + sURL + " w klasie " + sDestClass + " zakonczony powodzeniem");
						                        				}
						                        				else {
						                        					log.debug("Zapis pliku " + fileToCopy.getName() + " i indeksow do archiwum w systemie Workflow " + sURL + " w klasie " + sDestClass + " zakonczony niepowodzeniem");
						                        					changeParam = false;
						                        				}				
					                        			}
					                       			}
					                       			else {
					                       				log.debug("Blad podczas tworzenia powiazan identyfikatorow indeksow z systemu " + sURL + " z wartosciami indeksow z obecnego systemu");
					                        		    changeParam = false;
					                       			}
			                        			} 
		                        				else {
		                        				    // A file missing on disk fails only this version;
		                        				    // the loop goes on with the remaining versions.
		                        				    log.debug("Plik " + fileToCopy.toString() + " nie istnieje");
		                        				    changeParam = false;
		                        				}
			                        		}
		                        		}
		                        		else {
		                        			log.debug("Blad podczas pobierania wersji pliku o identyfikatorze " + fileIdMain.toString());
		                        			changeParam = false;
		                        		}
		                        	}
	                        	}
	                        	else {
	                        		// No document is copied when the counts differ.
	                        		log.debug("Niezgodnosc ilosci indeksow w klasie " + sSourceClass + " i klasie " + sDestClass + " w systemie " + sURL);
	                        		changeParam = false;
	                        	}                      
	                    	}
	                    	else {
	                    	    log.debug("Blad podczas pobierania identyfikatorow indeksow z systemu Workflow " + sURL);
	                    	    changeParam = false;
	                    	}
	                    }   
	                    else {
	                    	log.debug("Blad podczas pobierania identyfikatorow klas dokumentow z systemu Workflow " + sURL);
	                    	changeParam = false;
	                    }
	            	}
	            	else {
	            		// The source class simply had no documents in the window, which is not
	            		// counted as a failure.
	            		log.debug("Brak dokumnetow w klasie dokumentow " + sSourceClass + " z okresu od " + sFrom + " do " + sTo);
	            	}
	        	}
	        	else {
	        	    log.debug("Klasa dokumentow " + sSourceClass + " nie posiada indeksow");
	        	    changeParam = false;
	        	}                 
            }
        	else {
        	    // An unknown source class stops the run and keeps sFrom unchanged.
        	    log.debug("Klasa zrodlowa dokumentow " + sSourceClass + " nie istnieje w systemie. Stworz ja lub popraw parametry zadania");
        	    changeParam = false;
        	}
        	
            
            //zmiana daty w parametrze z Od kiedy szukac
            if (changeParam) {
            	// Failures while updating the parameter are caught here, so they are only logged
            	// and do not reach the outer handler.
            	try {

                    // Reads every scheduled task so that the one running this method can be found
                    // by class and method name.
                    ScheduledTasksMethods stm = new ScheduledTasksMethods();
                    List<ScheduledTasksTable> ListOfScheduledTasksTable = stm.getAllScheduledTasks();
                    
                    // This instance is created only to read the package and class names.
                    CopyArchiveBetweenWorkflows object = new CopyArchiveBetweenWorkflows();
                    
                    String thisFunctionName = "";
                    
                    // Element 1 of the current thread's stack trace is the method that made the
                    // call, here CopyArchive, so thisFunctionName holds the task method's name.
                    StackTraceElement [] e = Thread.currentThread().getStackTrace();
                    if (e != null && e.length > 1) {
                            thisFunctionName = e[1].getMethodName();
                    }
                    String thisPackageName = object.getClass().getPackage().getName();

                    // Reduces the fully qualified name to the simple class name, since the package
                    // is added separately below.
                    String thisClassName = object.getClass().getName();
                    if (thisClassName.lastIndexOf('.')>0){
                            thisClassName = thisClassName.substring(thisClassName.lastIndexOf('.')+1);
                    }
                    
                    // Rebuilt as package.Class.method, to be compared case-insensitively with the
                    // stored class_name + "." + method_name.
                    String thisTask = thisPackageName + "." + thisClassName + "." + thisFunctionName;

                    
                    if (ListOfScheduledTasksTable != null) {
                            for (ScheduledTasksTable scheduledTasksTable : ListOfScheduledTasksTable) {
                                    if (scheduledTasksTable != null) {
                                            String className = scheduledTasksTable.getClass_name();
                                            String methodName = scheduledTasksTable.getMethod_name();
                                            
                                            String task = className + "." + methodName;
                                            
                                            boolean processing = scheduledTasksTable.getIs_processing();
                                            
                                            // Only a task flagged as processing with a matching
                                            // name is updated; the outer break then ends the
                                            // search after the first match, whether or not a
                                            // parameter was changed.
                                            if (processing && thisTask.equalsIgnoreCase(task)) {
                                                    
                                                    long taskId = scheduledTasksTable.getId();

                                                    // A null list means the parameter query failed;
                                                    // nothing is changed then.
                                                    List<ScheduledTasksParametersTable> ListOfParams = getListOfParams(taskId);
                                                    if (ListOfParams != null) {
                                                            for (ScheduledTasksParametersTable scheduledTasksParametersTable : ListOfParams) {
                                                                    if (scheduledTasksParametersTable != null) {
                                                                            int pos = scheduledTasksParametersTable.getParameter_position();

                                                                            String value = scheduledTasksParametersTable.getParameter_value();

                                                                            // The stored parameter must both hold the exact
                                                                            // sFrom value used in this run and sit at position
                                                                            // 4; if either differs, nothing is updated.
                                                                            if (value!=null && value.equalsIgnoreCase(sFrom) && pos == 4) {
                                                                            	SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                                                
                                                                            	// The new start of the window is this run's start
                                                                            	// time, not its end, so documents added while the
                                                                            	// run was going are searched again next time.
                                                                            	String oneParamValue = sdf.format(new Date(startTime));
                                                                            	
                                                                                scheduledTasksParametersTable.setParameter_value(oneParamValue);
                                                                                // Persists the changed parameter through
                                                                                // ScheduledTasksMethods.
                                                                                stm.changeScheduledTaskParameter(scheduledTasksParametersTable);
                                                                                
                                                                                log.debug("Zmieniono parametr wykonywania zadania zaplanowanego CopyArchive. " + "Parametr od kiedy szukac dokumenty zmieniony na czas rozpoczecia wykonywania zadania: " + oneParamValue);                                                                                
                                                                                
                                                                                // Only the first matching parameter is changed.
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
                catch (Exception e) {                          
                    // Both handlers send the message to taskLog and the full stack trace to the
                    // class log.
                    taskLog.debug(e.getMessage());
                    log.error(e.getMessage(), e);
                }
            }
        }
        catch (Exception e) {
            // Any exception from the copy phase lands here and skips the parameter update, because
            // that block sits inside this try.
            taskLog.debug(e.getMessage());
            log.error(e.getMessage(), e);
        }
        
        // Duration logging runs after both success and caught failures.
        long stopTime = new Date().getTime();
        log.debug("Czas wykonywania zadania zaplanowanego CopyArchive: " + com.talrarex.CUF.util.extension.CUFTools.plannedTaskDuration(stopTime - startTime));        
        
    }              
    
    /**
     * Loads all parameter rows of one scheduled task by its ID in a short transaction, and returns
     * null when the session cannot be opened or the query fails.
     */
    private List<ScheduledTasksParametersTable> getListOfParams(long id) {
        
        List<ScheduledTasksParametersTable> result = null;
        
        Session session = null;
        Transaction transaction = null;
        
        try {

            // A null or closed session is turned into a HibernateException, which the catch below
            // logs.
            session = HibernateUtil.getSession();
            if (session==null || !session.isOpen() ) {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
            transaction = session.beginTransaction();

            // HQL query bound to the scheduled_task_id column; an unknown ID yields an empty list,
            // not null.
            result = (List<ScheduledTasksParametersTable>) session.createQuery("from ScheduledTasksParametersTable where scheduled_task_id=:ident").setParameter("ident", id).list();

            // The result is assigned before the commit, so a failed commit still returns the
            // loaded list.
            transaction.commit();
        }
        catch (HibernateException e) {
	        taskLog.debug(e.getMessage());
	        log.error(e.getMessage(), e);
        }
        catch (Exception e) {
	        taskLog.debug(e.getMessage());
	        log.error(e.getMessage(), e);
        }
        finally {
            // The session is closed in every outcome; the transaction is never rolled back
            // explicitly.
            if (session!=null && session.isOpen()) { session.close(); }
        }                
        
        // Callers must handle null, as CopyArchive does before iterating.
        return result;
    }    
}
