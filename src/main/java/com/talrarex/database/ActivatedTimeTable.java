/*
 * Maps one row of pm_activated_time through JPA: a generated id, the activity id and a time kept
 * as a Long.
 */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * When an activity was last activated (milliseconds since the epoch), one row per activity.
 */
@Entity
@Table(name = "pm_activated_time")
public class ActivatedTimeTable {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Declared unique, so an activity id can appear in at most one row; the generated id, not this
	 * column, is the primary key.
	 */
	@Column(name = "activity_id", length = 100, unique = true)
	private String activityId;

	/**
	 * A boxed Long, so a row may hold no time at all (null).
	 */
	@Column(name = "activated_time")
	private Long activatedtime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public Long getActivatedtime() {
		return activatedtime;
	}

	public void setActivatedtime(Long activatedtime) {
		this.activatedtime = activatedtime;
	}
}
