/*
 * Fills a document template with the context variables of a workflow process, or of one of its
 * activities, and writes the result to a file as PDF or DOCX. Every public generateForProcess and
 * generateForActivity overload funnels into one of two private generate methods. One resolves the
 * template by path or by name within the process definition; the other hands a stored file id to
 * PrepeareDoc. generateAndAttach and generateForActivityAndAttach render into a temporary file,
 * archive it through WordTemplateUtil, and return the archived file id. generateDocumentUUID
 * instead keeps the bytes in a static in-memory map under a random UUID, which
 * getTemporaryDocument removes on first read.
 */
package com.valdador.cuf.template;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.cuf.util.TemporaryFile;
import com.valdador.cuf.util.template.WordTemplateUtil;
import com.valdador.cuf.web.dto.template.DocumentInfo;
import com.valdador.cuf.web.dto.template.WordTemplateForm;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.persistence.NoResultException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;

@Service
@Provides(WordTemplateService.class)
public class WordTemplateService {
    @Autowired
    private ProcessService processService;
    
    @Autowired
    private ActivityService activityService;
    
    @Autowired
    private DocumentTemplateService templateService;
    
    public enum OutputFormat {
        PDF, DOCX
    }
    
    /**
     * Static, so it is shared by every instance and every thread, hence the concurrent map. An
     * entry is removed only by getTemporaryDocument.
     */
    private static ConcurrentMap<UUID, InputStream> oneTimeDocuments = new ConcurrentHashMap<>();


    /**
     * The process is loaded together with its processDefinition so that the definition id is
     * available for the name lookup. The process is loaded even when a template path is given. The
     * context comes from populateContext.
     */
    private void generate(File output, String templateName, String processId, String activityId, Map<String, Object> mappings, OutputFormat format, String templatePath) throws NoResultException {
        
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId,new String[]{"processDefinition"});
        ProcessDefinition processDefinitionEntity = process.getProcessDefinition();
        
        // without an explicit path the template is looked up by name in the process definition
        if(StringUtils.isBlank(templatePath)) {
            DocumentTemplateTable template = templateService.getByNameAndProcess(templateName, processDefinitionEntity.getProcessDefinitionId());
            if (template == null) {
                throw new IllegalArgumentException("Document template with name [" + templateName + "] not found");
            }
            templatePath = template.getTemplatePath();
        }
             
        String outputPath = output.getAbsolutePath();
        Map<String, Object> context = populateContext(processId, activityId, mappings);
        // The final argument is true only for OutputFormat.PDF, so DOCX selects the non-PDF
        // output.
        PrepeareDoc.prepareDocument(templatePath, outputPath, context, null, "@", processId, null, null, format == OutputFormat.PDF);
    }
    
    /**
     * Variant for a stored template file. No process or template lookup happens here, and
     * templateName is not used. The file id goes to PrepeareDoc with the same context and format
     * flag.
     */
    private void generate(File output, String templateName, String processId, String activityId, Map<String, Object> mappings, OutputFormat format, Long fileId) throws NoResultException {
        String outputPath = output.getAbsolutePath();
        Map<String, Object> context = populateContext(processId, activityId, mappings);
        PrepeareDoc.prepareDocument(outputPath, context, null, "@", processId, null, null, format == OutputFormat.PDF, fileId);
    }

    /**
     * Generate filled document for process.
     *
     * @param output
     * @param templateName
     * @param processId
     * @param format
     */
    public void generateForProcess(File output, String templateName, String processId, OutputFormat format) {
    	// An empty templatePath counts as blank in generate, so the template is looked up by
    	// templateName in the process definition.
    	generate(output, templateName, processId, null, null, format, "");
       
    }

    /**
     * Generate filled document for process.
     *
     * @param output
     * @param templateName
     * @param processId
     * @param mappings
     * @param format
     */
    public void generateForProcess(File output, String templateName, String processId, Map<String, Object> mappings, OutputFormat format) {
    	generate(output, templateName, processId, null, mappings, format, "");
    }
    
    public void generateForProcess(File output, String templateName, String processId, Map<String, Object> mappings, OutputFormat format, String templatePath) {
    	generate(output, templateName, processId, null, mappings, format, templatePath);
    }
    
    /**
     * The primitive long is boxed to Long, which selects the file-id generate overload rather than
     * the templatePath one.
     */
    public void generateForProcess(File output, String templateName, String processId, Map<String, Object> mappings, OutputFormat format, long fileId) {
    	generate(output, templateName, processId, null, mappings, format, fileId);
    }

    /**
     * Generate filled document for activity.
     *
     * @param output
     * @param templateName
     * @param processId
     * @param activityId
     * @param format
     */
    public void generateForActivity(File output, String templateName, String processId, String activityId, OutputFormat format) {
    	generate(output, templateName, processId, activityId, null, format, "");
    }

    /**
     * Generate filled document for activity.
     *
     * @param output
     * @param templateName
     * @param processId
     * @param activityId
     * @param mappings
     * @param format
     */
    public void generateForActivity(File output, String templateName, String processId, String activityId, Map<String, Object> mappings, OutputFormat format) {
    	generate(output, templateName, processId, activityId, mappings, format, "");
    }
    
    public void generateForActivity(File output, String templateName, String processId, String activityId, Map<String, Object> mappings, OutputFormat format, String templatePath) {
    	generate(output, templateName, processId, activityId, mappings, format, templatePath);
    }

    public void generateForActivity(File output, String templateName, String processId, String activityId, Map<String, Object> mappings, OutputFormat format, long fileId) {
    	generate(output, templateName, processId, activityId, mappings, format, fileId);
    }
    /**
     * Generate filled document for activity, archive it and optionally attach it
     * to the process, as a new version of an existing document if requested.
     *
     * @param config
     * @throws Exception
     */

    public DocumentInfo generateForActivityAndAttach(WordTemplateForm config) throws Exception {     
        // The temporary file lives only for this call. The finally block deletes it whether
        // generation or archiving succeeds or throws. The returned DocumentInfo carries only the
        // id of the archived file.
        DocumentInfo doc = new DocumentInfo();
        File document = TemporaryFile.create();
        try {           
        	generateForActivity(config, document);
        	// Archiving runs only after generation has written the file. The form's flags decide
        	// whether the document is attached, checked in as a new version, or only archived.
        	WfDocument wfDoc = WordTemplateUtil.archiveAndAttachToProcess(document, config.getProcessId(),config.getActivityId(),  config.getDocumentClass(), config.getTemplate(), 
        			config.getFormat(), config.isAttachToProcess(), config.isNewVersion(), config.getDocumentName());            
            doc.setId(wfDoc.getFile().getId());
        } finally {
            FileUtils.deleteQuietly(document);
        }
        return doc;
    }
    
    private void generateForActivity(WordTemplateForm config, File document) {

        // A non-null fileId in the form takes precedence and templatePath is then ignored.
        // Otherwise templatePath is used, and if it is blank the template is looked up by name.
        if(config.getFileId() != null) {
        	generateForActivity(document,  config.getTemplate(), config.getProcessId(), config.getActivityId(), config.getMappings(), 
        			config.getFormat(), config.getFileId());  
        } else {
        	generateForActivity(document,  config.getTemplate(), config.getProcessId(), config.getActivityId(), config.getMappings(), 
        			config.getFormat(), config.getTemplatePath());   
        }
    }

    /**
     * Same flow as generateForActivityAndAttach, but the document is rendered with the process
     * context only. The form's activityId is still passed to WordTemplateUtil for attaching and
     * for the document class actions.
     */
    public DocumentInfo generateAndAttach(WordTemplateForm config) throws Exception {
        DocumentInfo doc = new DocumentInfo();             
        File document = TemporaryFile.create();
        try {
            generateForProcess(config, document); 
            WfDocument wfDoc = WordTemplateUtil.archiveAndAttachToProcess(document, config.getProcessId(),config.getActivityId(),  config.getDocumentClass(), config.getTemplate(), 
            		config.getFormat(), config.isAttachToProcess(), config.isNewVersion(), config.getDocumentName());         
            doc.setId(wfDoc.getFile().getId());          
        } finally {
            FileUtils.deleteQuietly(document);
        }
        return doc;
    }

    private void generateForProcess(WordTemplateForm config, File document) {

        // Same source choice as the activity variant: fileId first, then templatePath, then a
        // lookup by template name.
        if(config.getFileId() != null) {
        	generateForProcess(document,  config.getTemplate(), config.getProcessId(), config.getMappings(), 
        			config.getFormat(), config.getFileId());        	
        } else {
        	generateForProcess(document,  config.getTemplate(), config.getProcessId(), config.getMappings(), 
        			config.getFormat(), config.getTemplatePath());       	
        }
    }


    /**
     * Generate document and keep it in memory as a temporary document (not archived). Returns
     * a one-time id of the document. Can be used with
     * <code>getTemporaryDocument()</code> function.
     *
     * @param config
     * @return
     * @throws java.io.IOException
     */
    public String generateDocumentUUID(WordTemplateForm config) throws IOException {
        File document = TemporaryFile.create();
        try {
            generateForProcess(config, document);
            // The whole file is read into a byte array, so the temporary file can be deleted in
            // finally while the returned stream still reads from memory.
            InputStream is = new ByteArrayInputStream(FileUtils.readFileToByteArray(document));
            UUID id = UUID.randomUUID();
            // The UUID string returned below is the only handle the caller has for
            // getTemporaryDocument.
            oneTimeDocuments.put(id, is);
            return id.toString();
        } finally {
            FileUtils.deleteQuietly(document);
        }
    }

    /**
     * Get the document that was previously generated as a temporary file (not
     * archived). The document is removed from the store, so it is available only
     * once.
     *
     * @param uuid
     * @throws java.io.IOException
     */
    public InputStream getTemporaryDocument(String uuid) throws IOException {
        // UUID.fromString throws IllegalArgumentException for a malformed string. remove fetches
        // and deletes the entry in one step, so a second call with the same id gets null and a
        // NOT_FOUND HttpServerErrorException.
        UUID id = UUID.fromString(uuid);
        InputStream is = oneTimeDocuments.remove(id);
        if (is == null) {
            throw new HttpServerErrorException(HttpStatus.NOT_FOUND);
        }
        return is;
    }

    /**
     * Uses the activity context when activityId is given, otherwise the process context. Mappings
     * are written on top with putAll into the map the service returned, so a mapping overrides a
     * context value with the same key. For example, context {name=A} plus mappings {name=B} yields
     * name=B. Null or empty mappings leave the context as it is.
     */
    private Map<String, Object> populateContext(String processId, String activityId, Map<String, Object> mappings) {
        Map<String, Object> context;
        if (activityId != null) {
            context = activityService.getActivityContext(processId, activityId);
        } else {
            context = processService.getProcessContext(processId);
        }
        if (mappings != null && !mappings.isEmpty()) {
            context.putAll(mappings);
        }
        return context;
    }
}
