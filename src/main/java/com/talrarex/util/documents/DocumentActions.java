/*
 * Turns the actions configured for a document class into event handlers and runs them for a newly
 * stored file, either placed in the archive or attached to a process. Each event has a pair of
 * entry points. One opens a transaction through the internal Shark transaction manager, passes its
 * Shark transaction to the other, then commits or rolls back. The other looks up the
 * DocumentClassAction rows for the class and event type, builds handlers with the matching getter,
 * and hands them to execute. execute loads the document data once and calls every handler in list
 * order with the same transaction.
 */
package com.talrarex.util.documents;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.documents.handlers.AddDocToProcess;
import com.talrarex.util.documents.handlers.CreateNewProcess;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.RewriteIdxFormDocToActivity;
import com.talrarex.util.documents.handlers.RewriteIdxFromActivityToDoc;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DocumentActions {
    private static Logger log = Logger.getLogger(DocumentActions.class);
    /**
     * <b>Opis :</b><br>
     * Metoda uruchamia akcje dodania dokumentu do archiwum w ramach nowej transakcji.<br>
     * <b>Postacie wywołań :</b><br>
     * 1. com.talrarex.util.documents.DocumentActions.executeNewDocInArchiveActions(String sDocClassId, DocumentUploadResult dur)<br>
     * <b>Parametry :</b><br>
     * 1. String sDocClassId - identyfikator klasy dokumentu<br>
     * 2. DocumentUploadResult dur - obiekt reprezentujący aktualnie utworzony dokument<br>
     * 3. throws Exception - wyjątek wyrzucany przez wywoływane przez metodę funkcjonalności<br>
     */
    public static void executeNewDocInArchiveActions(String sDocClassId, DocumentUploadResult dur) throws Exception
    {
        // Opens a transaction with default settings. The overload called next takes the Shark
        // transaction from this same manager, so every handler works inside one unit of work that
        // is committed or rolled back as a whole.
        InternalSharkTransactionManager tm = SharkTransactionInternalUtils.getInternalSharkTransactionManager();
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = tm.getTransaction(def);
        try{
            executeNewDocInArchiveActions(tm.getSharkTransaction(), sDocClassId, dur);
            tm.commit(status);
        }catch(Exception ex){
            // Any failure from the lookup or from any handler undoes the work of all earlier
            // handlers too, and the exception is rethrown unchanged to the caller.
            tm.rollback(status);
            throw ex;
        }
    }
    /**
     * <b>Opis :</b><br>
     * Metoda uruchamia akcje dodania dokumentu do archiwum w ramach transakcji.<br>
     * <b>Postacie wywołań :</b><br>
     * 1. com.talrarex.util.documents.DocumentActions.executeNewDocInArchiveActions(WfActivityTransaction st, String sDocClassId, DocumentUploadResult dur)<br>
     * <b>Parametry :</b><br>
     * 1. WfActivityTransaction st - aktualna transakcja<br>
     * 2. String sDocClassId - identyfikator klasy dokumentu<br>
     * 3. DocumentUploadResult dur - obiekt reprezentujący aktualnie utworzony dokument<br>
     * 4. throws Exception - wyjątek wyrzucany przez wywoływane przez metodę funkcjonalności<br>
     */
    public static void executeNewDocInArchiveActions(WfActivityTransaction st, String sDocClassId, DocumentUploadResult dur) throws Exception{
        DocumentClassActionFinder dcas = FinderFactory.getDocumentClassActionFinder();

        // sDocClassId must parse as a long, otherwise a NumberFormatException is thrown before any
        // handler is built. Only actions registered for this class under NEW_DOCUMENT_IN_ARCHIVE
        // are returned.
        List<DocumentClassAction> actionTablesList = dcas.findByType(new Long(sDocClassId), DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
        List<DocumentEventHandler> handlersList = getNewDocInArchiveHandlers(actionTablesList, dur);
        // The file id is turned into text here and parsed back to a Long in execute, where it is
        // used with the class id to fetch the document data.
        execute(st, handlersList, sDocClassId, String.valueOf(dur.getFileId()), DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
    }
    /**
     * Transactional wrapper for the process event, with the same pattern as the archive variant:
     * the work is committed only if every handler returns normally.
     */
    public static void executeNewDocInProcessActions(String sDocClassId, DocumentUploadResult dur, String sProcessId, String sActivityId) throws Exception{
        InternalSharkTransactionManager tm = SharkTransactionInternalUtils.getInternalSharkTransactionManager();
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = tm.getTransaction(def);
        try{
            executeNewDocInProcessActions(tm.getSharkTransaction(), sDocClassId, dur, sProcessId, sActivityId);
            tm.commit(status);
        }catch(Exception ex){
            tm.rollback(status);
            throw ex;
        }
    }
    public static void executeNewDocInProcessActions(WfActivityTransaction st, String sDocClassId, DocumentUploadResult dur, String sProcessId, String sActivityId) throws Exception{
        DocumentClassActionFinder dcas = FinderFactory.getDocumentClassActionFinder();

        List<DocumentClassAction> actionTablesList = dcas.findByType(new Long(sDocClassId), DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS);
        //Dodanie handlera dodającego dokument do procesu
        List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>();
        // AddDocToProcess always goes first, so the document is attached to the process before any
        // configured script or index rewrite runs. It is added even when the class has no actions
        // configured, so the list is never empty.
        handlersList.add(new AddDocToProcess(sProcessId));
        handlersList.addAll(getNewDocInProcessActionHandlers(actionTablesList, sProcessId, sActivityId));
        execute(st, handlersList, sDocClassId, String.valueOf(dur.getFileId()), DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS);
    }
    /**
     * Handlers run one after another. If one throws, the later ones do not run and the exception
     * propagates, so under the transactional wrappers the whole batch is rolled back.
     */
    public static void execute(WfActivityTransaction st, List<DocumentEventHandler> handlersList, String sDocClassId, String sFileId, DocumentEventTypes type) throws Exception{
        log.debug("Wykonuje odpowiednie handlery");
        DocumentDataService dds = SpringContext.getBean(DocumentDataService.class);
        // Fetched once before the loop, so every handler receives the same DocumentData instance,
        // each wrapped in its own new DocumentEvent carrying the event type.
        DocumentData dd = dds.getDocumentDataByFileId(new Long(sDocClassId), new Long(sFileId));
        for(DocumentEventHandler documentEventHandler: handlersList){
            log.debug(documentEventHandler.getClass().toString());
            documentEventHandler.handleEvent(st, new DocumentEvent(dd, type));
        }
    }
    /**
     * Maps each archive-event action to a handler, keeping the order of the action list. An empty
     * list yields an empty handler list.
     */
    public static List<DocumentEventHandler> getNewDocInArchiveHandlers(List<DocumentClassAction> actionTablesList, DocumentUploadResult dur) throws Exception{
        List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>();
        DocumentEventHandler deh = null;
        for(DocumentClassAction actionTable:actionTablesList){
            deh = null;
            switch(actionTable.getHandlerType()){
                case CREATE_NEW_PROCESS:deh = new CreateNewProcess(actionTable);break;
                case ADD_DOC_TO_PROCESS:deh = new AddDocToProcess(actionTable);break;
                // The action's value is used as a class name, loaded through PlusClassLoader. The
                // class must have a public constructor taking one String, and here it is given an
                // empty string.
                case RUN_SCRIPT:try {
                	                //Uruchomienie skryptu ze zdef. w actionTable ścieżki do skryptu
                	                //a jako parametr konstruktora przekazywane jest ""
                	                PlusClassLoader loader = new PlusClassLoader();
                                    @SuppressWarnings("unchecked")
									Class<DocumentEventHandler> runScriptClass = (Class<DocumentEventHandler>) loader.forName(actionTable.getValue());//zainicjowanie klasy skryptu
                                    Constructor<DocumentEventHandler> runScriptCnst =  runScriptClass.getConstructor(String.class);//Pobranie odowiedniego konstruktora danej klasy
                                    deh = runScriptCnst.newInstance("");//Utworzenie instancji skryptu z odpowiednim parametrem w tym przypadku pustym napisem
                                } catch (Exception e) {
                                	//Blokujemy wykonywanie akcji jeżeli wystąpi problem z uruchomieniem skryptu
                                	log.error("Wystąpił błąd, skrypt nie zostanie wykonany", e);
                                    // A script class that cannot be loaded, lacks the String
                                    // constructor or fails to construct is logged and skipped. The
                                    // remaining actions are still built, so this does not fail the
                                    // event.
                                    continue;
                                }
                                break;
                // Any handler type not accepted for the archive event, for example
                // REWRITE_IDX_FROM_PROCESS_TO_DOC, throws here. The list is then never returned,
                // so no handler runs.
                default:throw new Exception("Nieobsługiwany typ handlera dla danego eventu!!");
            }
            handlersList.add(deh);
        }
        return handlersList;
    }
    /**
     * Process-event counterpart, accepting CREATE_NEW_PROCESS, RUN_SCRIPT and the two
     * index-rewrite types. ADD_DOC_TO_PROCESS falls to default and throws;
     * executeNewDocInProcessActions adds its own AddDocToProcess separately.
     */
    public static List<DocumentEventHandler> getNewDocInProcessActionHandlers(List<DocumentClassAction> actionTablesList, String sProcessId, String sActivityId) throws Exception{
        List<DocumentEventHandler> handlersList = new ArrayList<DocumentEventHandler>();
        DocumentEventHandler deh = null;
        for(DocumentClassAction actionTable:actionTablesList){
            deh = null;
            switch(actionTable.getHandlerType()){
                case CREATE_NEW_PROCESS:deh = new CreateNewProcess(actionTable);
                                        break;
                case RUN_SCRIPT:try {
                                //Uruchomienie skryptu ze zdef. w actionTable ścieżki do skryptu
                			    //a jako parametr konstruktora przekazywane jest sw_p_id procesu na którym uruchomiony jest skrypt
                                    PlusClassLoader loader = new PlusClassLoader();
                                    @SuppressWarnings("unchecked")
									Class<DocumentEventHandler> runScriptClass = (Class<DocumentEventHandler>) loader.forName(actionTable.getValue());
                                    Constructor<DocumentEventHandler> runScriptCnst =  runScriptClass.getConstructor(String.class);
                                    // Scripts for the process event receive the process id as
                                    // their constructor argument, unlike the archive variant,
                                    // which passes an empty string.
                                    deh = runScriptCnst.newInstance(sProcessId);
                                } catch (Exception e) {
                                	//Blokujemy wykonywanie akcji jeżeli wystąpi problem z uruchomieniem skryptu
                                	log.error("Wystąpił błąd, skrypt nie zostanie wykonany", e);
                                    // As in the archive variant, a failing script is logged and
                                    // left out while the other actions are still built.
                                    continue;
                                }
                                break;
                // Both index-rewrite handlers are given the activity id, the process id and the
                // action row.
                case REWRITE_IDX_FROM_PROCESS_TO_DOC:deh = new RewriteIdxFromActivityToDoc(sActivityId, sProcessId, actionTable);
                                                     break;
                case REWRITE_IDX_FROM_DOC_TO_PROCESS:deh = new RewriteIdxFormDocToActivity(sActivityId, sProcessId, actionTable);
                                                     break;
                // Unsupported types, including ADD_DOC_TO_PROCESS, abort the build, so none of the
                // handlers run.
                default:throw new Exception("Nieobsługiwany typ handlera dla danego eventu!!");
            }
            handlersList.add(deh);
        }
        return handlersList;
    }
}
