package com.talrarex.util;

import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * A document of the archive as the older code passes it around: the row id in the index table of
 * its class, the id of its file, the class, its expiration, and the values of its indexes. When a
 * process or activity works on it, their ids go along.
 */
public class DocumentData implements Serializable {

	private static final long serialVersionUID = 1L;

	private long lDocumentId;
	private long lFileId;
	private long lDocClassId;
	private String lDocClassName;
	private String sExpiretionDate;
	private int expired;
	private String sDocumentDate;
	private String docClassViewName;
	private long lDocumentRights;
	private String indexBestFragment;
	private String sProcessId;
	private String sActivityId;
	private ArrayList<IndexData> alIndecies = new ArrayList<IndexData>();

	public DocumentData() {
	}

	/**
	 * @param documentId row id in the index table of the document class
	 * @param fileId id of the document's file
	 * @param expiretionDate expiration date as text, empty when none
	 * @param docClassName name of the document class, empty when not known
	 * @param expired 1 when the document has expired, else 0
	 */
	public DocumentData(long documentId, long fileId, String expiretionDate, String docClassName, int expired) {
		this.lDocumentId = documentId;
		this.lFileId = fileId;
		this.sExpiretionDate = expiretionDate;
		this.lDocClassName = docClassName;
		this.expired = expired;
	}

	/** The document as the archive's finders give it, its index values as text. */
	public DocumentData(WfDocument document) {
		this(document.getId() == null ? 0 : document.getId(), document.getFile() == null ? 0 : document.getFile().getId(),
				document.getExpirationDate() == null ? ""
						: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(document.getExpirationDate()),
				document.getDocumentClass() == null ? "" : document.getDocumentClass().getName(),
				document.isExpired() ? 1 : 0);
		if (document.getDocumentClassId() != null) {
			this.lDocClassId = document.getDocumentClassId();
		}
		for (IndexInfo index : document.getIndexes()) {
			alIndecies.add(new IndexData(index.getId(), index.getValue() == null ? null : String.valueOf(index.getValue())));
		}
	}

	public long getLDocumentId() {
		return lDocumentId;
	}

	public void setLDocumentId(long documentId) {
		this.lDocumentId = documentId;
	}

	public long getLFileId() {
		return lFileId;
	}

	public void setLFileId(long fileId) {
		this.lFileId = fileId;
	}

	public long getLDocClassId() {
		return lDocClassId;
	}

	public void setLDocClassId(long docClassId) {
		this.lDocClassId = docClassId;
	}

	public String getLDocClassName() {
		return lDocClassName;
	}

	public void setLDocClassName(String docClassName) {
		this.lDocClassName = docClassName;
	}

	public String getSExpiretionDate() {
		return sExpiretionDate;
	}

	public void setSExpiretionDate(String expiretionDate) {
		this.sExpiretionDate = expiretionDate;
	}

	public int getExpired() {
		return expired;
	}

	public void setExpired(int expired) {
		this.expired = expired;
	}

	public boolean isExpired() {
		return expired != 0;
	}

	/** The date of the document's file as text. */
	public String getSDocumentDate() {
		return sDocumentDate;
	}

	public void setSDocumentDate(String documentDate) {
		this.sDocumentDate = documentDate;
	}

	/** The name of the document class as shown to the user. */
	public String getDocClassViewName() {
		return docClassViewName;
	}

	public void setDocClassViewName(String docClassViewName) {
		this.docClassViewName = docClassViewName;
	}

	/** The rights of the current user on the document, as the bit mask of Authorization. */
	public long getLDocumentRights() {
		return lDocumentRights;
	}

	public void setLDocumentRights(long documentRights) {
		this.lDocumentRights = documentRights;
	}

	/** The best matching text fragment of a full-text search hit. */
	public String getIndexBestFragment() {
		return indexBestFragment;
	}

	public void setIndexBestFragment(String indexBestFragment) {
		this.indexBestFragment = indexBestFragment;
	}

	public String getSProcessId() {
		return sProcessId;
	}

	public void setSProcessId(String processId) {
		this.sProcessId = processId;
	}

	public String getSActivityId() {
		return sActivityId;
	}

	public void setSActivityId(String activityId) {
		this.sActivityId = activityId;
	}

	public ArrayList<IndexData> getAlIndecies() {
		return alIndecies;
	}

	public void setAlIndecies(ArrayList<IndexData> indecies) {
		this.alIndecies = indecies;
	}

	/**
	 * The value of the index with the given id, or null when the document has no such index.
	 */
	public String getIndexValue(Long indexId) {
		for (IndexData index : alIndecies) {
			if (index.getId() != null && index.getId().equals(indexId)) {
				return index.getValue();
			}
		}
		return null;
	}
}
