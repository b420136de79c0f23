/*
 * Carries one search-result row on top of DocumentData, adding owner, description, size,
 * organisation, date, search score and attach status, plus the file's FileVersions record. The
 * file id, the newest-version flag and the state text all come from that record. The state is
 * looked up through I18N once and then cached in the object.
 */
package com.talrarex.database.files;

import com.talrarex.i18n.I18N;
import com.talrarex.util.DocumentData;

import java.util.Date;

import org.springframework.context.i18n.LocaleContextHolder;

/*
 *  Klasa do prezentacji wynikow search'u
 */
public class ExtendedDocumentData extends DocumentData {

	private String owner;
	private String description;
	private Long size;

	/**
	 * Version record of the file: getLFileId uses the base id when it is null, while isNewest and
	 * the first getState call read it directly.
	 */
	private FileVersions fileVersions;

	private String currentUser;
	private java.util.Date date;
	private String org_name;
	private String state;
	private float indexScore;
	/** Whether the document is attached to a process ("true"/"false"), where a search asks for it. */
	private String attached_status;

	public ExtendedDocumentData(String user) {
		super();
		this.currentUser = user;
		// The empty state marks it as not yet computed, so the first getState call resolves and
		// stores it.
		this.state = "";
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public FileVersions getFileVersions() {
		return fileVersions;
	}

	public void setFileVersions(FileVersions fileVersions) {
		this.fileVersions = fileVersions;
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

	public void setSize(Long size) {
		this.size = size;
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	@Override
    public long getLFileId() {
        return fileVersions == null ?  super.getLFileId()  : fileVersions.getFileid();
    }

	public java.util.Date getDate() {
		return date;
	}

	public void setDate(java.util.Date date) {
		this.date = date;
	}

	public String getOrg_name() {
		return org_name;
	}

	public void setOrg_name(String org_name) {
		this.org_name = org_name;
	}

	public boolean isNewest() {
		// A file is newest when its id equals the chain's newest id or when that newest id is 0;
		// for example fileid 7 with newest 9 gives false, and with newest 0 gives true.
		boolean isNewest = fileVersions.getFileid().equals(fileVersions.getNewest_fileid());
		isNewest |= fileVersions.getNewest_fileid() == 0L;
		return isNewest;
	}

	public void setState(String state) {
		return;
	}

	public String getState() {
		String state;
		I18N oMessage = new I18N(LocaleContextHolder.getLocale());	
		// The state is computed only on the first call, comparing the record's state with
		// STATE_EDIT without regard to case, and the message for the locale current at that moment
		// is kept for all later calls.
		if ("".equals(this.state)) {
			if (FileVersions.State.STATE_EDIT.toString()
					.compareToIgnoreCase(fileVersions.getState()) == 0)
				state = oMessage.getString("W_edycji");
			else {
				state =  oMessage.getString("Dostepny");
			}
			this.state = state;
		} else {
			return this.state;
		}
		return state;
	}

	/** Score of the full-text search hit this document came from. */
	public float getIndexScore() {
		return indexScore;
	}

	public void setIndexScore(float indexScore) {
		this.indexScore = indexScore;
	}

	public String getAttached_status() {
		return attached_status;
	}

	public void setAttached_status(String attached_status) {
		this.attached_status = attached_status;
	}
}
