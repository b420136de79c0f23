/*
 * Attaches an archived document to workflow processes. For activities that carry the
 * NEW_DOCUMENT_ACCEPT extended attribute, it also accepts those activities in administrator mode.
 * Target processes come either from one id given to the constructor or from a finder search built
 * from the document's mapped index values. handleEvent resolves the ids and then runs
 * executeAddDocumentToProcess twice, once for not-started activities and once for running ones.
 * That method calls attachToProcess for each matching activity. The three-argument handleEvent
 * serves a process that is already known: it saves the process's variables and attaches the
 * document.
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
 * Dodaje dokument do procesu.
 */
public class AddDocToProcess implements DocumentEventHandler {

    private static final Logger log = LoggerFactory.getLogger(AddDocToProcess.class);
    /**
     * Stays null until a constructor fills it or the index search returns ids. Once set, it is
     * reused by every later handleEvent call on this instance.
     */
    private List<String> procIds;
    /**
     * Only set by the second constructor. Its value goes to the process finder, and its second
     * value holds the index-to-variable mapping.
     */
    private DocumentClassAction at;

    public AddDocToProcess(String processId) {
        this.procIds = new ArrayList<String>();
        this.procIds.add(processId);
    }

    public AddDocToProcess(DocumentClassAction at) {
        this.at = at;
    }

    @Override
    public void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception {
        if (procIds == null) {
            List<IndexData> documentContext = de.getDocument().getAlIndecies();
            // Keys are document index ids as strings, and values are process variable names.
            HashMap<String, String> mappingsDocToProc = CoreTools.getReverseMappingForAction(this.at.getValue2());
            HashMap<String, Object> queryHashMap = new HashMap<String, Object>();

            for (IndexData index : documentContext) {

                //Pobranie nazwy atrybutu, na podstawie mapowania indeksów.
                //Mapowaniem nie są objęte wszystkie indeksy dokumentu a wyłącznie te,
                //które zostały skonfigurowane przez administratora.
                String queryKey = mappingsDocToProc.get(String.valueOf(index.getId()));
                if (StringUtils.isBlank(queryKey)) {
                    continue;
                }

                //Jeśli wartość indeksu jest pusta (null, blank) to nie wykonujemy szukania.
                String queryValue = index.getValue();
                if (StringUtils.isBlank(queryValue)) {
                    // One blank mapped value cancels the whole search, even when other mapped
                    // indexes already matched. Example: with mapping
                    // {"12"->"clientNo","15"->"nip"}, index 12="A1" and index 15="" leave the map
                    // empty. procIds then stays null, and the search is tried again on the next
                    // call.
                    queryHashMap.clear();
                    //Przerywamy pętlę, aby dalej nie szukać
                    break;
                }
                queryHashMap.put(queryKey, queryValue);
            }
            // With no mapped index or a blank value, the finder is skipped, procIds stays null and
            // nothing is attached.
            if (queryHashMap.size() > 0) {
                ProcessFinder pf = FinderFactory.getProcessFinder();
                // CreateNewProcess reads the same value field as a process definition id.
                procIds = pf.findProcessIdsByIndexes(this.at.getValue(), queryHashMap);
            }
        }

        if (procIds != null && procIds.size() > 0) {
            executeAddDocumentToProcess(st, de.getDocument(), "open.not_running.not_started");
            executeAddDocumentToProcess(st, de.getDocument(), "open.running");
        }
    }

    /**
     * Writes the process variables to the database first. It then fetches the document by document
     * id and class id and attaches it as user "admin". CreateNewProcess calls this before starting
     * the process.
     */
    public void handleEvent(SharkTransaction sharkTransaction, DocumentEvent de, WfProcess process) throws Exception {
        org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().
                getPackageByWfProcess(sharkTransaction, process);
        CoreTools.SaveVariableValuesToDB(sharkTransaction, pack, process, null);

        DocumentService ds = ServiceFactory.getDocumentService();
        WfDocument doc = ds.getDocument(
                de.getDocument().getLDocumentId(),
                de.getDocument().getLDocClassId());

        String processId = process.key(sharkTransaction);
        ds.attachDocumentToProcess(doc, "admin", processId, null);
    }

    /**
     * Pętla wykonująca dodawanie dokumentu do procesów oraz zadań wyszukanych w wartości konfiguracji.
     */
    private void executeAddDocumentToProcess(SharkTransaction sharkTransaction,
            DocumentData documentData, String sActivityState) throws Exception {
        String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
        String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");

        for (String processId : procIds) {
            WfProcess process = SharkFunctions.getWfProcess(sharkTransaction, processId);
            WfActivityIterator wfActivityIterator = process.get_activities_in_state(sharkTransaction, sActivityState);
            int iCnt = wfActivityIterator
                    .how_many(sharkTransaction);

            log.debug("Liczba zadan do podłączenia dokumentów: " + iCnt);
            // The iterator is read exactly how_many times, so the count is taken before the loop
            // consumes it.
            for (int z = 0; z < iCnt; z++) {
                WfActivity wfActivity = wfActivityIterator
                        .get_next_object(sharkTransaction);

                // Skips activities whose container process key differs from the key of the process
                // being handled.
                if (wfActivity.container(sharkTransaction).key(sharkTransaction).compareTo(
                        process.key(sharkTransaction)) == 0) {

                    log.debug("Podłączanie do zadania: " + wfActivity.key(sharkTransaction));

                    Map<String, Object> mapProcessCotext = wfActivity
                            .container(sharkTransaction)
                            .process_context(sharkTransaction);

                    // The attach sits inside the activity loop, so it runs once per matching
                    // activity. It does not run at all for a process with no activity in this
                    // state.
                    attachToProcess(documentData, processId);

                    //if you are here, doc was attached so accept activity
                    //(or document done without attaching) -- we have foreach here!!
                    try {
                        // The returned attribute value is ignored, because the lookup only checks
                        // that the attribute exists. When it is missing, the outer catch leaves
                        // the activity unaccepted.
                        AdminMisc adminMisc = Shark.getInstance()
                                .getAdminInterface().getAdminMisc();
                        // throws BaseException when the activity lacks the attribute
                        adminMisc
                                .getActivitiesExtendedAttributeValue(sharkTransaction,
                                        process.key(sharkTransaction),
                                        wfActivity.key(sharkTransaction),
                                        "NEW_DOCUMENT_ACCEPT");

                        try {
                            // Falls back to "admin" when Bufor.username is not set.
                            String buforUsername = Shark.getInstance().getProperties().getProperty("Bufor.username", "admin");
                            WfActivityManager wfActivityManager = new WfActivityManager(
                                    mapProcessCotext,
                                    wfActivity.key(sharkTransaction),
                                    process.key(sharkTransaction),
                                    username, password, buforUsername, null);
                            wfActivityManager.setAdministratorMode(true);
                            wfActivityManager.acceptActivitySequentially(sharkTransaction);
                        } catch (Throwable e) {
                            // Rewrapping keeps a BaseException raised during acceptance away from
                            // the outer catch. A failed acceptance therefore propagates instead of
                            // being logged as a missing attribute.
                            throw new Exception(e);
                        }

                    } catch (BaseException be) {
                        log.debug("Brak atrybutu NEW_DOCUMENT_ACCEPT");
                    }
                }
            }
        }
    }

    /**
     * The document is fetched even when the process id is blank. In that case the method only logs
     * and attaches nothing.
     */
    private void attachToProcess(DocumentData documentData, String processId) {
        log.debug("Dołaczanie dokumentu do procesu");
        Long docId = documentData.getLDocumentId();
        Long docClassId = documentData.getLDocClassId();

        log.debug("DocId: {} DocClassId {} ProcessId {}", new Object[]{docId, docClassId, processId});
        DocumentService ds = ServiceFactory.getDocumentService();
        WfDocument doc = ds.getDocument(docId, docClassId);
        if (StringUtils.isNotBlank(processId)) {
            ds.attachDocumentToProcess(doc, "admin", processId, null);
        } else {
            log.debug("Brak processId. Nie podłączam dokumentu");
        }
    }
}
