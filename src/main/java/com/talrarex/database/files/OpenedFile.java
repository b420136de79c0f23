/*
 * A JPA entity that records that a user has an archive file open in a given HTTP session, and
 * since when. It has only the implicit default constructor, so each value comes from a setter or
 * from the provider when loading. Nothing here makes the file, user and session combination
 * unique.
 */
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

/**
 * An archive file that a user has open for editing in one HTTP session, and since when.
 */
@Entity
@Table(name = "pm_opened_files")
public class OpenedFile {

	/**
	 * AUTO lets the provider choose how the id is generated; it stays null until persist.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * A plain id rather than an association, so the file's own row is not loaded with this one.
	 */
	@Column(name = "fileid")
	private Long fileId;

	@Column(name = "username", length = 100)
	private String username;

	@Column(name = "filename", length = 1000)
	private String fileName;

	@Column(name = "sessionid", length = 200)
	private String sessionId;

	/**
	 * A TIMESTAMP, so the time of day is kept as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "date_of_open")
	private Date dateOfOpen;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Date getDateOfOpen() {
		return dateOfOpen;
	}

	public void setDateOfOpen(Date dateOfOpen) {
		this.dateOfOpen = dateOfOpen;
	}
}
