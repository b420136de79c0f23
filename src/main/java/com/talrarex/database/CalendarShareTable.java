/*
 * Maps one share row of pm_calendar_share. Values come in only through the four-argument
 * constructor, and the database fills the id when the row is inserted.
 */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A share of a user's calendar with a user or a group (shareUserId, isGroup "true"/"false"), with
 * the permission level the share gives.
 */
@Entity
@Table(name = "pm_calendar_share")
public class CalendarShareTable {

	/**
	 * IDENTITY leaves the id to the database's auto-increment column, so a new object has a null
	 * id until it is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "calendarid")
	private Long calendarId;
	@Column(name = "shareuserid")
	private String shareUserId;
	@Column(name = "isgroup")
	private String isGroup;
	@Column(name = "permissionlevel")
	private String permissionLevel;

	/**
	 * No-argument constructor that JPA uses to build the rows it loads.
	 */
	public CalendarShareTable() {
	}

	public CalendarShareTable(Long calendarId, String shareUserId, String isGroup, String permissionLevel) {
		this.calendarId = calendarId;
		this.shareUserId = shareUserId;
		this.isGroup = isGroup;
		this.permissionLevel = permissionLevel;
	}

	public Long getId() {
		return id;
	}

	public Long getCalendarId() {
		return calendarId;
	}

	public String getShareUserId() {
		return shareUserId;
	}

	public String getIsGroup() {
		return isGroup;
	}

	public String getPermissionLevel() {
		return permissionLevel;
	}
}
