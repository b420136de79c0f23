/*
 * Maps one row of pm_notificationprocact through JPA: the persistence provider assigns id on
 * insert, and the three string columns are set and read through plain accessors with no checks, so
 * a row can be stored with any of them null.
 */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The activity of a process definition that a notification (NotificationDefTable, by its id as
 * text) is set for.
 */
@Entity
@Table(name = "pm_notificationprocact")
public class NotificationProcActTable {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Stores the notification's Long id as a string, so id 42 is kept as "42"; no relationship
	 * mapping ties it to an existing notification row.
	 */
	@Column(name = "notificationdefid")
	private String notificationDefId;

	@Column(name = "processdefid")
	private String processDefId;

	@Column(name = "activitydefid")
	private String activityDefId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNotificationDefId() {
		return notificationDefId;
	}

	public void setNotificationDefId(String notificationDefId) {
		this.notificationDefId = notificationDefId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}
}
