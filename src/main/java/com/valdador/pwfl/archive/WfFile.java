package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdador.pwfl.workflow.activity.ActivityDocument;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;


/**
 * A file stored in the archive (pm_files): one version of a document. The bytes are on disk at
 * path + systemFileName; fileName is the name the user gave.
 */
@Entity
@Table(name = "pm_files")
public class WfFile {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "file_date")
	private Date fileDate;

	@Column(name = "uploader")
	private String uploader;

	@Column(name = "description", length = 4000)
	private String description;

	/** Size on disk, in bytes. */
	@Column(name = "file_size")
	private long size;

	/** The name the file was given by the user. */
	@Column(name = "org_name", length = 1000)
	private String fileName;

	/** Folder of the file on disk, ending with the separator. */
	@Column(name = "path", length = 1000)
	private String path;

	/** Name of the file on disk. */
	@Column(name = "system_name")
	private String systemFileName;

	@ManyToOne
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	/** Stored compressed (the class compresses its files). */
	@Column(name = "compressed")
	private boolean compressed;

	/** Stored encrypted (the class encrypts its files). */
	@Column(name = "encrypted")
	private boolean encrypted;

	/** Public identifier of the file, for links that must not reveal the numeric id. */
	@Column(name = "guid", unique = true)
	private UUID guid = UUID.randomUUID();

	@Column(name = "onedrive_item_id")
	private String oneDriveItemId;

	@Column(name = "googledrive_file_id")
	private String googleDriveFileId;

	/** Written to JSON without its links back to files (the file itself, its newest, its parent), which would loop. */
	@JsonIgnoreProperties({ "file", "newestFile", "parentFile" })
	@OneToOne(mappedBy = "file", cascade = CascadeType.ALL)
	private WfFileVersion version;

	@OneToMany(mappedBy = "file")
	private Set<ActivityDocument> activityDocuments = new HashSet<ActivityDocument>();

	public WfFile() {
	}

	public WfFile(Long id) {
		this.id = id;
	}

	/** Where the file is on disk: path followed by the system file name. */
	@Transient
	public String getFullPath() {
		if (path == null) {
			return systemFileName;
		}
		return path + systemFileName;
	}

	@Override
	public String toString() {
		return "WfFile[" + id + ", " + fileName + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getFileDate() {
		return fileDate;
	}

	public void setFileDate(Date fileDate) {
		this.fileDate = fileDate;
	}

	public String getUploader() {
		return uploader;
	}

	public void setUploader(String uploader) {
		this.uploader = uploader;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSystemFileName() {
		return systemFileName;
	}

	public void setSystemFileName(String systemFileName) {
		this.systemFileName = systemFileName;
	}

	public DocumentClass getDocumentClass() {
		return documentClass;
	}

	public void setDocumentClass(DocumentClass documentClass) {
		this.documentClass = documentClass;
	}

	public WfFileVersion getVersion() {
		return version;
	}

	public void setVersion(WfFileVersion version) {
		this.version = version;
	}

	public Set<ActivityDocument> getActivityDocuments() {
		return activityDocuments;
	}

	public void setActivityDocuments(Set<ActivityDocument> activityDocuments) {
		this.activityDocuments = activityDocuments;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public UUID getGuid() {
		return guid;
	}

	public void setGuid(UUID guid) {
		this.guid = guid;
	}

	public String getOneDriveItemId() {
		return oneDriveItemId;
	}

	public void setOneDriveItemId(String oneDriveItemId) {
		this.oneDriveItemId = oneDriveItemId;
	}

	public String getGoogleDriveFileId() {
		return googleDriveFileId;
	}

	public void setGoogleDriveFileId(String googleDriveFileId) {
		this.googleDriveFileId = googleDriveFileId;
	}
}
