package com.talrarex.database.files;

import java.util.Date;

/**
 * One version of a document as a list of versions shows it: the file of the version, its number,
 * when it was checked in, by whom it is checked out, its state and comment.
 */
public class DocumentVersionInfo {

	private Long fileId;
	private Long version;
	private Date checkInDate;
	private String checkOutUser;
	private String state;
	private String comment;

	public static DocumentVersionInfo valueOf(FileVersions fileVersions) {
		DocumentVersionInfo info = new DocumentVersionInfo();
		info.fileId = fileVersions.getFileid();
		info.version = fileVersions.getVersion();
		info.checkInDate = fileVersions.getCheckin_date();
		info.checkOutUser = fileVersions.getCheckout_user();
		info.state = fileVersions.getState();
		info.comment = fileVersions.getComment();
		return info;
	}

	public Long getFileId() {
		return fileId;
	}

	public Long getVersion() {
		return version;
	}

	public Date getCheckInDate() {
		return checkInDate;
	}

	public String getCheckOutUser() {
		return checkOutUser;
	}

	public String getState() {
		return state;
	}

	public String getComment() {
		return comment;
	}
}
