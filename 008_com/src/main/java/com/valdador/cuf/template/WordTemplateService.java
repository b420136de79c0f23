/*
 * Fills Word templates with workflow process or activity data and writes the result as DOCX or
 * PDF, then either archives it to the process or keeps it in a temp-file cache under a UUID. The
 * public generateForProcess and generateForActivity overloads all lead to two private generate
 * methods: one locates the template by path, or by name within the process definition, and the
 * other by file id. Both build their data with populateContext and hand it to
 * PrepeareDoc.prepareDocument, which writes to the caller's output file. The attach and UUID
 * methods generate into a temporary file and delete it in finally. The cache used by
 * generateDocumentUUID and getTemporaryDocument is only usable after initialize has run.
 */
package com.valdador.cuf.template;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.cuf.util.TemporaryFile;
import com.valdador.cuf.util.template.WordTemplateUtil;
import com.valdador.cuf.web.dto.template.DocumentInfo;
import com.valdador.cuf.web.dto.template.WordTemplateForm;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.TempFileStream;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import jakarta.persistence.NoResultException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;

@Service
@Provides(WordTemplateService.class)
public class WordTemplateService {

    @Autowired
    private ProcessService processService;

    /**
     * Used only to load the process with its definition when resolving a template by name; the
     * unqualified processService supplies the process data map.
     */
    @Autowired
    @Qualifier("sharkProcessService")
    private ProcessService sharkProcessService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private DocumentTemplateService templateService;

    @Autowired
    private DocumentFinder documentFinder;

    @Autowired
    private CommentService commentService;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Built in initialize rather than injected, so it stays null until the post-construct step has
     * run.
     */
    private PlusWorkflowTempFileCache temporaryDocumentCache;

    /**
     * Only PDF is tested, as format == PDF; DOCX or a null format both pass false to the
     * converter's PDF flag.
     */
    public enum OutputFormat {
        PDF, DOCX
    }

    public enum DocumentOwner {
        Administrator,
        LoggedUser
    }

    /**
     * Creates the cache with the builder's default settings under a fixed system cache id.
     */
    @PostConstruct
    private void initialize() {
        temporaryDocumentCache = cacheFactory.createTempFileCache(SystemCacheId.WORD_TEMPLATE_SERVICE_DOCUMENT_CACHE,
                TempFileCacheConfig.builder().build());
    }

    /**
     * The process and its definition are loaded even when a template path is given. With a blank
     * path, the template is looked up by name within that process definition. For example,
     * generateForProcess(out, "Invoice", "p1", PDF) passes "", so "Invoice" is searched under p1's
     * definition id. A missing template throws IllegalArgumentException, and a null result from
     * prepareDocument throws ServiceException.
     */
    private void generate(File output, String templateName, String processId, String activityId,
                           Map<String, Object> mappings, OutputFormat format, String templatePath) throws NoResultException {
        com.valdador.pwfl.workflow.process.Process process = sharkProcessService.getProcess(processId,
                new String[] { "processDefinition" });
        ProcessDefinition processDefinitionEntity = process.getProcessDefinition();
        String processDefId = processDefinitionEntity.getProcessDefinitionId();

        if (StringUtils.isBlank(templatePath)) {
            DocumentTemplateTable template = templateService.getByNameAndProcess(templateName, processDefId);

            if (template == null) {
                throw new IllegalArgumentException("Document template with name [" + templateName + "] not found");
            }

            templatePath = template.getTemplatePath();
        }
        String outputPath = output.getAbsolutePath();
        Map<String, Object> context = populateContext(processId, activityId, mappings);
        File resultFile = PrepeareDoc.prepareDocument(templatePath, outputPath, context, null, "@", processId, null, null,
                format == OutputFormat.PDF);
        if (resultFile == null) {
            throw new ServiceException("Error occured while generating document.");
        }
    }

    /**
     * The template is identified by fileId, so neither the process nor the template table is read
     * here; only the data map is built before conversion.
     */
    private void generate(File output, String templateName, String processId, String activityId,
                          Map<String, Object> mappings, OutputFormat format, Long fileId) throws NoResultException {

        String outputPath = output.getAbsolutePath();
        Map<String, Object> context = populateContext(processId, activityId, mappings);
        File resultFile = PrepeareDoc.prepareDocument(outputPath, context, null, "@", processId, null, null,
                format == OutputFormat.PDF, fileId);
        if (resultFile == null) {
            throw new ServiceException("Error occured while generating document.");
        }
    }

    /**
     * Passing "" makes generate always resolve the template by name.
     */
    public void generateForProcess(File output, String templateName, String processId, OutputFormat format) {
        generate(output, templateName, processId, null, null, format, "");
    }

    public void generateForProcess(File output, String templateName, String processId, Map<String, Object> mappings,
                                   OutputFormat format) {
        generate(output, templateName, processId, null, mappings, format, "");
    }

    public void generateForProcess(File output, String templateName, String processId, Map<String, Object> mappings,
                                   OutputFormat format, String templatePath) {
        generate(output, templateName, processId, null, mappings, format, templatePath);
    }

    /**
     * The primitive fileId is boxed to Long, which selects the file-id variant of generate rather
     * than the String-path one.
     */
    public void generateForProcess(File output, String templateName, String processId, Map<String, Object> mappings,
                                   OutputFormat format, long fileId) {
        generate(output, templateName, processId, null, mappings, format, fileId);
    }

    /**
     * Supplying an activityId makes populateContext start from the activity's data instead of the
     * process's.
     */
    public void generateForActivity(File output, String templateName, String processId, String activityId,
                                    OutputFormat format) {
        generate(output, templateName, processId, activityId, null, format, "");
    }

    public void generateForActivity(File output, String templateName, String processId, String activityId,
                                    Map<String, Object> mappings, OutputFormat format) {
        generate(output, templateName, processId, activityId, mappings, format, "");
    }

    public void generateForActivity(File output, String templateName, String processId, String activityId,
                                    Map<String, Object> mappings, OutputFormat format, String templatePath) {
        generate(output, templateName, processId, activityId, mappings, format, templatePath);
    }

    public void generateForActivity(File output, String templateName, String processId, String activityId,
                                    Map<String, Object> mappings, OutputFormat format, long fileId) {
        generate(output, templateName, processId, activityId, mappings, format, fileId);
    }

    /**
     * Generates with activity data into a temporary file, archives it and optionally attaches it
     * to the process through WordTemplateUtil. It returns a DocumentInfo holding the archived
     * file's id. The temp file is deleted whether archiving succeeds or throws, and any exception
     * still propagates to the caller.
     */
    public DocumentInfo generateForActivityAndAttach(WordTemplateForm config) throws Exception {
        DocumentInfo doc = new DocumentInfo();
        File document = TemporaryFile.create();
        try {
            generateForActivity(config, document);
            WfDocument wfDoc = WordTemplateUtil.archiveAndAttachToProcess(document, config.getProcessId(),
                    config.getActivityId(), config.getDocumentClass(), config.getTemplate(), config.getFormat(),
                    config.isAttachToProcess(), config.isNewVersion(), config.getDocumentName(), config.getDescription(),
                    config.getIndexes(), config.getDocumentOwner());
            doc.setId(wfDoc.getFile().getId());
        } finally {
            FileUtils.deleteQuietly(document);
        }
        return doc;
    }

    /**
     * A non-null fileId wins over templatePath. A blank templatePath then falls back to looking up
     * config.getTemplate() by name.
     */
    private void generateForActivity(WordTemplateForm config, File document) {
        if (config.getFileId() != null) {
            generateForActivity(document, config.getTemplate(), config.getProcessId(), config.getActivityId(),
                    config.getMappings(), config.getFormat(), config.getFileId());
        } else {
            generateForActivity(document, config.getTemplate(), config.getProcessId(), config.getActivityId(),
                    config.getMappings(), config.getFormat(), config.getTemplatePath());
        }
    }

    /**
     * Builds the data from the process only, yet config.getActivityId() is still handed to the
     * archiving step.
     */
    public DocumentInfo generateAndAttach(WordTemplateForm config) throws Exception {
        DocumentInfo doc = new DocumentInfo();
        File document = TemporaryFile.create();
        try {
            generateForProcess(config, document);
            WfDocument wfDoc = WordTemplateUtil.archiveAndAttachToProcess(document, config.getProcessId(),
                    config.getActivityId(), config.getDocumentClass(), config.getTemplate(), config.getFormat(),
                    config.isAttachToProcess(), config.isNewVersion(), config.getDocumentName(), config.getDescription(),
                    config.getIndexes(), config.getDocumentOwner());

            doc.setId(wfDoc.getFile().getId());
        } finally {
            FileUtils.deleteQuietly(document);
        }
        return doc;
    }

    private void generateForProcess(WordTemplateForm config, File document) {
        if (config.getFileId() != null) {
            generateForProcess(document, config.getTemplate(), config.getProcessId(), config.getMappings(),
                    config.getFormat(), config.getFileId());
        } else {
            generateForProcess(document, config.getTemplate(), config.getProcessId(), config.getMappings(),
                    config.getFormat(), config.getTemplatePath());
        }
    }

    /**
     * The input stream is closed by the inner try-with-resources before the outer finally deletes
     * the temp file, so the cache has finished reading the content first. The returned UUID string
     * is the key for getTemporaryDocument.
     */
    public String generateDocumentUUID(WordTemplateForm config) throws IOException {
        File document = TemporaryFile.create();
        try {
            generateForProcess(config, document);
            try (InputStream is = new FileInputStream(document)) {
                UUID id = temporaryDocumentCache.put(is);
                return id.toString();
            }
        } finally {
            FileUtils.deleteQuietly(document);
        }
    }

    /**
     * A malformed string makes UUID.fromString throw IllegalArgumentException. An unknown or
     * missing id raises HttpServerErrorException carrying NOT_FOUND. The returned stream is
     * already open.
     */
    public InputStream getTemporaryDocument(String uuid) throws IOException {
        UUID id = UUID.fromString(uuid);
        TempFileStream tempFileStream =
                temporaryDocumentCache
                        .getStream(id, true)
                        .orElseThrow(() -> new HttpServerErrorException(HttpStatus.NOT_FOUND));
        return tempFileStream.getOpenedInputStream();
    }

    /**
     * Adds four keys whose values the wrapper derives from all comments of the process. These are
     * author, date, activity name and content.
     */
    private void processCommentContext(Map<String, Object> context, String processId) {
        List<Comment> commentsList = commentService.getCommentsForProcess(processId);
        WordTemplateCommentWrapper wordTemplateCommentWrapper = new WordTemplateCommentWrapper(commentsList);
        context.put("process.comment.author", wordTemplateCommentWrapper.getCommentsAuthors());
        context.put("process.comment.date", wordTemplateCommentWrapper.getCommentsDates());
        context.put("process.comment.activity_name", wordTemplateCommentWrapper.getCommentsActivitiesNames());
        context.put("process.comment.content", wordTemplateCommentWrapper.getCommentsContents());
    }

    private void processDocumentContext(Map<String, Object> context, String processId) {
        // The documentClass relation is loaded because the wrapper reads each document's class
        // name.
        List<WfDocument> documentsList = documentFinder.getDocumentsFromProcess(processId, new String[] { "documentClass" });
        WordTemplateDocumentWrapper wordTemplateDocumentWrapper = new WordTemplateDocumentWrapper(documentsList);
        context.put("process.document.name", wordTemplateDocumentWrapper.getDocumentsNames());
        context.put("process.document.description", wordTemplateDocumentWrapper.getDocumentsDescriptions());
        context.put("process.document.class_name", wordTemplateDocumentWrapper.getDocumentsClassNames());
        context.put("process.document.date", wordTemplateDocumentWrapper.getDocumentsDates());
        context.put("process.document.uploader", wordTemplateDocumentWrapper.getDocumentsClassUploaders());
    }

    /**
     * Adds the process's activity history under five activity.history keys, with activities loaded
     * together with their process relation.
     */
    private void activityHistoryContext(Map<String, Object> context, String processId) {
        List<Activity> activitiesFromProcess = activityFinder.findByProcessId(processId, new String[] { "process" });
        WordTemplateActivityHistoryWrapper wtp = new WordTemplateActivityHistoryWrapper(activitiesFromProcess);
        context.put("activity.history.name", wtp.getHistoryActivitiesNames());
        context.put("activity.history.start_date", wtp.getHistoryActivitiesStartDates());
        context.put("activity.history.finish_date", wtp.getHistoryActivitiesFinishDates());
        context.put("activity.history.performer", wtp.getHistoryActivitiesPerformers());
        context.put("activity.history.status", wtp.getHistoryActivitiesStatuses());
    }

    /**
     * Starts from the activity's data map when activityId is non-null, otherwise from the
     * process's. It then puts comment, document and history keys into that same returned map, so
     * the map must accept puts. Caller mappings are applied last. A mapping such as
     * "process.comment.author" therefore replaces the generated value, and null or empty mappings
     * leave the map unchanged.
     */
    private Map<String, Object> populateContext(String processId, String activityId, Map<String, Object> mappings) {
        Map<String, Object> context;
        if (activityId != null) {
            context = activityService.getActivityContext(processId, activityId);
        } else {
            context = processService.getProcessContext(processId);
        }
        processCommentContext(context, processId);
        processDocumentContext(context, processId);
        activityHistoryContext(context, processId);
        if (mappings != null && !mappings.isEmpty()) {
            context.putAll(mappings);
        }
        return context;
    }

}
