/*
 * Workflow tool-agent step that fetches the activity and process context maps of one process. When
 * both maps are present and non-empty, it opens a connection through InternalDataBase and saves
 * both maps exactly as they were read. The finally block passes the connection to distconnect
 * whether or not one was opened. Any exception in the try block is only logged, and no process
 * comment is added.
 */
package com.talrarex.util.extension.procesfaktur.automatictasks;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.CUF.util.extension.SharkClientFunctions;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SendReinvoicingOrInvestmentInfo {
	public static Logger log = Logger.getLogger(SendReinvoicingOrInvestmentInfo.class);

	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction)
			throws ClassNotFoundException {
		// The casts happen before the try, so a wrong the_value type escapes execute as
		// ClassCastException.
		String processId = (String)s_processid.the_value;
		String activityId = (String)s_activityid.the_value;
		
		SharkTransaction st = (SharkTransaction)transaction.the_value;

		log.info("SendReinvoicingOrInvestmentInfo - processid: " + processId + ", activityid: " + activityId);
		
		Map<String, Object> activityContextMap = null;
		Map<String, Object> processContextMap = null;
		// This stays null when the maps are missing, and distconnect still receives it in the
		// finally block.
		Connection conn = null;
		
		try {
			log.debug("Pobieranie map kontekstowych zadania i procesu.");
			activityContextMap = SharkClientFunctions.getActivityContextMap(st, processId, activityId);
			processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);
			
			if (activityContextMap != null && activityContextMap.size() > 0
					&& processContextMap != null && processContextMap.size() > 0) {
				
				log.debug("Pobranie połączenia do bazy danych.");
				conn = InternalDataBase.connect();
				// A null connection only skips the debug message, and the maps are saved anyway.
				if (conn != null) {
					log.debug("Pobranie połaczenia do bazy danych powiodło się.");
				}
				
				log.debug("Zapis mapy kontekstowej zadania i procesu.");
				// These saves are inside the try, so an exception in the first skips the second
				// and is only logged.
				SharkClientFunctions.setActivityContextMap(st, processId, activityId, activityContextMap);
				SharkClientFunctions.setProcessContextMap(st, processId, processContextMap);
				log.debug("Zapis mapy kontenkstowej powiódł się.");
			}
			else {
				log.error("Problem w pobraniem mapy kontekstowej zadania lub procesu (null lub size == 0).");
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		finally {
			try {
				InternalDataBase.distconnect(conn);
			}
			catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
