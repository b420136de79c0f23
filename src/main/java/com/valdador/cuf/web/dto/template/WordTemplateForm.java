package com.valdador.cuf.web.dto.template;

import com.valdador.cuf.template.WordTemplateService;

import java.util.HashMap;
import java.util.Map;

/**
 * What a document made from a Word template is made of and where it goes: the template, the
 * process (and activity) whose data fill it, the output format, and whether and how it is
 * archived and attached to the process.
 */
public class WordTemplateForm {

	/** The name of the document template. */
	private String template;

	/** The path of a template file used instead of the stored template. */
	private String templatePath;

	/** The archive file used as the template instead of the stored one. */
	private Long fileId;

	/** The process whose data fill the template. */
	private String processId;

	/** The activity whose data fill the template (null: the process). */
	private String activityId;

	/** The extra values put into the template, by marker. */
	private Map<String, Object> mappings = new HashMap<String, Object>();

	/** The format of the made document. */
	private WordTemplateService.OutputFormat format;

	/** The document class the document is archived in. */
	private String documentClass;

	/** The file name of the document (without extension). */
	private String documentName;

	/** The description of the archived document. */
	private String description;

	/** The owner of the archived document. */
	private String documentOwner;

	/** The index values of the archived document. */
	private Map<String, String> indexes = new HashMap<String, String>();

	/** The whether the document is archived. */
	private boolean attachToArchive;

	/** The whether the document is attached to the process. */
	private boolean attachToProcess;

	/** The whether it is saved as a new version of a document of the same name. */
	private boolean newVersion;

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public Map<String, Object> getMappings() {
		return mappings;
	}

	public void setMappings(Map<String, Object> mappings) {
		this.mappings = mappings;
	}

	public WordTemplateService.OutputFormat getFormat() {
		return format;
	}

	public void setFormat(WordTemplateService.OutputFormat format) {
		this.format = format;
	}

	public String getDocumentClass() {
		return documentClass;
	}

	public void setDocumentClass(String documentClass) {
		this.documentClass = documentClass;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDocumentOwner() {
		return documentOwner;
	}

	public void setDocumentOwner(String documentOwner) {
		this.documentOwner = documentOwner;
	}

	public Map<String, String> getIndexes() {
		return indexes;
	}

	public void setIndexes(Map<String, String> indexes) {
		this.indexes = indexes;
	}

	public boolean isAttachToArchive() {
		return attachToArchive;
	}

	public void setAttachToArchive(boolean attachToArchive) {
		this.attachToArchive = attachToArchive;
	}

	public boolean isAttachToProcess() {
		return attachToProcess;
	}

	public void setAttachToProcess(boolean attachToProcess) {
		this.attachToProcess = attachToProcess;
	}

	public boolean isNewVersion() {
		return newVersion;
	}

	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}

}
