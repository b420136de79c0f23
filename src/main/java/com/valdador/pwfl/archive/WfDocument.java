package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;


/**
 * A document of the archive: one row of its class's index table (pm_idx000&lt;classId&gt;), with the
 * newest file of the document and the index values.
 */
public class WfDocument {

	/** Id of the row in the class's index table. */
	private Long id;

	private Long documentClassId;

	/** The document's (newest) file. */
	private WfFile file;

	private List<IndexInfo> indexes = new ArrayList<IndexInfo>();

	private boolean expired;

	private Date expirationDate;

	public WfDocument() {
	}

	public WfDocument(Long id, Long documentClassId, WfFile file) {
		this.id = id;
		this.documentClassId = documentClassId;
		this.file = file;
	}

	/** The index of that name, or null when the document has none. */
	public IndexInfo getIndexByName(String name) {
		if (name == null || indexes == null) {
			return null;
		}
		for (IndexInfo info : indexes) {
			if (name.equals(info.getName())) {
				return info;
			}
		}
		return null;
	}

	/** The index of that id, or null when the document has none. */
	public IndexInfo getIndexById(Long indexId) {
		if (indexId == null || indexes == null) {
			return null;
		}
		for (IndexInfo info : indexes) {
			if (indexId.equals(info.getId())) {
				return info;
			}
		}
		return null;
	}

	/** The value of the index of that id, or null when the document has no such index. */
	public Object getIndexValue(Long indexId) {
		IndexInfo info = getIndexById(indexId);
		return info == null ? null : info.getValue();
	}

	/**
	 * Sets the value of the index of that name (stored by DocumentService.updateDocument);
	 * throws IllegalArgumentException when the document has no index of that name.
	 */
	public void setIndexValue(String indexName, Object value) {
		IndexInfo info = getIndexByName(indexName);
		if (info == null) {
			throw new IllegalArgumentException("Dokument " + id + " nie ma indeksu o nazwie: " + indexName);
		}
		info.setValue(value);
	}

	public void addIndex(IndexInfo index) {
		indexes.add(index);
	}

	/** The document's class, through its file; null when the file is not loaded. */
	public DocumentClass getDocumentClass() {
		return file == null ? null : file.getDocumentClass();
	}

	@Override
	public String toString() {
		return "WfDocument[" + id + ", class " + documentClassId + ", file " + (file == null ? null : file.getId()) + "]";
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getDocumentClassId() {
		return documentClassId;
	}

	public void setDocumentClassId(Long documentClassId) {
		this.documentClassId = documentClassId;
	}

	public WfFile getFile() {
		return file;
	}

	public void setFile(WfFile file) {
		this.file = file;
	}

	public List<IndexInfo> getIndexes() {
		return indexes;
	}

	public void setIndexes(List<IndexInfo> indexes) {
		this.indexes = indexes;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Long getId() {
		return id;
	}
}
