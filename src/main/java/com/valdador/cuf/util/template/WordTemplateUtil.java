/*
 * Stores a generated template file as an archive document and links it to a workflow process.
 * archiveAndAttachToProcess either delegates to attachToProcess or only adds the file to the
 * archive. attachToProcess attaches the file to the process activity, and can instead check it in
 * as a new version of the only existing document of the class. In both cases the document class
 * actions for a new document in the process run afterwards. File names come either from a
 * caller-supplied base name plus the format extension, or from the template and process name read
 * inside a Shark transaction.
 */
package com.valdador.cuf.util.template;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.springframework.transaction.TransactionStatus;

public class WordTemplateUtil {

    /**
     * Looked up once when the class is initialized and shared by every call.
     */
    private static DocumentService documentService = ServiceFactory.getDocumentService();
    private static DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
    private static DocumentClassActionService docClassActionService = ServiceFactory.getDocumentClassActionService();

    /**
     * Archive document and optionally attach it to process/activity.
     *
     * @param document
     * @param processId
     * @param activityId
     * @param documentClass
     * @param template
     * @param format
     * @param attachToProcess
     * @param saveAsNewVersion
     * @return
     * @throws Exception
     */
    public static WfDocument archiveAndAttachToProcess(File document, String processId, String activityId,
            String documentClass, String template, WordTemplateService.OutputFormat format,
            boolean attachToProcess, boolean saveAsNewVersion) throws Exception {
        // A null customFileName makes getDocDefiniton build the name from the template and process
        // through getFileName.
        return archiveAndAttachToProcess(document, processId, activityId, documentClass,
                template, format, attachToProcess, saveAsNewVersion, null);
    }

    /**
     * Attach file to process activity, optionally as a new version of an
     * existing document of the class.
     *
     * @param f
     * @param process
     * @param activity
     * @param template
     * @param docClass
     * @param format
     * @param saveAsNewVersion
     * @return
     * @throws Exception
     */
    public static WfDocument attachToProcess(File f, String process, String activity,
            String template, String docClass, WordTemplateService.OutputFormat format, boolean saveAsNewVersion)
            throws Exception {
        return attachToProcess(f, process, activity, template, docClass, format, saveAsNewVersion, null);
    }

    /**
     * Archive document and optionally attach it to process/activity.
     *
     * @param document
     * @param processId
     * @param activityId
     * @param documentClass
     * @param template
     * @param format
     * @param attachToProcess
     * @param saveAsNewVersion
     * @param customFileName
     * @return
     * @throws Exception
     */
    public static WfDocument archiveAndAttachToProcess(File document, String processId, String activityId,
            String documentClass, String template, WordTemplateService.OutputFormat format,
            boolean attachToProcess, boolean saveAsNewVersion, String customFileName) throws Exception {
        WfDocument doc;
        if (attachToProcess) {
            doc = attachToProcess(document, processId, activityId, template, documentClass,
                    format, saveAsNewVersion, customFileName);
        } else {
            // Unattached path: the document is only added to the archive, and the stream is closed
            // in finally after addDocument has used it.
            final InputStream input = new FileInputStream(document);
            try {
                DocumentDefinition definition = getDocDefiniton(processId, template, documentClass, format,
                        input, customFileName);
                doc = documentService.addDocument(definition);
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
        // Runs for both branches, including when attachToProcess checked the file in as a new
        // version of an existing document rather than creating one.
        docClassActionService.executeProcessActions(doc, DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS, processId, activityId);
        return doc;
    }

    /**
     * Attach file to process activity, optionally as a new version of an
     * existing document of the class.
     *
     * @param f
     * @param process
     * @param activity
     * @param template
     * @param docClass
     * @param format
     * @param saveAsNewVersion
     * @param customFileName
     * @return
     * @throws Exception
     */
    public static WfDocument attachToProcess(File f, String process, String activity,
            String template, String docClass, WordTemplateService.OutputFormat format, boolean saveAsNewVersion,
            String customFileName) throws Exception {
        // The definition carries this stream, so it stays open until addDocument or checkIn has
        // consumed it, and is closed in finally.
        InputStream is = new FileInputStream(f);
        try {
            DocumentDefinition definition = getDocDefiniton(process, template, docClass, format, is, customFileName);
            if (saveAsNewVersion) {
                DocumentFinder finder = FinderFactory.getDocumentFinder();
                // Only documents of this activity are considered, and getSingleDocument picks one
                // of them only when exactly one has the requested class name.
                List<WfDocument> documents = finder.getDocumentsFromActivity(process, activity, "documentClass");
                FileService service = ServiceFactory.getFileService();
                WfDocument doc = getSingleDocument(documents, docClass);

                if (doc != null) {
                    // checkIn returns the id of the new version. That id is written into the
                    // existing WfDocument's file so callers see it, and this path does not call
                    // attachDocumentToProcess again.
                    Long newDocId = service.checkIn(definition, doc.getFile().getId(), null);
                    doc.getFile().setId(newDocId);
                    return doc;
                }
            }
            // Reached when no new version was requested, or when zero or several matching
            // documents exist. The file is then added as a new document and attached to the
            // process activity under the user name "admin".
            WfDocument doc = documentService.addDocument(definition);
            documentService.attachDocumentToProcess(doc, "admin", process, activity);
            return doc;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private static DocumentDefinition getDocDefiniton(String process, String template, String docClass,
            WordTemplateService.OutputFormat format, InputStream is, String customFileName) {
        DocumentDefinition definition = new DocumentDefinition();
        // For example, customFileName "Offer" with PDF gives "Offer.pdf". A custom name is not
        // passed through the character replacement that getFileName applies.
        String fileName = StringUtils.isBlank(customFileName)
                ? getFileName(process, template, format)
                : customFileName + "."
                + format.toString().toLowerCase();
        definition.setDocumentClassId(docClassService.getDocumentClass(docClass).getId());
        definition.setFileName(fileName);
        definition.setUserName("admin");
        definition.setDescription(docClass);
        definition.setInputStream(is);

        return definition;
    }

    public static String getFileName(String processId, String template, WordTemplateService.OutputFormat format) {
        // The name lookup runs inside a Shark transaction. Any exception from it, checked or
        // unchecked, is rethrown wrapped in IllegalStateException.
        SharkTransactionTemplate tx = new SharkTransactionTemplate();
        try {
            return tx.execute(new SharkTransactionCallback<String>() {

                @Override
                public String doInSharkTransaction(SharkTransaction transaction, TransactionStatus status)
                        throws Exception {
                    String name = WordTemplateUtil.getFileName(transaction, processId, template)
                            + "." + format.toString().toLowerCase();
                    // Every character other than whitespace, ASCII letters, digits, dot and hyphen
                    // becomes an underscore. For example, template "Offer" with process name
                    // "Sales/North" and DOCX gives "Offer - Sales_North.docx".
                    return name.replaceAll("[^\\sa-zA-Z0-9.-]", "_");
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String getFileName(SharkTransaction t, String processId, String template) throws Exception {
        WfProcess process = SharkFunctions.getWfProcess(t, processId);
        String processDefId = SharkFunctions.getProcessDefId(t, processId);
        // The display name comes from LanguageUtils, which is given the process's own name and its
        // definition id.
        String processName = LanguageUtils.getProcessName(process.name(t), processDefId);
        return template + " - " + processName;
    }

    /**
     * Returns the only document of the given class, or null when there is none
     * or more than one.
     */
    private static WfDocument getSingleDocument(List<WfDocument> documents, String className) {
        WfDocument document = null;
        for (WfDocument doc : documents) {
            if (doc.getFile().getDocumentClass().getName().equals(className)) {
                if (document == null) {
                    document = doc;
                } else {
                    // A second match ends the search at once. For classes [Invoice, Offer,
                    // Invoice] and the name Invoice the result is null, so attachToProcess adds a
                    // new document instead of checking in a version.
                    return null;
                }
            }
        }

        return document;
    }
}
