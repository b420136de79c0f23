/*
 * A workflow tool-agent entry that exports a process to a PDF document and attaches that document
 * to the same process. execute opens a Shark transaction and calls ExportProcess with fixed
 * archive settings. It then appends the returned document id to the DocIds variable of the
 * activity and of the process context saved to the database, and runs the document class's
 * attachDocument/startScript actions by reflection. CUFException failures are logged as warnings
 * and rolled back; other failures also empty the engine caches before the rollback. The
 * transaction is unlocked and released on every path.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.ActionTool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class ExportProcessToPdfApplication {
	public static Logger log = Logger.getLogger(ExportProcessToPdfApplication.class);
	
	/**
	 * Both parameters must carry String values; a non-String value fails the cast inside the try
	 * and ends in the rollback path.
	 */
	public static void execute(AppParameter s_processid,
							   AppParameter s_activityid) throws ClassNotFoundException
	{
		log.trace("************ ExportProcessToPdfApplication.execute(s_processid="+s_processid.the_value.toString()+
				", s_activityid="+s_activityid.the_value.toString()+") ************");
		SharkTransaction st = null;
		DBManagement dbm = new DBManagement();
		try {
			st = Shark.getInstance().createTransaction();
			
			String processId = (String)s_processid.the_value;
			String activityId = (String)s_activityid.the_value;

			log.debug("ProcessId: " + processId);
			log.debug("ActivityId: " + activityId);
			
			// The export settings are fixed here; sClassName also selects the document class whose
			// actions run below.
			String sClassName = "Archiwum proces\u00f3w ENG";
			String sExpirationDate = "NEVER";
			String sDevice = "Archiwum_testowe";
			String sFolder = "Koszyk";
			String sOtherIndecies = "ALL";
			String sLanguage = "PL";
			String sPDFIds = "FALSE";
			String sPDFVariables = "TRUE";
			String sPDFHistory = "TRUE";
			String sPDFDocuments = "TRUE";
			String sPDFComments = "TRUE";
			String sTaskTemplate = "Akceptacja zam\u00f3wienia";
			String sLogin = "admin";
			
			String pdfFileId = ExportProcessToPdf.ExportProcess(st, processId, sClassName,
					 sExpirationDate, sDevice, sFolder, sOtherIndecies, sLanguage,
					 sPDFIds, sPDFVariables, sPDFHistory, sPDFDocuments,
					 sPDFComments, sTaskTemplate, "admin");
			
			log.debug("PdfFileId: " + pdfFileId);
			// The class lookup runs before the "-1" check, so a missing class aborts and rolls
			// back even when no document is attached.
			DocClassTable docClassTable = dbm.getDocClassByName(sClassName);
			if (docClassTable == null) {
				throw new CUFException("Brak klasy dokumentow o nazwie " + sClassName);
			}

			Long id = docClassTable.getId();
			if (id == null) {
				throw new CUFException("Brak identyfikatora klasy dokumentow " + sClassName);
			}

			String sDocClassId = id.toString();

			// A "-1" id skips the attaching, and the transaction is still committed.
			if (!pdfFileId.equalsIgnoreCase("-1")) {
				WfActivity wfActivity = SharkFunctions.getWfActivity(st, processId, activityId);

				Map<String, Object> processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);
				if (processContextMap == null) {
					throw new CUFException("Brak mapy kontekstu procesu lub zadania");
				}

				Object obj = processContextMap.get("DocIds");
				if (obj == null) {
					throw new CUFException("Brak zmiennej DocIds w kontekscie zadania");
				}

				String sDocIds = obj.toString();
				// Example: DocIds "12,15" with PDF id "40" gives "12,15,40"; an empty DocIds gives
				// just "40".
				if (sDocIds.equalsIgnoreCase("") == true) {
					sDocIds = pdfFileId;
				} else {
					sDocIds = sDocIds + "," + pdfFileId;
				}
				log.debug("DocIds po dodaniu pliku PDF: " + sDocIds);

				// The new list goes both to the activity and to the context map, and the map is
				// then saved for the process. The save result only changes the log message.
				Tools.SetDocumentIdsVariable(st, wfActivity, sDocIds);
				processContextMap.put("DocIds", sDocIds);
				WfProcess wfProcess = SharkFunctions.getWfProcess(st, processId);
				org.enhydra.shark.xpdl.elements.Package pack =
					SharkFunctions.getPackageManager().getPackageByProcessId(processId);
				boolean contextSet = dbm.SaveVariableValuesToDB(st, pack, wfProcess, processContextMap);
				if (contextSet) {
					log.debug("Wygenerowany dokument PDF dodany do procesu");
				}
				else {
					log.debug("Nie dodano wygenerowanego dokumentu PDF do procesu");
				}

				// tutaj trzeba wykonac akcje zwiazane z dodawanie wpisu do rejestru dokumentow
				dbm.GetAllDocClasses();
				ArrayList<ActionTable> alActions = DBManagement.GetAllActions(sDocClassId);
				for (int i=0; i<alActions.size(); i++) {
					ActionTable action = alActions.get(i);
					if (action.getActionSource().compareToIgnoreCase("attachDocument") == 0 &&
						action.getActionType().compareToIgnoreCase("startScript") == 0) {
						String qualifiedMethodName = action.getActionValue();
						
						// Example: "a.b.Hooks.onAttach" splits into class "a.b.Hooks" and method
						// "onAttach". A value without a dot makes substring throw outside the
						// inner try, which rolls back the whole transaction.
						int iPos = qualifiedMethodName.lastIndexOf('.');
						String methodName = qualifiedMethodName.substring(iPos+1);
						String className = qualifiedMethodName.substring(0, iPos);
						try {
							String[] input = { new String(pdfFileId), new String(sDocClassId) };
							
							Class cl = Class.forName(className);
							Class[] par = new Class[2];
							par[0] = String.class;
							par[1] = String.class;
							// The target must be a public method taking two Strings and returning
							// an Integer or null. For a static method the ActionTool instance is
							// ignored; otherwise it is the receiver. A failure in one action is
							// logged and the loop continues.
							Method mthd = cl.getMethod(methodName, par);
                        	Integer output = (Integer)mthd.invoke(new ActionTool(), input);
                        	log.debug("res:" + output);

						} catch (ClassNotFoundException e) {
							log.error(e.getMessage(), e);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
			else {
				log.debug("Plik nie zostanie dolaczony do dokumentow procesu o identyfikatorze " + processId);
			}
			st.commit();
		} catch (CUFException e) {
			// CUFException marks the expected failures, such as a missing class, context map or
			// DocIds, and is logged without a stack trace.
			log.warn(e.getMessage());
			try {
				st.rollback();
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
            try {
	        	// The caches are emptied only after unexpected failures, before the rollback.
	        	Shark.getInstance().emptyCaches(st);
            }
    		catch (Exception e1) {
    			log.error(e1.getMessage(), e1);
    		}
			try {
				st.rollback();
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		} finally {
			// Each cleanup step has its own try, so a failure in one does not skip the next.
			try {
	        	Shark.getInstance().unlockProcesses(st);
	        }
    		catch (Exception e) {
    			log.error(e.getMessage(), e);
    		}
			try {
				st.release();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
