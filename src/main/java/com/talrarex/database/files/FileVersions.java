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
 * One version of an archive document, as the older code reads it by plain ids: a row of
 * pm_file_versions (the table that WfFileVersion maps with its associations). A document's
 * versions share newest_fileid, the file of the newest version; parent_fileid is the file the
 * version was made from. While a user has the document checked out, its state is STATE_EDIT.
 */
@Entity
@Table(name = "pm_file_versions")
public class FileVersions {

	public enum State {
		STATE_READY, STATE_EDIT
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "fileid")
	private Long fileid;

	@Column(name = "newest_fileid")
	private Long newest_fileid;

	@Column(name = "parent_fileid")
	private Long parent_fileid;

	@Column(name = "version")
	private Long version;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "checkout_date")
	private Date checkout_date;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "checkin_date")
	private Date checkin_date;

	@Column(name = "checkout_user")
	private String checkout_user;

	@Column(name = "state")
	private String state;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "replace_date")
	private Date replace_date;

	@Column(name = "file_comment", length = 4000)
	private String comment;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getFileid() {
		return fileid;
	}

	public void setFileid(Long fileid) {
		this.fileid = fileid;
	}

	public Long getNewest_fileid() {
		return newest_fileid;
	}

	public void setNewest_fileid(Long newest_fileid) {
		this.newest_fileid = newest_fileid;
	}

	public Long getParent_fileid() {
		return parent_fileid;
	}

	public void setParent_fileid(Long parent_fileid) {
		this.parent_fileid = parent_fileid;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Date getCheckout_date() {
		return checkout_date;
	}

	public void setCheckout_date(Date checkout_date) {
		this.checkout_date = checkout_date;
	}

	public Date getCheckin_date() {
		return checkin_date;
	}

	public void setCheckin_date(Date checkin_date) {
		this.checkin_date = checkin_date;
	}

	public String getCheckout_user() {
		return checkout_user;
	}

	public void setCheckout_user(String checkout_user) {
		this.checkout_user = checkout_user;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getReplace_date() {
		return replace_date;
	}

	public void setReplace_date(Date replace_date) {
		this.replace_date = replace_date;
	}
}
