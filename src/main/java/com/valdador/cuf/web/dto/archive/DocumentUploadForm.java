package com.valdador.cuf.web.dto.archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * A multipart upload of files to the archive, with their class, indexes and the process and activity they
 * are attached to.
 */
public class DocumentUploadForm {

	/** The uploaded files. */
	private List<MultipartFile> files = new ArrayList<MultipartFile>();

	/** The names the files are archived under, in the order of the files (blank: the uploaded name). */
	private String[] fileNames = new String[0];

	/** The document class the files are archived in. */
	private Long documentClassId;

	/** The description of the archived documents. */
	private String description;

	/** The index values of the documents, by index id. */
	private Map<Long, Object> indexes = new HashMap<Long, Object>();

	/** The process the documents are attached to. */
	private String processId;

	/** The activity the documents are attached in. */
	private String activityId;

	/** The whether a file is saved as a new version of a document of the same name. */
	private boolean saveAsNewVersion;

	public List<MultipartFile> getFiles() {
		return files;
	}

	public void setFiles(List<MultipartFile> files) {
		this.files = files;
	}

	public String[] getFileNames() {
		return fileNames;
	}

	public void setFileNames(String[] fileNames) {
		this.fileNames = fileNames;
	}

	public Long getDocumentClassId() {
		return documentClassId;
	}

	public void setDocumentClassId(Long documentClassId) {
		this.documentClassId = documentClassId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Map<Long, Object> getIndexes() {
		return indexes;
	}

	public void setIndexes(Map<Long, Object> indexes) {
		this.indexes = indexes;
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

}
