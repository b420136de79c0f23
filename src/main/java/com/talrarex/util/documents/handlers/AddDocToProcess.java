/*
 * Attaches a document to workflow processes and then moves forward their open activities. The
 * process ids either come straight from the constructor or are found with the document's index
 * values, translated through the reverse mapping of a DocumentClassAction. For each process,
 * handleEvent first takes activities not yet started and then running ones, keeping only those
 * owned directly by the process. For each one it attaches the document and accepts or saves the
 * activity through WfActivityManager in administrator mode. The overload taking a WfProcess saves
 * the process variables and attaches the document to that process alone.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obsługa zdarzenia załączenia dokumentu do procesu.
 */
public class AddDocToProcess implements DocumentEventHandler
{
	
	private static final Logger log = LoggerFactory.getLogger(AddDocToProcess.class);
	 
	/**
	 * Null when built from a DocumentClassAction until the first handleEvent looks the ids up, and
	 * then kept for later calls on the same instance.
	 */
	private List<String> procIds;
	/**
	 * Read only when procIds is null. getValue2 supplies the index-to-process mapping and getValue
	 * is passed to the process finder.
	 */
	private DocumentClassAction at;
	 
	 /*
	  * Konstruktor przyjmuje identyfikator procesu, do ktorego dolaczany jest dokument
	  */
	public AddDocToProcess(String processId)
	{
		/*
		 * TODO Obsluga dokumentu moze ale nie musi byc powiazana z konkretnym procesem !!!!
		 */
		procIds = new ArrayList<String>();
		// The id is stored as given; a blank id is later skipped only at the attach step.
		procIds.add(processId);
	}
	 
	/*
	 * Konstruktor przyjmuje DocumentClassAction do znalezienia procesId
	 */
	public AddDocToProcess(DocumentClassAction at)
	{
		this.at = at;
	}
	
	@Override
    public void handleEvent(WfActivityTransaction st,DocumentEvent de) throws Exception
    {
		if (procIds == null)
		{
			/*
			 * TODO Mozliwosc wiązania dokumentu z procesami na rozne sposoby !!!_
			 * Potrzeba ustalic sposób na pewno:
			 * 1. Po wskazanym przez administratora indeksie
			 * 2. Poprzez map_doktoproc podobnie jak assocDocInfo dziala
			 */
			// Odnalezienie po indexach
			List<IndexData> documentContext = de.getDocument().getAlIndecies();
			// Index Mapping na Process Mapping
			HashMap<String,String> mappingsDocToProc = 
					CoreTools.getReverseMappingForAction(at.getValue2());
			// Index Query
			HashMap<String,Object> queryHashMap = new HashMap<String,Object>();
			// Each index with a mapped key adds one query entry. For example, indexes 5 = "A" and
			// 7 = "B" mapped to k1 and k2 give {k1=A, k2=B}, and indexes without a mapping are
			// ignored.
			for ( IndexData index: documentContext )
			{
				// Key DC 
				String queryKey = mappingsDocToProc.get(String.valueOf(index.getId()));
				// Jeżeli nie istnieje nie jest wymagane do wyszukiwania
				if ( StringUtils.isBlank(queryKey) ) continue ; 
				// Wartość DC
				String queryValue = index.getValue();
				// Jeżeli nie istnieje query generuje sie pusty
				if ( StringUtils.isBlank(queryValue) )
				{
					// One mapped index with a blank value empties the whole query, so no lookup
					// runs and nothing is attached.
					queryHashMap.clear();
					break;
				}
				else
				{
					queryHashMap.put(queryKey, queryValue);
				}
			}
			if ( queryHashMap.size()>0)
			{
				// ProcessFinder
				ProcessFinder pf = FinderFactory.getProcessFinder();
				procIds = pf.findProcessIdsByIndexes(at.getValue(), queryHashMap);
			}
		}
		// Not-started activities are handled before running ones, each state in its own pass over
		// all processes.
		if (procIds != null && procIds.size() >0 )
        {
			/*
			 * NIE URUCHOMIONE - ale jeszcze nie startują
			 */
			executeAddDocumentToProcess(st,de.getDocument(),"open.not_running.not_started");
			/*
			 * URUCHOMIONE
			 */
			executeAddDocumentToProcess(st,de.getDocument(),"open.running");
        }
    }
	
    /**
     * Saves the process variable values to the database before attaching the document, here as
     * user "admin", and touches no activities.
     */
    public void handleEvent(SharkTransaction sharkTransaction, DocumentEvent de, WfProcess process) throws Exception
    {		
		org.enhydra.shark.xpdl.elements.Package pack = 
				SharkFunctions.getPackageManager().getPackageByWfProcess(sharkTransaction, process);
		
		CoreTools.SaveVariableValuesToDB(sharkTransaction, pack, process, null);
		
        DocumentService ds = ServiceFactory.getDocumentService();
        WfDocument doc = ds.getDocument(Long.valueOf(de.getDocument().getLDocumentId()),
                Long.valueOf(de.getDocument().getLDocClassId()));
        String processId = process.key(sharkTransaction);
        ds.attachDocumentToProcess(doc, "admin", processId, null);
    }
	
	private void executeAddDocumentToProcess(SharkTransaction sharkTransaction, 
			DocumentData documentData,String sActivityState) throws Exception
	{   
		// Shark scheduler credentials, handed to WfActivityManager for every activity handled.
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
        String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");
        for (String processId : procIds )
        {
        	WfProcess process = SharkFunctions.getWfProcess(sharkTransaction, processId);
		
			//pobierz zadania z okreslonym stanem w procesie
			WfActivityIterator wfActivityIterator = process.
				get_activities_in_state(sharkTransaction, sActivityState);
		
			// The iterator is read exactly how_many times, so the loop visits each activity
			// reported in that state once.
			int iCnt = wfActivityIterator.how_many(sharkTransaction);
			log.debug("Liczba zadan do podłączenia dokumentów: "+iCnt);
			
			for (int z=0; z<iCnt; z++)
			{
				WfActivity wfActivity = wfActivityIterator.get_next_object(sharkTransaction);
			
	    		//zadanie musi nalezec do tego procesu 
	    		//(nie moze byc podprocesem)
	    		if (wfActivity.container(sharkTransaction).
	    				key(sharkTransaction).compareTo(process.key(sharkTransaction)) == 0)
	    		{
	    			log.debug("Podłączanie do zadania: "+wfActivity.key(sharkTransaction));
	    			
	    			//mapowanie kontekstu procesu
	    			Map<String, Object> mapProcessCotext = 
	    				wfActivity.container(sharkTransaction).process_context(sharkTransaction);
	    			
	    			//dodaj dokument do procesu
	    			attachToProcess(documentData, processId);
	    		    	
	    			String buforUsername = "admin";
	    			// The buffer user comes from the Bufor.username property, defaulting to
	    			// "admin".
	    			buforUsername = Shark.getInstance().getProperties().getProperty("Bufor.username", buforUsername);
	    			WfActivityManager wfActivityManager = new WfActivityManager(
	    					mapProcessCotext,
	    					wfActivity.key(sharkTransaction), 
	    					process.key(sharkTransaction), 
	    					username, 
	    					password,
	    					buforUsername,
	    					null);
	    			wfActivityManager.setAdministratorMode(true);
	    			try
	    			{
	    				AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();	    				
	    				// Jezeli jest atrybut, zadanie jest akceptowane
	    				adminMisc.getActivitiesExtendedAttributeValue(sharkTransaction,
	    						process.key(sharkTransaction), wfActivity.key(sharkTransaction), "NEW_DOCUMENT_ACCEPT");
	    	            try
	    	            {
	    	            	wfActivityManager.acceptActivitySequentially(sharkTransaction);
	                    }
	                    catch (Throwable e)
	                    {
	                        // A failure while accepting is wrapped and propagates out of
	                        // handleEvent, which stops the remaining activities and processes.
	                        throw new Exception(e);
	                    }	    				
	    			}
	    			// Jezeli nie ma
	    			catch (BaseException be)
	    			{
	    				log.debug("Brak atrybutu NEW_DOCUMENT_ACCEPT");
	    				wfActivityManager.saveActivity(sharkTransaction);
	    			}
	    		}
			}
        }
	}
	
	private void attachToProcess(DocumentData documentData,String processId)
	{
		log.debug("Dołaczanie dokumentu do procesu");
        Long docId = documentData.getLDocumentId();
        Long docClassId = documentData.getLDocClassId();
        log.debug("DocId: {} DocClassId {} ProcessId {}", new Object[]{docId, docClassId, processId});
        DocumentService ds = ServiceFactory.getDocumentService();
        WfDocument doc = ds.getDocument(docId, docClassId);
        // A blank process id only logs and attaches nothing.
        if ( StringUtils.isNotBlank(processId) )
        {
        	ds.attachDocumentToProcess(doc, "admin", processId, null);	
        }
        else
        {
        	log.debug("Brak processId. Nie podłączam dokumentu");
        }
	}
}
