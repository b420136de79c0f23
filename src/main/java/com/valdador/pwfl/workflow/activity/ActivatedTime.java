package com.valdador.pwfl.workflow.activity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * When an activity was last opened (activated) by its user: one row per activity id, kept in
 * milliseconds in the same table as {@link com.talrarex.database.ActivatedTimeTable}.
 */
@Entity
@Table(name = "pm_activated_time")
public class ActivatedTime {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "activity_id", length = 100, unique = true)
	private String activityId;

	@Column(name = "activated_time")
	private Long activatedTime;

	public Long getId() {
		return id;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public Date getActivatedTime() {
		return activatedTime == null ? null : new Date(activatedTime);
	}

	public void setActivatedTime(Date activatedTime) {
		this.activatedTime = activatedTime == null ? null : activatedTime.getTime();
	}
}
