/*
 * Exports the process's first attached document and its data to the middleware, unless the process
 * has a reject value, in which case the export is skipped and counted as success. Action is set to
 * "success" or "error" and saved in the finally block, so the context is stored on every path.
 * Exceptions are logged and reported as an admin comment, and they are not rethrown.
 */
package com.valdador.client.util.extension.invoicesProcess.automatictasks;

import com.valdador.client.util.extension.Tools;
import com.valdador.client.util.extension.integrations.MiddlewareManager;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SendDataToMiddleware {
    public static Logger log = Logger.getLogger(SendDataToMiddleware.class);

    public static void execute(AppParameter processid, AppParameter activityid) throws ClassNotFoundException {
        log.trace("*** SendToMiddleware application ***");
        String sProcessId = (String) processid.the_value;
        String sActivityId = (String) activityid.the_value;
        ProcessService ps = ServiceFactory.getProcessService();
        Map<String, Object> ctx = ps.getProcessContext(sProcessId);
        String action = (String) ctx.get("Action");

        try {
            // Any non-empty reject value skips the export; a missing reject key throws and is
            // handled as an error.
            if (!ctx.get("reject").toString().equals("")) {
                log.debug("Proces ma wypelnione pole REJECT = " + ctx.get("reject") + ". Pomijamy przesylanie danych do Middleware");
                action = "success";
            } else {
                DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
                // An empty type array is passed as the filter; only the first returned document is
                // exported, even when several are found.
                List<WfDocument> wfDocuments = documentFinder.getDocumentsFromProcess(sProcessId, new String[0]);
                if (wfDocuments.isEmpty()) {
                    action = "error";
                    Tools.addCommentAsAdmin("No invoice document in process", sActivityId, sProcessId);
                } else {
                    log.debug("Znaleziono nastepujaca liczbe faktur: " + wfDocuments.size());
                    // A missing country_symbol throws here and ends in the error path.
                    MiddlewareManager.exportInvoiceDataToMiddleware(wfDocuments.get(0), sProcessId, ctx.get("country_symbol").toString());
                    action = "success";
                }
            }

        } catch (Exception e) {
            log.error("Blad podczas wykonywania zadania SendToMiddleware");
            log.error(e.getMessage(), e);
            Tools.addCommentAsAdmin("SendToMiddleware ERROR. Error: " + e.getMessage(), sActivityId, sProcessId);
            action = "error";
        } finally {

            // Runs after the catch block too, so the chosen Action is saved even on failure; the
            // workflow branches on this Action.
            ctx.put("Action", action);
            ps.setProcessContext(sProcessId, ctx);
        }
    }
}
