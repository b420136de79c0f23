package com.talrarex.database;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

import com.valdador.pwfl.archive.DocumentClass;

/**
 * One document class of the archive as the older code reads it (a row of pm_docclasses, read and
 * written by {@link DBManagement}). Flags are kept as the strings "true"/"false".
 */
public class DocClassTable {

    private Long id;
    private String name;
    private String description;
    /**
     * "endDay" or "on" (a fixed date yyyy-MM-dd), "period" (an ISO-8601 period such as P6M after the upload),
     * "dayCnt" or "days", "months" or "years" (a number of them after the upload).
     */
    private String expireDocumentType;
    /** The date, the period or the number of days/months/years, by {@link #expireDocumentType}. */
    private String expirationDate;
    private Long docClassDirectoryId;
    private String docClassDirectoryName;
    private String encoding = "false";
    private String compressing = "false";
    private String cipherAlgorithm;
    private Long keyLength;
    /** "true" when the class's documents are indexed for full-text search. */
    private String docClassIndex = "false";
    private String docClassIndexPath;
    private Long docClassOrderId;

    public DocClassTable() {
    }

    public DocClassTable(String name, String description, String expirationDate, String expireDocumentType,
            Long docClassDirectoryId, String encoding, String compressing) {
        this.name = name;
        this.description = description;
        this.expirationDate = expirationDate;
        this.expireDocumentType = expireDocumentType;
        this.docClassDirectoryId = docClassDirectoryId;
        this.encoding = encoding;
        this.compressing = compressing;
    }

    /**
     * The expiration date of a document stored now, or null when the class sets none: read as the class's entity reads
     * it ({@link DocumentClass#getExpirationDate()}), which throws IllegalArgumentException for an unknown type or an
     * unreadable value.
     */
    public Date getExpirationDate() {
        DocumentClass documentClass = new DocumentClass();
        documentClass.setExpirationType(expireDocumentType);
        documentClass.setExpiration(expirationDate);
        return documentClass.getExpirationDate();
    }

    /** Same as {@link #getExpirationDate()}: when a document stored now expires. */
    public Date getExpirationTime() {
        return getExpirationDate();
    }

    public boolean isIndexing() {
        return "true".equalsIgnoreCase(StringUtils.trimToEmpty(docClassIndex));
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDocClassName() { return name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getExpireDocumentType() { return expireDocumentType; }
    public void setExpireDocumentType(String expireDocumentType) { this.expireDocumentType = expireDocumentType; }
    public String getExpirationValue() { return expirationDate; }
    public void setExpirationValue(String expirationDate) { this.expirationDate = expirationDate; }
    public Long getDocClassDirectoryId() { return docClassDirectoryId; }
    public void setDocClassDirectoryId(Long docClassDirectoryId) { this.docClassDirectoryId = docClassDirectoryId; }
    /** The folder of the archive that holds the class. */
    public Long getDirectory() { return docClassDirectoryId; }
    public String getDocClassDirectoryName() { return docClassDirectoryName; }
    public void setDocClassDirectoryName(String docClassDirectoryName) { this.docClassDirectoryName = docClassDirectoryName; }
    public String getEncoding() { return encoding; }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public String getCompressing() { return compressing; }
    public void setCompressing(String compressing) { this.compressing = compressing; }
    public String getCipherAlgorithm() { return cipherAlgorithm; }
    public void setCipherAlgorithm(String cipherAlgorithm) { this.cipherAlgorithm = cipherAlgorithm; }
    public Long getKeyLength() { return keyLength; }
    public void setKeyLength(Long keyLength) { this.keyLength = keyLength; }
    public String getDocClassIndex() { return docClassIndex; }
    public void setDocClassIndex(String docClassIndex) { this.docClassIndex = docClassIndex; }
    public String getDocClassIndexPath() { return docClassIndexPath; }
    public void setDocClassIndexPath(String docClassIndexPath) { this.docClassIndexPath = docClassIndexPath; }
    public String getIndexPath() { return docClassIndexPath; }
    public Long getDocClassOrderId() { return docClassOrderId; }
    public void setDocClassOrderId(Long docClassOrderId) { this.docClassOrderId = docClassOrderId; }

    // the names the document class export reads them by
    public String getDocClassDescription() { return description; }
    public String getDocClassExpiretionType() { return expireDocumentType; }
    public String getDocClassExpiretionDate() { return expirationDate; }
    public String getDocClassCompressing() { return compressing; }
    public String getDocClassEncoding() { return encoding; }
}
