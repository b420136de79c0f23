package com.talrarex.integration.sap;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.extension.SAPContentServerException;
import com.talrarex.util.extension.SAPContentServerTools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class Delete implements ActionExecutor {
    public static Logger log = Logger.getLogger(Delete.class);
    private final static String DOC_ID_INDEX_NAME = "docId";

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String servletMethod) {
        log.info("****************** SAPContentServer - delete ******************");
        int statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR; //Kod statusu odpowiedzi na wykonanie polecenia delete
        String errorDescr = ""; //Zawiera opis błędu jeżeli nie udało wykonać się polecenia delete

        try {
            String pVersion = request.getParameter("pVersion"); //Wartość parametru pVersion z URL-a
            String contRep = request.getParameter("contRep"); //Wartość parametru contRep z URL-a
            String docId = request.getParameter("docId"); //Wartosc parametru docId z URL-a
            String accessMode = request.getParameter("accessMode"); // Wartość parametru accessMode z URL-a
            String authId = request.getParameter("authId"); //Wartosc parametru authId z URL-a
            String expiration = request.getParameter("expiration"); //Wartość parametru expiration z URL-a
            String secKey = request.getParameter("secKey"); //Wartość parametru secKey z URL-a

            log.debug("pVersion: " + pVersion);
            log.debug("contRep: " + contRep);
            log.debug("docId: " + docId);
            log.debug("accessMode: " + accessMode);
            log.debug("authId: " + authId);
            log.debug("expiration: " + expiration);
            log.debug("secKey: " + secKey);

            /**przy podanym secKey wymagane są również parametry accessMode, authId i expiration oraz podpis certyfikatem zapisanym przez certSet*/
            if (StringUtils.isNotBlank(secKey) && (StringUtils.isBlank(accessMode) || StringUtils.isBlank(authId) || StringUtils.isBlank(expiration) || !AdminContRep.isSigned(request))) {
                statusCode = HttpServletResponse.SC_UNAUTHORIZED;
                errorDescr = "Nieautoryzowany dostep";
                throw new SAPContentServerException(errorDescr);
            }

            /**jeżeli brakuje któregoś z parametrów pVersion, contRep, docId to polecenie jest nieprawidłowe*/
            if (StringUtils.isBlank(pVersion) || StringUtils.isBlank(contRep) || StringUtils.isBlank(docId)) {
                statusCode = HttpServletResponse.SC_BAD_REQUEST;
                errorDescr = "URL nie definiuje poprawnie wszystkich obowiazkowych parametrow dla akcji delete";
                throw new SAPContentServerException(errorDescr);
            }

            log.info("Translacja repozytorium " + contRep + " z SAP na repozytorium systemu PlusWorkflow");

            /**
             * Właściwości ustawione w SharkProperties, na podstawie wartości contRep
             * wzrócone jest repozytorium PlusWorkflow, w którym należy wyszukać dokument
             */
            String docClassName = Shark.getInstance().getProperties().getProperty("PLUSWORKFLOW_REPOSITORY", contRep);

            /**Jeżeli nie udało się przetłumaczyć repozytorium SAP na rzeczywiste repozytorium w systemie PlusWorkflow*/
            if (StringUtils.isBlank(docClassName)) {
                errorDescr = "Niepoprawna translacja repozytirum SAP na repozytorium PlusWorkflow";
                throw new SAPContentServerException(errorDescr);
            }

            log.info("Repozytorium po translacji: " + docClassName);

            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

            DocumentClass documentClass = documentClassService.getDocumentClass(docClassName, new String[0]);

            if (documentClass == null) {
                statusCode = HttpServletResponse.SC_NOT_FOUND;
                errorDescr = "Repozytorium " + contRep + " nie istnieje w systemie";
                throw new SAPContentServerException(errorDescr);
            } else {
                log.debug("W Content Server istnieje repozytorium " + contRep);

                DocumentClassIndexFinder documentClassIndexFinder = FinderFactory.getDocumentClassIndexFinder();

                /**Pobiera listę wskaźników dla danego repozytorium*/
                List<DocumentClassIndex> documentClassIndexes = documentClassIndexFinder.findByDocumentClass(documentClass.getId());

                /**mapa z informacjami na temat dokumentu*/
                Map<Long, Object> searchIndexes = new HashMap<>();

                /**umieszczenie w mapie informacji o id dokumentu*/
                searchIndexes.put(SAPContentServerTools.getIndexIdByName(documentClassIndexes, DOC_ID_INDEX_NAME), docId);

                DocumentFinder documentFinder = FinderFactory.getDocumentFinder();

                /**wyszukujemy dokumentu na podstawie informacji o dokumencie oraz repozytorium do którego należy dokument*/
                CountedResult<WfDocument> documents = documentFinder.findByIndexes(documentClass.getId(), searchIndexes, new ArrayList<>(), 0, 1, new String[0]);

                /**jeżeli nie udało się odnaleźć dokładnie jednego dokumentu*/
                if (documents.getTotal() != 1) {
                    statusCode = HttpServletResponse.SC_NOT_FOUND;
                    errorDescr = "Nie znaleziono dokumentu o identyfikatorze " + docId;
                    throw new SAPContentServerException(errorDescr);
                } else {
                    /**wybranie z listy odnalezionego dokumentu*/
                    WfDocument document = documents.getData().get(0);

                    DocumentService documentService = ServiceFactory.getDocumentService();
                    /**usunięcie pobranego dokumentu*/
                    documentService.deleteDocument(document);

                    try {
                        DocumentClassActionService documentClassActionService = CoreServiceFactory.getDocumentClassActionService();
                        /**wykonanie akcji usunięcia dokumentu dla danego repozytorium*/
                        documentClassActionService.executeArchiveActions(document, DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE);

                        statusCode = HttpServletResponse.SC_OK;
                    } catch (Exception e) {
                        log.error("Błąd podczas wykonwyania akcji usunięcia dokumentu z archiwum");
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } catch (SAPContentServerException e) {
            log.warn(e.getMessage());
        } catch (Exception e) {
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            log.error(e.getMessage(), e);
        }
        try {
            log.debug("Ustawianie kodu statusu odpowiedzi na " + statusCode);
            /**ustawienie statusu odpowiedzi*/
            response.setStatus(statusCode);
            response.setHeader("Server", "SAP Content Server");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
