/*
 * Fills a DOCX template with the current process's context variables, turns it into a PDF and
 * archives it, then records the archive id in the process. execute takes the process id and the
 * Shark transaction from the tool-agent parameters and loads the context map through the process
 * service. It passes that map, the template path, the document class name and an options map to
 * PrepeareDoc.createPdfAndSaveInArchive. Only when that call returns a non-negative id does it add
 * "DocIds" and "wygenerowano_szablon" to the same map and write the map back within the caller's
 * transaction.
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

public class WU_WygenerowanieSzablonuWypowiedzenia 
{
	/**
	 * Read once from the Shark engine properties when the class is first loaded, like the other
	 * static fields here; a property changed later is not picked up while the class stays loaded.
	 */
	public static String sDOCXTemplate = Shark.getInstance().getProperties().getProperty("DOCXTemplatePATHForTermination");
	public static String sHTMLTemplate = Shark.getInstance().getProperties().getProperty("HTMLTemplatePath");
	/**
	 * Passed to the archiving call as the document class the generated PDF is stored under.
	 */
	public static String DOCUMENT_CLASS_NAME = Shark.getInstance().getProperties().getProperty("DOCUMENT_CLASS_NAME");
	public static org.apache.log4j.Logger log = Logger.getLogger(WU_WygenerowanieSzablonuWypowiedzenia.class);
	
	/**
	 * Workflow tool-agent entry point. Failures are logged and thrown on, so the activity does
	 * not complete when no document was generated.
	 */
	public static void execute(AppParameter processId, AppParameter activityId,
            AppParameter transaction)
            throws Exception
	{
		String sProcessId = (String)processId.the_value;
        // Kept for the final context write, which is handed this same transaction object.
        SharkTransaction st = (SharkTransaction)transaction.the_value;
        String sActivityId = (String)activityId.the_value;
        
		try
		{
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego 'AP_Utworzenie Metryczki Projektu' ********************************** "); 
			 
	        ProcessService processService = ServiceFactory.getProcessService();
	        log.debug("********************************** Pobieram mape kontekstowa procesu ********************************** "); 
	        Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
	        log.debug("********************************** Mapa kontekstowa pobrana poprawnie ********************************** ");
	        
	        Map<String, Object> optionalParameters = new HashMap<String, Object>();
	        
	        // Positional flags sent under "whichTables"; each flag's meaning is tied to its place
	        // in the list, so reordering the three add calls changes which setting each one
	        // carries.
	        ArrayList<Boolean> bList = new ArrayList<Boolean>();
	      
	        optionalParameters.put("variablesMarker", "@");
	        bList.add(false); //czy przypisania wziąć również z processContextTable
	        bList.add(true); //czy w wewnętrznej tablicy są dane z subprocesów (tabela postęp rejestracji) 
	        bList.add(false); //czy w wewnetrznej tablicy są dane z aplikacji
	        optionalParameters.put("whichTables", bList);
	        
	        log.debug("*************************Rozpoczynam przygotowanie wypelnionego pliku docx*************************");
	        log.debug("*********Przy generowaniu wypełnionego pliku docx uzywam :"+sDOCXTemplate+", DOCUMENT CLASS NAME : "+DOCUMENT_CLASS_NAME+"*********");
	        log.debug("*********processContextMap : "+processContextMap+", sProcessid : "+sProcessId+" optionalParameters "+optionalParameters+"*********");
	        
	        Long archivePdfFileId =PrepeareDoc.createPdfAndSaveInArchive(sDOCXTemplate, DOCUMENT_CLASS_NAME, processContextMap, sProcessId,optionalParameters);
	        // A failed generation or archiving gives -1 (no exception), so it is thrown here.
	        if (archivePdfFileId == null || archivePdfFileId < 0) {
	        	throw new Exception("Nie wygenerowano szablonu wypowiedzenia z " + sDOCXTemplate);
	        }
	        
	        // Runs only after the check above, so a failed generation leaves the map unchanged;
	        // the id is stored as text, for example 1234 becomes "1234", replacing any earlier
	        // "DocIds" value.
	        processContextMap.put("DocIds", String.valueOf(archivePdfFileId));
			processContextMap.put("wygenerowano_szablon", "Tak");
			// The two new entries reach the process only through this write; without it they would
			// stay in this method's map alone.
			SharkClientFunctions.setProcessContextMap(st, sProcessId, processContextMap);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			throw e;
		}
	}
}
