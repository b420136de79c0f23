package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A share of a search view with a user or a group: the view, the user or group name
 * (shareUserId) and whether that name is a group ("true"/"false").
 */
@Entity
@Table(name = "pm_usersearchviewprotection")
public class UserSearchViewProtectionTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "viewid")
	private long viewId;
	@Column(name = "shareuserid")
	private String shareUserId;
	@Column(name = "isgroup")
	private String isGroup;

	public UserSearchViewProtectionTable() {
	}

	public UserSearchViewProtectionTable(long viewId, String shareUserId, String isGroup) {
		this.viewId = viewId;
		this.shareUserId = shareUserId;
		this.isGroup = isGroup;
	}

	/** The same share, with the view id as text (the view import passes it so). */
	public UserSearchViewProtectionTable(String viewId, String shareUserId, String isGroup) {
		this(Long.parseLong(viewId.trim()), shareUserId, isGroup);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getViewId() {
		return viewId;
	}

	public void setViewId(long viewId) {
		this.viewId = viewId;
	}

	public String getShareUserId() {
		return shareUserId;
	}

	public void setShareUserId(String shareUserId) {
		this.shareUserId = shareUserId;
	}

	public String getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}
}
