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

/**
 * Klasa AU_UtworzenieFormularzaUmowy
 * Jest to zadanie automatyczne ktore na podstawie szablonu przygotowanego
 * w formacie .DOCX wypelnia go odpowiednimi wartosciami ze zmiennych
 * kontekstowych i zapisuje do archiwum w formacie .PDF
 */
public class AU_UtworzenieFormularzaUmowy {

	/**
	 * Read once when the class is loaded from the "DOCXTemplatePATHForAgreementForm" property.
	 */
	public static String sDOCXTemplate;
	public static String DOCUMENT_CLASS_NAME;

	// Wartosci pobierane z konfiguracji systemu
	static {
		sDOCXTemplate = Shark.getInstance().getProperties().getProperty("DOCXTemplatePATHForAgreementForm");
		DOCUMENT_CLASS_NAME = Shark.getInstance().getProperties().getProperty("DOCUMENT_CLASS_NAME");
	}

	/**
	 * This logger is registered under the AP_UtworzenieMetryczkiProjektu class name, so its
	 * entries appear under that category.
	 */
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

			Map<String, Object> optionalParameters = new HashMap<String, Object>();
			ArrayList<Boolean> bList = new ArrayList<Boolean>();

			// Same marker and table flags as the project metric task: variables marked with "@",
			// only the second table handled.
			optionalParameters.put("variablesMarker", "@");
			bList.add(false);
			bList.add(true);
			bList.add(false);
			optionalParameters.put("whichTables", bList);

			log.debug("*************************Rozpoczynam przygotowanie wypelnionego pliku docx*************************");
			log.debug("*********Przy generowaniu wypełnionego pliku docx uzywam :" + sDOCXTemplate + ", DOCUMENT CLASS NAME : " + DOCUMENT_CLASS_NAME + "*********");
			log.debug("*********processContextMap : " + processContextMap + ", sProcessid : " + sProcessId + " optionalParameters " + optionalParameters + "*********");

			/* Wypelnia szablon wartosciami z mapy kontekstowej, zapisuje PDF
			 * w archiwum pod wskazana klasa dokumentow i zwraca id pliku
			 */
			Long archivePdfFileId = PrepeareDoc.createPdfAndSaveInArchive(sDOCXTemplate, DOCUMENT_CLASS_NAME, processContextMap, sProcessId, optionalParameters);
			// A failed generation or archiving gives -1 (no exception), so it is thrown here.
			if (archivePdfFileId == null || archivePdfFileId < 0) {
				throw new Exception("Nie utworzono formularza umowy z szablonu " + sDOCXTemplate);
			}
			// Stored as text.
			processContextMap.put("DocIds", String.valueOf(archivePdfFileId));
			processContextMap.put("wygenerowano_szablon", "Tak");

			//ustawia wartosci docid w mapie kontekstowej
			SharkClientFunctions.setProcessContextMap(st, sProcessId, processContextMap);

		} catch (Exception e) {
			// Errors are logged and thrown on, so the process does not continue without a generated form.
			log.error(e.getMessage(), e);
			throw e;
		}

	}

}
