/*
 * Maps pm_file_versions: one row per stored file, linking the file to its document's newest file
 * and to the file it replaced. Each row also holds a version number, check-out and check-in data,
 * a state, a replace date and a comment. The state is kept as a plain string holding a State
 * constant's name, and isCheckedOut compares against that name. The two-argument constructor
 * prepares the record of a newly uploaded file.
 */
package com.valdador.pwfl.archive;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;


/**
 * The version record of a file (pm_file_versions). Every file of one document points, through
 * newestFile, at the document's newest file; parentFile is the version it replaced.
 */
@Entity
@Table(name = "pm_file_versions")
public class WfFileVersion {

	/**
	 * Rows store these names through toString, so renaming a constant makes rows with the old name
	 * read as not checked out.
	 */
	public enum State {
		STATE_READY, STATE_EDIT
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side of WfFile.version (mappedBy "file"); the fileid column holds the key.
	 */
	@OneToOne
	@JoinColumn(name = "fileid")
	private WfFile file;

	/**
	 * Several rows of one document point at the same newest file, which is why this is ManyToOne.
	 */
	@ManyToOne
	@JoinColumn(name = "newest_fileid")
	private WfFile newestFile;

	/**
	 * The two-argument constructor leaves this null, so a first version has no parent.
	 */
	@ManyToOne
	@JoinColumn(name = "parent_fileid")
	private WfFile parentFile;

	@Column(name = "version")
	private int version;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "checkout_date")
	private Date checkOutDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "checkin_date")
	private Date checkInDate;

	@Column(name = "checkout_user")
	private String checkOutUserName;

	/**
	 * Any value other than STATE_EDIT's name, null included, counts as not checked out.
	 */
	@Column(name = "state")
	private String state;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "replace_date")
	private Date replaceDate;

	@Column(name = "file_comment", length = 4000)
	private String comment;

	public WfFileVersion() {
	}

	/**
	 * The first version of a new file: number 1, ready, its own newest file, checked in now by
	 * the uploader.
	 */
	public WfFileVersion(WfFile file, String userName) {
		this.file = file;
		// A newly uploaded file is its own document's newest file.
		this.newestFile = file;
		this.version = 1;
		this.state = State.STATE_READY.toString();
		this.checkInDate = new Date();
		// The uploader goes into checkOutUserName even though the state is ready and checkOutDate
		// stays null.
		this.checkOutUserName = userName;
	}

	/** True while a user has the file checked out for editing. */
	public boolean isCheckedOut() {
		// Calling equals on the constant, not on state, makes a null state give false instead of
		// throwing.
		return State.STATE_EDIT.toString().equals(state);
	}

	@Override
	public String toString() {
		return "WfFileVersion[" + id + ", v" + version + ", " + state + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WfFile getFile() {
		return file;
	}

	public void setFile(WfFile file) {
		this.file = file;
	}

	public WfFile getNewestFile() {
		return newestFile;
	}

	public void setNewestFile(WfFile newestFile) {
		this.newestFile = newestFile;
	}

	public WfFile getParentFile() {
		return parentFile;
	}

	public void setParentFile(WfFile parentFile) {
		this.parentFile = parentFile;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Date getCheckOutDate() {
		return checkOutDate;
	}

	public void setCheckOutDate(Date checkOutDate) {
		this.checkOutDate = checkOutDate;
	}

	public Date getCheckInDate() {
		return checkInDate;
	}

	public void setCheckInDate(Date checkInDate) {
		this.checkInDate = checkInDate;
	}

	public String getCheckOutUserName() {
		return checkOutUserName;
	}

	public void setCheckOutUserName(String checkOutUserName) {
		this.checkOutUserName = checkOutUserName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Date getReplaceDate() {
		return replaceDate;
	}

	public void setReplaceDate(Date replaceDate) {
		this.replaceDate = replaceDate;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
