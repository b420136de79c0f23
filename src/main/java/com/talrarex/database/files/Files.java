package com.talrarex.database.files;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * A row of pm_files as the older JDBC/HQL code reads it (FilesManager, FileVersionsAccess): the
 * same table as com.valdador.pwfl.archive.WfFile, with the class as a plain id.
 */
@Entity(name = "Files")
@Table(name = "pm_files")
public class Files {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "file_date")
	private Date date;

	@Column(name = "uploader")
	private String uploader;

	@Column(name = "description", length = 4000)
	private String description;

	@Column(name = "file_size")
	private Long size;

	/** The name the user gave the file. */
	@Column(name = "org_name", length = 1000)
	private String org_name;

	/** Folder of the file on disk, ending with the separator. */
	@Column(name = "path", length = 1000)
	private String path;

	/** Name of the file on disk. */
	@Column(name = "system_name")
	private String name;

	@Column(name = "docclassid")
	private Long docclassid;

	public Files() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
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

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getOrg_name() {
		return org_name;
	}

	public void setOrg_name(String org_name) {
		this.org_name = org_name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Same as getName: the name of the file on disk. */
	@Transient
	public String getSystemFileName() {
		return name;
	}

	public Long getDocclassid() {
		return docclassid;
	}

	public void setDocclassid(Long docclassid) {
		this.docclassid = docclassid;
	}

	/** Where the file is on disk: path followed by the system file name. */
	@Transient
	public String getFullPath() {
		return path == null ? name : path + name;
	}
}
