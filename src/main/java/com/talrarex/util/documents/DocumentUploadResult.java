/*
 * Pairs the id of an uploaded file with the result of saving its indexes or a new version, so both
 * travel together. DocumentActions reads only the file id from it.
 */
package com.talrarex.util.documents;

import com.talrarex.database.files.FileVersionsManager;

public class DocumentUploadResult {
	
	/**
	 * identyfikator pliku
	 */
	private long fileId;
	
	/**
	 * Obiekt zawierający informacje o akcji na dokumencie
	 */
	private FileVersionsManager.DocumentActionResult documentActionResult;
	
	/**
	 * Stores both values as given, with no null check on documentActionResult.
	 */
	public DocumentUploadResult(long fileId, FileVersionsManager.DocumentActionResult documentActionResult) {
		super();
		this.fileId = fileId;
		this.documentActionResult = documentActionResult;
	}
	public long getFileId() {
		return fileId;
	}
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}
	public FileVersionsManager.DocumentActionResult getDocumentActionResult() {
		return documentActionResult;
	}
	public void setDocumentActionResult(
			FileVersionsManager.DocumentActionResult documentActionResult) {
		this.documentActionResult = documentActionResult;
	}
	
	
	

}
