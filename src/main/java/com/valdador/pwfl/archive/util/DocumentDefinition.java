package com.valdador.pwfl.archive.util;

import java.io.InputStream;
import java.util.Map;


/**
 * What a caller gives to store a new document in the archive (FileSaver.addFile,
 * DocumentService.addDocument): the bytes, the class, the index values by index id, and
 * optionally the process (and activity) the document is attached to.
 */
public class DocumentDefinition {

	private InputStream inputStream;

	private Long documentClassId;

	/** Index values by index id. */
	private Map<Long, Object> indexes;

	private String fileName;

	private String description;

	/** Login of the user who adds the document. */
	private String userName;

	/** Process to attach the document to; none when blank. */
	private String processId;

	/** Activity of that process; blank attaches to the process's open activities. */
	private String activityId;

	/**
	 * When true and exactly one document of the class has the same index values, the new file is
	 * stored as its next version.
	 */
	private boolean saveAsNewVersion;

	/** Text recognised in the document (OCR); used for the full-text index instead of the bytes. */
	private String OCRContent;

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public Long getDocumentClassId() {
		return documentClassId;
	}

	public void setDocumentClassId(Long documentClassId) {
		this.documentClassId = documentClassId;
	}

	public Map<Long, Object> getIndexes() {
		return indexes;
	}

	public void setIndexes(Map<Long, Object> indexes) {
		this.indexes = indexes;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public boolean isSaveAsNewVersion() {
		return saveAsNewVersion;
	}

	public void setSaveAsNewVersion(boolean saveAsNewVersion) {
		this.saveAsNewVersion = saveAsNewVersion;
	}

	public String getOCRContent() {
		return OCRContent;
	}

	public void setOCRContent(String OCRContent) {
		this.OCRContent = OCRContent;
	}

}
