package com.talrarex.CUF.util.objects;

/**
 * One version of an archive document as the archive services hand it out (also over the web
 * service): document and file ids, file name, description, version, document class, index values and
 * content. Two are equal when they are the same file of the same document in the same version.
 */
public class PlusWorkflowDocument {

	/** The id of the archive document. */
	private long lDocumentId;

	/** The id of the file (one version of the document). */
	private long lFileId;

	/** The file name. */
	private String sFileName;

	/** The description. */
	private String sDescription;

	/** The version of the file. */
	private String sVersion;

	/** The name of the document class. */
	private String sDocClassName;

	/** The index values by index name. */
	private java.util.Map<String, String> mIndexes = new java.util.HashMap<String, String>();

	/** The content of the file. */
	private byte[] abContent;

	public long getLDocumentId() {
		return lDocumentId;
	}

	public void setLDocumentId(long lDocumentId) {
		this.lDocumentId = lDocumentId;
	}

	public long getLFileId() {
		return lFileId;
	}

	public void setLFileId(long lFileId) {
		this.lFileId = lFileId;
	}

	public String getSFileName() {
		return sFileName;
	}

	public void setSFileName(String sFileName) {
		this.sFileName = sFileName;
	}

	public String getSDescription() {
		return sDescription;
	}

	public void setSDescription(String sDescription) {
		this.sDescription = sDescription;
	}

	public String getSVersion() {
		return sVersion;
	}

	public void setSVersion(String sVersion) {
		this.sVersion = sVersion;
	}

	public String getSDocClassName() {
		return sDocClassName;
	}

	public void setSDocClassName(String sDocClassName) {
		this.sDocClassName = sDocClassName;
	}

	public java.util.Map<String, String> getMIndexes() {
		return mIndexes;
	}

	public void setMIndexes(java.util.Map<String, String> mIndexes) {
		this.mIndexes = mIndexes;
	}

	public byte[] getAbContent() {
		return abContent;
	}

	public void setAbContent(byte[] abContent) {
		this.abContent = abContent;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PlusWorkflowDocument)) {
			return false;
		}
		PlusWorkflowDocument other = (PlusWorkflowDocument) o;
		return lDocumentId == other.lDocumentId && lFileId == other.lFileId && java.util.Objects.equals(sVersion, other.sVersion);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(lDocumentId, lFileId, sVersion);
	}
}
