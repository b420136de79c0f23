/*
 * Fills a DOCX template, whose path comes from a Shark property, with the process context values,
 * saves the result as a PDF in the archive under a configured document class, and records the
 * returned archive id and a generated flag in the context. The static block reads both settings
 * once, when the class loads. execute then reads the context, builds the generator options, calls
 * PrepeareDoc and writes the updated map back through the Shark transaction. Any failure is logged
 * and rethrown.
 */
package com.talrarex.util.extension.procesUmow.automaticTasks;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class AP_UtworzenieMetryczkiProjektu {

	public static String sDOCXTemplate;
	public static String DOCUMENT_CLASS_NAME;

	static {
		// Read only once per class load, so a changed setting is not seen until the class is
		// loaded again; Properties.getProperty gives null for a missing key.
		sDOCXTemplate = Shark.getInstance().getProperties().getProperty("DOCXTemplatePATHForProjectMetric");
		DOCUMENT_CLASS_NAME = Shark.getInstance().getProperties().getProperty("DOCUMENT_CLASS_NAME");
	}

	public static Logger log = Logger.getLogger(AP_UtworzenieMetryczkiProjektu.class);

	public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction) throws Exception {
		String sProcessId = (String) processId.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		String sActivityId = (String) activityId.the_value;
		try {
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego 'AP_Utworzenie Metryczki Projektu' ********************************** ");

			ProcessService processService = ServiceFactory.getProcessService();

			log.debug("********************************** Pobieram mape kontekstowa procesu ********************************** ");
			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			log.debug("********************************** Mapa kontekstowa pobrana poprawnie ********************************** ");

			// Options passed to createPdfAndSaveInArchive: the "@" marker and a list of three
			// table flags in which only the second is true.
			Map<String, Object> optionalParameters = new HashMap<String, Object>();
			ArrayList<Boolean> bList = new ArrayList<Boolean>();

			optionalParameters.put("variablesMarker", "@");
			bList.add(false);
			bList.add(true);
			bList.add(false);
			optionalParameters.put("whichTables", bList);

			log.debug("*************************Rozpoczynam przygotowanie wypelnionego pliku docx*************************");
			log.debug("*********Przy generowaniu wypełnionego pliku docx uzywam :" + sDOCXTemplate + ", DOCUMENT CLASS NAME : " + DOCUMENT_CLASS_NAME + "*********");
			log.debug("*********processContextMap : " + processContextMap + ", sProcessid : " + sProcessId + " optionalParameters " + optionalParameters + "*********");
			Long archivePdfFileId = PrepeareDoc.createPdfAndSaveInArchive(sDOCXTemplate, DOCUMENT_CLASS_NAME, processContextMap, sProcessId, optionalParameters);
			// A failed generation or archiving gives -1 (no exception), so it is thrown here.
			if (archivePdfFileId == null || archivePdfFileId < 0) {
				throw new Exception("Nie utworzono metryczki projektu z szablonu " + sDOCXTemplate);
			}
			// The archive id is stored as text.
			processContextMap.put("DocIds", String.valueOf(archivePdfFileId));
			processContextMap.put("wygenerowano_szablon", "Tak");

			// Written through the task's Shark transaction st, so the new values go with that
			// transaction; this line is reached only after a valid archive id.
			SharkClientFunctions.setProcessContextMap(st, sProcessId, processContextMap);

		} catch (Exception e) {
			// The same exception is rethrown, so the caller of execute sees the failure and the
			// context is not written.
			log.error(e.getMessage(), e);
			throw e;
		}

	}

}
