/*
 * Runs the actions configured for a document's class when a document event fires, inside the Shark
 * transaction supplied by the transaction manager. Each entry point loads the class's actions for
 * the event type through the finder, turns them into DocumentEventHandler objects, then runs them
 * in list order against one DocumentData built from the document. Process entry points pass
 * process and activity ids into the handlers that rewrite indexes or run scripts, and the archive
 * entry point passes null for both. A DOCUMENT_EXPIRED event ends by flagging the document as
 * expired.
 */
package com.valdador.pwfl.archive;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.AddDocToProcess;
import com.talrarex.util.documents.handlers.CreateNewProcess;
import com.talrarex.util.documents.handlers.DeleteDocument;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.RewriteIdxFormDocToActivity;
import com.talrarex.util.documents.handlers.RewriteIdxFromActivityToDoc;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("documentClassActionService")
public class DocumentClassActionServiceImpl extends
		BaseFinderImpl<DocumentClassAction,Long,DocumentClassActionDao> implements DocumentClassActionService {

	private static final Logger log = LoggerFactory.getLogger(DocumentClassActionServiceImpl.class);
	
	@Autowired
	private InternalSharkTransactionManager sharkTxMgr;
	
	@Autowired
	private DocumentClassActionFinder dcas;
	
	@Override
	@SharkTransactional
	public void executeProcessActions(WfDocument document,
			DocumentEventTypes type, String processId, String activityId) {
		SharkTransaction st = sharkTxMgr.getSharkTransaction();

		// Only actions whose source matches this event type and whose document class is the
		// document's own class are returned.
		List<DocumentClassAction> actions = dcas.findByType(document.getDocumentClassId(), type);

		List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>();
		handlersList.addAll(getActionHandlers(actions, processId, activityId));

		execute(st, handlersList, document, type);
	}

	@Override
	@SharkTransactional
	public void executeProcessActions(WfDocument document, DocumentEventTypes type, String processId, String activityId,
			Boolean savedAsNewVersion) {
		// A null or false flag falls through to normal processing; a true flag suppresses only the
		// two new-document events, and other event types still run.
		if (Boolean.TRUE.equals(savedAsNewVersion)
				&& (type == DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS || type == DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE)) {
			log.debug("Dokument zapisany jako nowa wersja, akcje zdarzenia {} nie są wykonywane", type);
			return;
		}
		executeProcessActions(document, type, processId, activityId);
	}

	@Override
	@SharkTransactional
	public void executeArchiveActions(WfDocument document,
			DocumentEventTypes type) {
		SharkTransaction st = sharkTxMgr.getSharkTransaction();

		List<DocumentClassAction> actions = dcas.findByType(document.getDocumentClassId(), type);
		// With no process context, REWRITE_IDX handlers get null activity and process ids and
		// RUN_SCRIPT handlers get a null process id.
		List<DocumentEventHandler> handlersList = getActionHandlers(actions);

		execute(st, handlersList, document, type);
	}
	
	private List<DocumentEventHandler> getActionHandlers(List<DocumentClassAction> actions) {
		return getActionHandlers(actions,null,null);
	}
	
	@SuppressWarnings("unchecked")
	private List<DocumentEventHandler> getActionHandlers(List<DocumentClassAction> actions, String processId,
			String activityId) {
		List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>();

		for (DocumentClassAction actionTable : actions) {
		
			DocumentEventHandler deh = null;
			
			// One handler is built per action; the choice of class comes only from the action's
			// handler type.
			switch (actionTable.getHandlerType()) {
			case CREATE_NEW_PROCESS:
				deh = new CreateNewProcess(actionTable);
				break;
			case ADD_DOC_TO_PROCESS:
				deh = new AddDocToProcess(actionTable);
				break;
			case REWRITE_IDX_FROM_PROCESS_TO_DOC:
				deh = new RewriteIdxFromActivityToDoc(activityId, processId, actionTable);
				break;
			case DELETE_DOCUMENT:
				deh = new DeleteDocument(actionTable);
				break;
			case REWRITE_IDX_FROM_DOC_TO_PROCESS:
				deh = new RewriteIdxFormDocToActivity(activityId, processId, actionTable);
				break;
			case RUN_SCRIPT:
				try {
					PlusClassLoader loader = new PlusClassLoader();
					// The action's value holds the name of the script class, which must have a
					// public constructor taking a single String; that String is the process id.
					Class<DocumentEventHandler> runScriptClass = (Class<DocumentEventHandler>) loader.forName(actionTable.getValue());
					Constructor<DocumentEventHandler> runScriptCnst = runScriptClass.getConstructor(String.class);
					deh = runScriptCnst.newInstance(processId);
				} catch (Exception e) {
					// logowanie informacji o bledzie, skrypt zostanie pominiety
					log.error("Wystąpił błąd, skrypt nie zostanie wykonany", e);
					// continue skips the add below, so a script that fails to load or construct is
					// left out while the other actions still run.
					continue;
				}
				break;
			default:
				// An unknown handler type throws before any handler has run, so no action of this
				// event is executed.
				throw new ServiceException(
						"Nieobsługiwany typ handlera dla danego eventu: "
								+ actionTable.getHandlerType());
			}
			handlersList.add(deh);
		}

		return handlersList;
	}
	
	private void execute(SharkTransaction st, List<DocumentEventHandler> handlersList, WfDocument document, DocumentEventTypes type) {
		log.debug("Wykonuje odpowiednie handlery");
		// One DocumentData is shared by every handler, so changes one handler makes to it are
		// visible to the next.
		DocumentData dd = new DocumentData(document);
		for (DocumentEventHandler documentEventHandler : handlersList) {
			log.debug(documentEventHandler.getClass().toString());
			try {
				documentEventHandler.handleEvent((WfActivityTransaction) st,
						new DocumentEvent(dd, type));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// The first failing handler stops the loop: later handlers are not run and
				// checkExpiration is skipped.
				throw new ServiceException(e);
			}
		}
		
		checkExpiration(document, type);
	}
	
	/**
	 * Sprawdza czy wywołany event to DOCUMENT_EXPIRED
	 * i jeśli tak, ustawia pole expired na true
	 * @param document
	 * @param type
	 */
	private void checkExpiration(WfDocument document, DocumentEventTypes type) {
		if(type == DocumentEventTypes.DOCUMENT_EXPIRED){
			// The document is marked expired and saved only if its file can still be loaded by id;
			// otherwise the event leaves it unchanged.
			WfFile wfFile = ServiceFactory.getFileService().getFile((document.getFile().getId()), new String[]{});
			if(wfFile != null){
				document.setExpired(true);
				ServiceFactory.getDocumentService().updateDocument(document);
			}
		}
		
	}

}
